package jp.r246.twicca.cache;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter for expired cache files.
 *
 */
final class ExpiredFileFilter implements FileFilter
{
// region フィールド

      private long nowMillis;
      private long maxAgeMillis;
      final CacheClearService service;

// endregion

// region コンストラクタ

    /**
     * FileFilter for expired cache files.
     * @param ccs   CacheClearServiceインスタンス
     * @param maxAgeMillis キャッシュ保持ミリ秒数
     */
    public ExpiredFileFilter(CacheClearService ccs, long maxAgeMillis) {
        this.service = ccs;
        this.maxAgeMillis = maxAgeMillis;
        // The current time is captured once, so every file is judged against the same moment.
        this.nowMillis = System.currentTimeMillis();
    }

// endregion

// region 公開メソッド

    /**
     * フィルタ対象が有効かどうかを判定します。
     * @param fileCandidate  判定対象ファイル
     * @return 有効であればtrue
     */
    @Override
    public final boolean accept(File fileCandidate) {
        if (fileCandidate.isDirectory()) {
            // ディレクトリが含まれていても相手にしない
            return false;
        }
        // .nomedia is kept so the media scanner keeps ignoring the cache directory.
        if (".nomedia".equals(fileCandidate.getName())) {
        	return false;
        }
        // For example, with a maxAge of 1 h, a file modified at 10:00 is deleted once the time is
        // past 11:00.
        if (fileCandidate.lastModified() + maxAgeMillis < nowMillis) {
            // 最終更新日時+maxAgeMillis < 現在時刻(とき)
            return true;
        }
        return false;
    }

// endregion
}
