/*
 * Background worker for CacheClearService: it deletes the files in the service's cache directory
 * that ExpiredFileFilter accepts as older than the expiry, then clears the service's shared state
 * and stops the service.
 */
package jp.r246.twicca.cache;

import java.io.File;

/**
 * CacheClearServiceから呼び出されるキャッシュ削除処理を実行します。
 *
 */
final class CacheCleanThread extends Thread {

	/**
	 * キャッシュ削除用のサービス
	 */
	final CacheClearService service;

	/**
	 * インスタンス化
	 * @param ccs キャッシュ削除用のサービス
	 */
	CacheCleanThread(CacheClearService ccs) {
		super();
		this.service = ccs;
	}

	/**
	 * 期限切れのキャッシュファイルを削除し、サービスを停止します。
	 */
	@Override
	public final void run() {
		File[] cacheFiles = null;
		try {
			cacheFiles = service.cacheDir.listFiles(new ExpiredFileFilter(service, service.expireMillis));
			for (int i = 0, length = cacheFiles.length; i < length; i++) {
				try {
					cacheFiles[i].delete();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		service.cacheDir = null;
		// Clearing the static handle lets the next onStart launch a fresh thread.
		CacheClearService.cleanupThread = null;
		service.stopSelf();
	}

}
