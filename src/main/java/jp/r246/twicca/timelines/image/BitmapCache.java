/*
 * Keeps decoded bitmaps in memory, keyed by absolute file path, in one shared instance obtained
 * from getInstance. getBitmap returns a cached bitmap or decodes the file, caches the result and
 * trims the cache once it holds more than 100 entries.
 */
package jp.r246.twicca.timelines.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 画像キャッシュ。
 */
final public class BitmapCache {

  static BitmapCache instance = null;
  private HashMap bitmaps = new HashMap();
  /**
   * Paths in the order they were first decoded; a cache hit does not move its path, so trimming
   * removes the earliest-decoded entries first.
   */
  private ArrayList keys = new ArrayList();

  private BitmapCache() {
  }

  public static BitmapCache getInstance() {
    if (instance == null) {
      instance = new BitmapCache();
    }

    return instance;
  }

  public final Bitmap getBitmap(File file) {
    String key = file.getAbsolutePath();
    if (key != null) {
      if (this.bitmaps.containsKey(key)) {
        return (Bitmap) this.bitmaps.get(key);
      } else if (file.exists()) {
        Bitmap bitmap = null;
        try {
          bitmap = BitmapFactory.decodeFile(key);
        } catch (Exception e) {
        }
        // An undecodable or unreadable file is deleted, and the method falls through to return
        // null.
        if (bitmap == null) {
          this.bitmaps.remove(key);
          file.delete();
        } else {
          this.bitmaps.put(key, bitmap);
          this.keys.add(key);
          // E.g. on the 101st entry, count = 101 - 50 = 51, so the 51 oldest paths are dropped,
          // leaving 50.
          if (this.keys.size() > 100) {
            // 古いものから削除して50件まで減らす
            int count = this.keys.size() - 50;
            for (int i = 0; i < count; i++) {
              this.bitmaps.remove(this.keys.get(0));
              this.keys.remove(0);
            }
            System.gc();
          }

          // 更新日時を更新する
          file.setLastModified(System.currentTimeMillis());

          return bitmap;
        }
      }
    }

    return null;
  }
}
