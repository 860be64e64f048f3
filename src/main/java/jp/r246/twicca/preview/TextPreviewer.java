/*
 * Shows the full text behind a tl.gd or TwitLonger short link. onCreate pulls the post id out of
 * the URL and runs a MapRequestTask. That task answers through onResult with a map holding "user"
 * and "content", or with null on failure. The text is then displayed, and tapping it opens
 * StatusDialog with a one-item list built from that text.
 */
package jp.r246.twicca.preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.dialog.StatusDialog;
import jp.r246.twicca.twitlonger.MapListener;
import jp.r246.twicca.twitlonger.MapRequestTask;

public class TextPreviewer extends BaseActivity implements View.OnClickListener, MapListener {
	private LinearLayout progressContainer;
	private LinearLayout textContainer;
	private ImageView processImage;
	private TextView screenNameView;
	private TextView fullTextView;
	
	private Animation loadingAnimation;
	
	private MapRequestTask loader;
	private Tweet statusToShare;
	
	public static final Pattern tlGdPattern = Pattern.compile("^http://(?:www\\.)?tl\\.gd/([0-9a-zA-Z]+)/?\\z");
	public static final Pattern twitlongerPattern = Pattern.compile("^http://(?:www\\.)?twitlonger\\.com/show/([0-9a-zA-Z]+)/?\\z");

	@Override
	public final void onResult(final HashMap map) {
		if (map == null) {
			Toast.makeText(this, getString(R.string.FAILED_TO_LOAD_FROM_TWITLONGER), Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String screenName = (String) map.get("user");
			String fullText = (String) map.get("content");
			
			// A throwaway Tweet carries the text in screenNameLabel into TweetParser.formatText.
			Tweet status = new Tweet();
			status.screenNameLabel = fullText;
			
			fullTextView.setText(TweetParser.formatText(status));
			screenNameView.setText(screenName);
			
			progressContainer.setVisibility(View.GONE);
			textContainer.setVisibility(View.VISIBLE);
			
			// Kept for onClick, which wraps it in the list passed to StatusDialog.
			statusToShare = new Tweet();
			statusToShare.screenName = screenName;
			statusToShare.screenNameLabel = fullText;

			// Listeners are attached only after a successful load, so onClick always has
			// statusToShare set.
			fullTextView.setOnClickListener(this);
			screenNameView.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View view) {
		ArrayList<Tweet> list = new ArrayList<Tweet>();
		list.add(statusToShare);
		
		Intent intent = new Intent(this, StatusDialog.class);
		intent.putExtra("jp.r246.twicca.TIMELINE_TYPE", 99);
		intent.putExtra("jp.r246.twicca.STATUSES", list);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_text_preview);
		
		Uri uri = getIntent().getData();
		if (uri == null) {
			finish();
			return;
		}
		final String dataString = uri.toString();
		
		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		processImage = (ImageView)findViewById(R.id.ImageProcess);
		processImage.startAnimation(loadingAnimation);
		
		progressContainer = (LinearLayout)findViewById(R.id.ProgressContainer);
		textContainer = (LinearLayout)findViewById(R.id.TextContainer);
		
		screenNameView = (TextView)findViewById(R.id.TextScreenName);
		fullTextView = (TextView)findViewById(R.id.TextFull);
		
		Matcher matcher = tlGdPattern.matcher(dataString);
		// The tl.gd form is tried first, and either match sends the captured id to MapRequestTask.
		// Any other URL, https ones included, gets a toast and the screen closes.
		if (matcher.find()) {
			loader = new MapRequestTask(this);
			loader.execute(matcher.group(1));
		} else {
			matcher = twitlongerPattern.matcher(dataString);
			if (matcher.find()) {
				loader = new MapRequestTask(this);
				loader.execute(matcher.group(1));
			} else {
				Toast.makeText(this, getString(R.string.CAN_NOT_DISPLAY_THIS_URL), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
