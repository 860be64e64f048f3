package jp.r246.twicca.plugin;

import android.graphics.drawable.Drawable;

/**
 * アカウント情報を保持するためのクラス。
 */
public class AccountInfo {
    /** アカウント名。 */
	public String name;

	/** アカウントのスクリーン名。 */
	public String screenName;

	/** アカウントのロケーション情報。 */
	public String location;

	/** アカウントのホームページ URL。 */
	public String url;

	/** アカウントのアイコン画像。 */
	public Drawable icon;

	/** アカウントのバナー画像。 */
	public Drawable banner;
}
