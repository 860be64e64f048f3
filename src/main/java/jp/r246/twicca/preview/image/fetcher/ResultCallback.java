/*
 * Receives the fetch's final page URL and its preview result, which may be null.
 */
package jp.r246.twicca.preview.image.fetcher;

public interface ResultCallback {
    void onPreviewLoaded(String siteUrl, String result);
}
