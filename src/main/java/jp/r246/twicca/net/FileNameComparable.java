/*
 * Wraps a File so that FileSorter can sort the wrappers by the file's name.
 */
package jp.r246.twicca.net;

import java.io.File;

class FileNameComparable implements Comparable {
	File file;

	public FileNameComparable(File file) {
		this.file = file;
	}

	@Override
	public int compareTo(Object another) {
		assert(another instanceof FileNameComparable);
		FileNameComparable cmp = (FileNameComparable)another;
		int comp = (this.file.getName().compareTo(cmp.file.getName()));
		// Clamps String.compareTo to -1, 0 or 1; names compare by UTF-16 code unit, so "B" sorts
		// before "a".
		return comp > 0 ? 1 : comp < 0 ? -1 : 0;
	}
}
