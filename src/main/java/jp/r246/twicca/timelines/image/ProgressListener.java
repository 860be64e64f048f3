/*
 * Callbacks from DownloadTask: onProgress while running, onComplete after the background work
 * ends.
 */
package jp.r246.twicca.timelines.image;

/**
 * ダウンロードの進捗と完了を通知するインターフェース
 */
public interface ProgressListener {
  public void onProgress();

  public void onComplete();
}
