/*
 * Builds TwitPic image previews: createPreview hands each URI to a TwitpicImagePreview task, and
 * the public patterns match TwitPic page URLs, with an optional /full suffix, and mini, thumb or
 * iphone thumbnail URLs.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;

import java.util.regex.Pattern;

import jp.r246.twicca.preview.PreviewViewer;
import jp.r246.twicca.preview.task.PreviewTask;

/**
 * TwitPicのImageプレビュー表示
 * 
 */
public class TwitpicImageViewer extends PreviewViewer {
	/** イメージURLのパターン */
	public static final Pattern imagePattern = Pattern.compile("^http://(?:www\\.)?twitpic\\.com/([0-9a-zA-Z]+)(/full)?/?\\z");
	/** サムネイルURLのパターン */
	public static final Pattern thumbPattern = Pattern.compile("^http://(?:www\\.)?twitpic\\.com/show/(mini|thumb|iphone)/([0-9a-zA-Z])+/?\\z");

	/**
	 * Declared final, so subclasses cannot swap in another task type.
	 */
	@Override
	protected final PreviewTask createPreview(Uri uri) {
		return new TwitpicImagePreview(this, uri);
	}
}
