/*
 * Shows a remote image full-screen with rotate and open buttons, and falls back to the browser
 * when it can't. A subclass supplies the image URL through getImageUrl and, after super.onCreate
 * has built the views and maxDimension, starts a UrlImageLoadTask with loadImage or
 * loadImageWithUserAgent. The task reports back through onImageLoaded. On success that method
 * decodes the thumbnail into the pinch-zoom view and fades in the buttons; otherwise it shows a
 * toast and opens the page in a browser or finishes. dataUri is the shared browser fallback
 * target, which subclasses may replace, and the downloaded files are deleted in onPause once the
 * activity is finishing.
 */
package jp.r246.twicca.preview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.base.activity.TwiccaAuthenticatedActivity;
import jp.r246.twicca.base.view.PinchZoomImageView;
import jp.r246.twicca.preview.image.ImageLoadListener;
import jp.r246.twicca.preview.image.UrlImageLoadTask;

/**
 * 画像読み込み画面のベースクラス
 */
public abstract class AbsImageViewer extends TwiccaAuthenticatedActivity implements View.OnClickListener, ImageLoadListener {
	// ボタンアイコンのデフォルトのリソースID
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_browser;
	
	// Layout
	protected LinearLayout progressContainer;
	protected LinearLayout imageContainer;
	protected ImageView progressImage;
	protected PinchZoomImageView imagePreview;
	protected LinearLayout buttonContainer;
	protected ImageButton buttonLeft;
	protected ImageButton buttonRight;
	protected ImageButton buttonOpen;
	
	/**
	 * Two animations: rotateAnimation spins the progress image while loading, and fadeInAnimation
	 * brings in the button row after a successful decode.
	 */
	private Animation rotateAnimation;
	private Animation fadeInAnimation;
	
	/**
	 * Browser fallback target, used only when the intent has no "original_url" extra. It starts as
	 * the intent data, and subclasses may replace it through setDataUri or setDataUriFromString.
	 */
	private Uri dataUri;
	
	// onCreate時点のURI文字列
	private String uriString;
	
	// タスクインスタンス生存確認用
	protected UrlImageLoadTask loadTask;

	/**
	 * Longer side of the display in pixels, passed to UrlImageLoadTask; for example, a 480x800
	 * display gives 800.
	 */
	private int maxDimension;
		
	// ダウンロードした画像ファイル
	private File originalFile;
	/**
	 * Both files are set only when an image response arrives, and are deleted in onPause once the
	 * activity is finishing.
	 */
	private File thumbFile;

	
	/**
	 * 派生クラスで実装するメソッド
	 * 
	 * @return 画像URL
	 */
	public abstract String getImageUrl();
	
	
	@Override
	public void onClick(View view) {
		// Exceptions thrown by the view's rotation are caught and ignored, so a failed rotation
		// does not end the activity.
		int vid = view.getId();
		
		if (vid == R.id.ButtonLeft) {
			// 左90度回転
			try {
				imagePreview.rotateLeft();
			}
			catch (Exception e) { }
		}
		else if (vid == R.id.ButtonRight) {
			// 右90度回転
			try {
				imagePreview.rotateRight();
			}
			catch (Exception e) { }
		}
		else if (vid == R.id.ButtonOpen) {
			// This goes through openInBrowser, so pressing the button also finishes this activity.
			openOriginal();
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The intent URI is read before super.onCreate so getPreviewUri already returns it during
		// the base activity's own setup; it stays null when the intent carries no data.
		dataUri = getIntent().getData();
		if (dataUri != null) {
			uriString = dataUri.toString();
		}
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, so these two
		// calls must stay in this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.image_preview);
		
		// This return ends only the base setup, so each subclass checks the intent data again
		// after calling super.onCreate.
		if (dataUri == null) {
			finish();
			return;
		}

		// アニメーションリソース
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_menu_fadein);

		// 画像を表示するコンテナ
		progressContainer = (LinearLayout) findViewById(R.id.ProgressContainer);
		imageContainer = (LinearLayout) findViewById(R.id.ImageContainer);
		
		// 操作ボタン
		buttonContainer = (LinearLayout) findViewById(R.id.ButtonContainer);
		buttonLeft = (ImageButton) findViewById(R.id.ButtonLeft);
		buttonLeft.setOnClickListener(this);
		buttonRight = (ImageButton) findViewById(R.id.ButtonRight);
		buttonRight.setOnClickListener(this);
		buttonOpen = (ImageButton) findViewById(R.id.ButtonOpen);
		// getButtonIcon is the hook subclasses override to show their own icon on the open button.
		buttonOpen.setImageResource(getButtonIcon());
		buttonOpen.setOnClickListener(this);
		
		// プログレスバー画像
		progressImage = (ImageView) findViewById(R.id.ProgressImage);
		// Clearing first lets the rotation start from the beginning even if an animation is
		// already attached.
		progressImage.clearAnimation();
		progressImage.startAnimation(rotateAnimation);

		// プレビュー画像表示View
		imagePreview = (PinchZoomImageView) findViewById(R.id.ImagePreview);

		// Using the longer side keeps the same limit in either orientation; for example, 854x480
		// landscape and 480x854 portrait both give 854.
		Display disp = getWindowManager().getDefaultDisplay();
		int dispWidth = disp.getWidth();
		int dispHeight = disp.getHeight();
		if (dispWidth > dispHeight) {
			maxDimension = dispWidth;
		}
		else {
			maxDimension = dispHeight;
		}
	}

	@Override
	public void onPause() {
		// スーパークラスのメソッド実行
		super.onPause();
		
		// Files are kept while the activity is only paused and removed only once it is finishing.
		if (isFinishing()) {
			// ダウンロードした画像ファイルを削除
			if (originalFile != null && originalFile.exists()) {
				originalFile.delete();
			}
			if (thumbFile != null && thumbFile.exists()) {
				thumbFile.delete();
			}
		}
	}

	
/*** EventListener ***/

	@Override
	public void onImageLoaded(int res, String contentType, File original, File thumb) {
		// Clearing loadTask marks that no download is running any more.
		loadTask = null;

		// The progress spinner is hidden and stopped whatever the outcome.
		progressContainer.setVisibility(View.GONE);
		progressImage.clearAnimation();

		// Statuses 200, 201 and 304 count as success, but the image is shown only if the
		// Content-Type starts with "image/".
		if (res == HttpURLConnection.HTTP_OK || res == HttpURLConnection.HTTP_CREATED || res == HttpURLConnection.HTTP_NOT_MODIFIED) {
			if (contentType != null) {
				// Content-Typeが画像用MIMEタイプかどうか調べる
				if (contentType.startsWith("image/")) {
					Bitmap bitmap;
					
					try {
						// The files are stored before decoding, so onPause still deletes them if
						// decoding throws and the activity finishes.
						originalFile = original;
						thumbFile = thumb;
						// プレビュー画像表示
						bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
						
						System.gc();
						imagePreview.setImageBitmap(bitmap);
						imageContainer.setVisibility(View.VISIBLE);
						
						// ボタン表示
						buttonContainer.startAnimation(fadeInAnimation);
						buttonContainer.setVisibility(View.VISIBLE);
					}
					catch (Exception e) {
						// 画像を表示できない
						Toast.makeText(this, getString(R.string.CAN_NOT_PREVIEW_THIS_URL), Toast.LENGTH_SHORT).show();
						// Any decoding or display failure ends in the same toast-and-browser
						// fallback as a non-image response.
						openOriginal();
						finish();
					}
				}
				else {
					// Content-Typeが画像用MIMEタイプじゃない
					Toast.makeText(this, getString(R.string.CAN_NOT_PREVIEW_THIS_URL), Toast.LENGTH_SHORT).show();
					openOriginal();
					finish();
				}
			}
			else {
				// Content-Typeが取れなかった
				Toast.makeText(this, getString(R.string.CAN_NOT_PREVIEW_THIS_URL), Toast.LENGTH_SHORT).show();
				openOriginal();
				finish();
			}
		}
		else if (res == 700) {
			// インテントで対応アプリに投げる
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(getImageUrl()), contentType);
			try {
				startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(this, getString(R.string.FAILED_TO_LOAD_CONTENT), Toast.LENGTH_SHORT).show();
			}
			finish();
		}
		else {
			// サーバーエラー
			Toast.makeText(this, getString(R.string.FAILED_TO_LOAD_CONTENT), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	
/*** Private Methods ***/
	
	/**
	 * User-Agentを指定して画像を読み込む
	 * 
	 * @param userAgent
	 */
	protected final void loadImageWithUserAgent(String userAgent) {
		// This works like loadImage but sets a User-Agent first. When the URL or the cache
		// directory is null, no task is started and onImageLoaded is not called.
		String imageUrl = getImageUrl();
		if (imageUrl != null) {
			File destDir = TwiccaApplication.getCacheDirectory();
			if (destDir != null) {
				loadTask = new UrlImageLoadTask(this, destDir, maxDimension);
				
				loadTask.setUserAgent(userAgent);
				loadTask.execute(imageUrl, "image/");
			}
		}
	}
	
	/**
	 * dataUriを指定する
	 * 
	 * @param uriString
	 */
	protected final void setDataUriFromString(String uriString) {
		// Changes only the browser fallback target; getPreviewUri still returns the URI captured
		// in onCreate.
		dataUri = Uri.parse(uriString);
	}
	
	/**
	 * dataUriを指定する
	 * 
	 * @param dataUri
	 */
	protected final void setDataUri(Uri dataUri) {
		// This replaces the browser fallback target only; getPreviewUri still returns the URI
		// captured in onCreate.
		this.dataUri = dataUri;
	}

	/**
	 * 画像を読み込むメソッド
	 */
	protected final void loadImage() {
		// loadTask holds the running task until onImageLoaded clears it.
		String imageUrl = getImageUrl();
		if (imageUrl != null) {
			File destDir = TwiccaApplication.getCacheDirectory();
			if (destDir != null) {
				loadTask = new UrlImageLoadTask(this, destDir, maxDimension);
				loadTask.execute(imageUrl, "image/");
			}
		}
	}
	
	/**
	 * エラーメッセージを表示して元のURLをブラウザでオープン
	 */
	protected final void showErrorAndFallback() {
		// openOriginal finishes the activity, so this ends the preview.
		String message = getString(R.string.CAN_NOT_PREVIEW_THIS_URL);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		openOriginal();
	}
	
	/**
	 * エラーメッセージを表示してURLのリソースをブラウザでオープン
	 * 
	 * @param url
	 */
	protected final void showErrorAndOpen(String url) {
		String message = getString(R.string.CAN_NOT_PREVIEW_THIS_URL);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		// A null URL falls back to the extra or dataUri through openOriginal.
		if (url == null) {
			openOriginal();
		}
		else {
			openInBrowser(Uri.parse(url));
		}
	}

	/**
	 * 引数で渡されたURIをブラウザで開く
	 * 
	 * @param uri
	 */
	private void openInBrowser(Uri uri) {
		// The activity finishes whether or not an app was found to handle the URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			startExternalActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.ACTIVITY_NOT_FOUND, Toast.LENGTH_SHORT).show();
		}
		finish();
	}
	
	/**
	 * ブラウザで開くためのメソッド
	 */
	private void openOriginal() {
		Intent intent = getIntent();
		// The "original_url" extra takes precedence over dataUri.
		if (intent.hasExtra("original_url")) {
			// extraに含まれるURLを開く
			openInBrowser(Uri.parse(intent.getStringExtra("original_url")));
		}
		else {
			// dataUriに設定されたURLを開く
			openInBrowser(dataUri);
		}
	}
	
	/**
	 * This is the default open-button icon; subclasses override it.
	 */
	protected int getButtonIcon() {
		return DEFAULT_BUTTON_ICON;
	}
	
/*** Getter ***/
	
	@Override
	protected final String getPreviewUri() {
		// This is the intent URI string from onCreate, or null when the intent had no data.
		return uriString;
	}
	
	/**
	 * This gives subclasses the same size limit that loadImage passes to the task.
	 */
	protected final int getMaxDimension() {
		return maxDimension;
	}
}
