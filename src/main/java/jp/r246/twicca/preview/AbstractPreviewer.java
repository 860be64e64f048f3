/*
 * Base screen for previewing media found at a URL. onCreate lays out the views and hands the
 * intent's data URI to the subclass's MediaExtractor, which reports back through onExtracted with
 * a list of MediaItems. showCurrentItem then shows the item at currentIndex. Images come from a
 * cache file or a ContentDownloadTask, and videos either play in the VideoView, driven by the
 * Preview*Listener classes, or go to an external player. updateButtons keeps the paging and rotate
 * buttons in step with the list and the current item.
 */
package jp.r246.twicca.preview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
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
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.base.view.PinchZoomImageView;
import jp.r246.twicca.preview.extractors.ExtractorListener;
import jp.r246.twicca.preview.extractors.MediaExtractor;
import jp.r246.twicca.preview.extractors.MediaItem;

public abstract class AbstractPreviewer extends BaseActivity implements View.OnClickListener, ExtractorListener {
	protected ImageView progressImage;
	protected PinchZoomImageView imagePreview;
	protected VideoView videoView;
	
	protected LinearLayout progressContainer;
	protected LinearLayout imageContainer;
	protected LinearLayout videoContainer;
	protected LinearLayout buttonContainer;
	protected ImageButton leftButton;
	protected ImageButton rightButton;
	protected ImageButton openButton;
	protected ImageButton nextButton;
	protected ImageButton backButton;
	
	Animation progressAnimation;
	private Animation fadeInAnimation;
	
	/**
	 * At most one image download is in flight; showCurrentItem cancels the old one before starting
	 * another.
	 */
	private ContentDownloadTask loadTask;
	
	/**
	 * Raw list of MediaItem, replaced whole by onExtracted. currentIndex stays -1 until a
	 * non-empty list arrives.
	 */
	private ArrayList items = new ArrayList();
	private int currentIndex = -1;
	
	private boolean buttonsShown = false;
	
	/**
	 * Longer edge of the display in pixels, for example 1280 on a 720x1280 screen in either
	 * orientation.
	 */
	int screenSize;
	
	private Uri dataUri;
	private String dataString;
	
	@Override
	public final void onExtracted(ArrayList list) {
		// Nothing to show, so the URL is handed to an outside app and this screen closes.
		if (list.size() == 0) {
			Toast.makeText(this, getString(R.string.CAN_NOT_PREVIEW_THIS_URL), Toast.LENGTH_SHORT).show();
			openOriginal();
			finish();
		} else {
			items = list;
			currentIndex = 0;
			showCurrentItem();
		}
	}
	
	@Override
	protected final String getPreviewUri() {
		return dataString;
	}
	
	protected final void openOriginal() {
		Intent intent = getIntent();
		// An "original_url" extra is preferred over the intent's data URI.
		if (intent.hasExtra("original_url")) {
			openExternal(Uri.parse(intent.getStringExtra("original_url")));
		} else {
			openExternal(dataUri);
		}
	}
	
	protected abstract MediaExtractor createLoader(Uri uri);
	
	/**
	 * Defaults to null; subclasses can override it.
	 */
	public String getUserAgent() {
		return null;
	}
	
	protected int getOpenIconRes() {
		return R.drawable.button_browser;
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.ButtonLeft) {
			// Rotation errors are swallowed, so a failed rotation leaves the screen as it was.
			try { imagePreview.rotateLeft(); } catch (Exception e) {
			}
		} else if (id == R.id.ButtonRight) {
			try { imagePreview.rotateRight(); } catch (Exception e) {
			}
		} else if (id == R.id.ButtonNext) {
			// Paging stays within 0..size-1, and taps past either end do nothing.
			if (currentIndex < items.size() - 1) {
				currentIndex++;
				showCurrentItem();
			}
		} else if (id == R.id.ButtonBack) {
			if (currentIndex > 0) {
				currentIndex--;
				showCurrentItem();
			}
		} else if (id == R.id.ButtonOpen) {
			openOriginal();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// dataString is set before super.onCreate, presumably so getPreviewUri already returns it
		// during base setup.
		dataUri = getIntent().getData();
		if (dataUri != null) {
			dataString = dataUri.toString();
		}
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_preview);
		
		// Everything below needs the data URI, so the screen closes without one.
		if (dataUri == null) {
			finish();
			return;
		}
		
		progressAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_menu_fadein);
		
		progressContainer = (LinearLayout)findViewById(R.id.ProgressContainer);
		imageContainer = (LinearLayout)findViewById(R.id.ImageContainer);
		videoContainer = (LinearLayout)findViewById(R.id.VideoContainer);
		buttonContainer = (LinearLayout)findViewById(R.id.ButtonContainer);
		
		leftButton = (ImageButton)findViewById(R.id.ButtonLeft);
		leftButton.setOnClickListener(this);
		
		rightButton = (ImageButton)findViewById(R.id.ButtonRight);
		rightButton.setOnClickListener(this);
		
		nextButton = (ImageButton)findViewById(R.id.ButtonNext);
		nextButton.setOnClickListener(this);
		
		backButton = (ImageButton)findViewById(R.id.ButtonBack);
		backButton.setOnClickListener(this);
		
		openButton = (ImageButton)findViewById(R.id.ButtonOpen);
		openButton.setImageResource(getOpenIconRes());
		openButton.setOnClickListener(this);
		
		progressImage = (ImageView)findViewById(R.id.ProgressImage);
		progressImage.clearAnimation();
		progressImage.startAnimation(progressAnimation);
		
		imagePreview = (PinchZoomImageView)findViewById(R.id.ImagePreview);
		
		videoView = (VideoView)findViewById(R.id.VideoPreview);
		videoView.setZOrderOnTop(true);
		videoView.setOnPreparedListener(new PreviewPreparedListener(this));
		
		// VideoView.setOnInfoListener exists from API 17, so older systems get no buffering
		// spinner.
		if (Build.VERSION.SDK_INT >= 17) {
			videoView.setOnInfoListener(new PreviewInfoListener(this));
		}
		
		videoView.setOnCompletionListener(new PreviewCompletionListener(this));
		videoView.setOnErrorListener(new PreviewErrorListener(this));
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		if (width > height) {
			screenSize = width;
		} else {
			screenSize = height;
		}
		
		// Starts the extraction; its result arrives in onExtracted.
		createLoader(dataUri).execute(this);
	}
	
	private void showCurrentItem() {
		MediaItem item = (MediaItem)items.get(currentIndex);
		// cancel(false) lets a running download finish its current work, and the task reference is
		// dropped either way.
		if (loadTask != null) {
			loadTask.cancel(false);
			loadTask = null;
		}
		
		// Returns to the loading state: the spinner is on, the image and video are hidden, and any
		// playing video is stopped.
		progressContainer.setVisibility(View.VISIBLE);
		progressImage.clearAnimation();
		progressImage.startAnimation(progressAnimation);
		imageContainer.setVisibility(View.INVISIBLE);
		
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		videoContainer.setVisibility(View.INVISIBLE);
		
		if (item.type == 1) {
			Uri uri = item.uri;
			String uriString = uri.toString();
			
			File cacheFile = new File(TwiccaApplication.getCacheDirectory(), uriString.replaceAll("[^0-9a-zA-Z\\.\\-\\_]", "_"));
			if (cacheFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
				showBitmap(bitmap);
			} else {
				loadTask = new ContentDownloadTask(this, uri, cacheFile);
				loadTask.execute();
			}
		} else {
			playVideo(item.uri);
		}
	}
	
	void showBitmap(Bitmap bitmap) {
		System.gc();
		imageContainer.setVisibility(View.VISIBLE);
		progressContainer.setVisibility(View.GONE);
		imagePreview.setImageBitmap(bitmap);
		updateButtons();
	}
	
	final void playVideo(Uri uri) {
		// The "experimentals.preview.video" preference chooses between inline playback, which
		// PreviewPreparedListener starts, and an outside player. The outside route closes this
		// screen whether or not a player was found.
		if (prefs.getBoolean("experimentals.preview.video", false)) {
			videoView.setVideoURI(uri);
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "video/*");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, getString(R.string.FAILED_TO_LOAD_CONTENT), Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}
	
	private void openExternal(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			startExternalActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.ACTIVITY_NOT_FOUND, Toast.LENGTH_SHORT).show();
		}
		// Closes the screen after trying, even when no activity can handle the URI.
		finish();
	}
	
	final void updateButtons() {
		int size = items.size();
		// Runs on the first call only: it fades in the button bar, and the paging buttons too when
		// there is more than one item.
		if (buttonsShown == false) {
			buttonContainer.startAnimation(fadeInAnimation);
			buttonContainer.setVisibility(View.VISIBLE);
			
			if (size > 1) {
				nextButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);
				
				nextButton.startAnimation(fadeInAnimation);
				backButton.startAnimation(fadeInAnimation);
			}
			buttonsShown = true;
		}
		
		// Example: three items at index 0 leave Next enabled and Back disabled; at index 2 it is
		// the reverse.
		if (size != 0) {
			if (size == 1) {
				nextButton.setEnabled(false);
				backButton.setEnabled(false);
			} else {
				int last = size - 1;
				nextButton.setEnabled(currentIndex != last);
				backButton.setEnabled(currentIndex != 0);
			}
		}
		
		int type = ((MediaItem)items.get(currentIndex)).type;
		// Rotation applies only to images (type 1). For videos those buttons are removed from the
		// layout.
		if (type == 1) {
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		} else {
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
		}
	}
}
