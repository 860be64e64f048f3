/*
 * Lists a directory's entries in name order by wrapping each File in FileNameComparable, sorting,
 * and unwrapping into a new array.
 */
package jp.r246.twicca.net;

import java.io.File;
import java.util.Arrays;

public class FileSorter {
	public static File[] sortFilesByName(File target) {
		assert target.isDirectory();
		// listFiles gives no guaranteed order, which is why the sort follows.
		File[] files = target.listFiles();
		FileNameComparable[] sortableFiles = new FileNameComparable[files.length];
		for (int i = 0; i < files.length; i++) {
			sortableFiles[i] = new FileNameComparable(files[i]);
		}
		Arrays.sort(sortableFiles);

		File[] result = new File[files.length];
		for (int i = 0; i < files.length; i++) result[i] = sortableFiles[i].file;

		return result;
	}
}
