/*
 * Builds a storage-state bit mask. It starts from baseFlag, adds mountedFlag when external storage
 * reports MEDIA_MOUNTED, and adds externalSdFlag when an external_sd directory also exists in its
 * root.
 */
package jp.r246.twicca.net;

import android.os.Environment;

import java.io.File;

public final class StorageFlags {

	/** 最低限ビット */
	public static int baseFlag = 0x01;

	/** 外部記憶装置をマウント */
	public static int mountedFlag = 0x02;

	/** 外部記憶装置に external_sd ディレクトリがある */
	public static int externalSdFlag = 0x04;

	/**
	 * 現在のストレージ状態をビットフラグで返す。
	 * 
	 * @return ストレージ状態のフラグ
	 */
	public static int getStorageFlags() {
		int storageFlags = baseFlag;

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			storageFlags |= mountedFlag;

			File externalSdDir = new File(Environment
					.getExternalStorageDirectory(), "external_sd");
			// Checked only inside the mounted branch, so externalSdFlag is set only together with
			// mountedFlag.
			if (externalSdDir.exists() && externalSdDir.isDirectory()) {
				storageFlags |= externalSdFlag;
			}
		}

		return storageFlags;
	}

}
