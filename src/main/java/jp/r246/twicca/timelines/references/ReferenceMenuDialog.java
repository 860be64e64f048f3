/*
 * Lists the links, users, hashtags, coordinates and list references of a tweet passed in the
 * "jp.r246.twicca.STATUS" extra as one-line radio buttons in five containers. onCreate unwraps a
 * retweet, collects each kind into a de-duplicated list in order of first appearance and builds
 * one button per entry. The text of a button is also its tag, and tapping a button returns that
 * tag to the caller as EXTRA_TEXT with RESULT_OK, then closes the dialog.
 */
package jp.r246.twicca.timelines.references;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.regex.Matcher;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.net.TextPatterns;
import jp.r246.twicca.timelines.model.Tweet;

/**
 * ツイート内にあるリンクやメンションを一覧で表示し、選択された項目を呼び出し元に返す
 */
public class ReferenceMenuDialog extends BaseActivity implements View.OnClickListener {

    /**
     * After onCreate this holds the retweeted tweet when the passed one was a retweet, not the
     * wrapper.
     */
    private Tweet status;

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();

        // The tag holds the same string the button shows, so the caller receives exactly the
        // chosen text.
        String tag = (String) view.getTag();
        intent.putExtra(Intent.EXTRA_TEXT, tag);

        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_reference_menu);

        Intent intent = getIntent();
        // Without the tweet there is nothing to list, so the dialog closes and leaves the default
        // result.
        if (intent.hasExtra("jp.r246.twicca.STATUS") == false) {
            finish();
            return;
        }

        this.status = (Tweet) intent.getSerializableExtra("jp.r246.twicca.STATUS");

        ArrayList urls = new ArrayList();
        ArrayList users = new ArrayList();
        ArrayList hashtags = new ArrayList();
        ArrayList addrs = new ArrayList();
        ArrayList lists = new ArrayList();

        Tweet reposted = null;

        // The retweeter is remembered only for the user list; every pattern scan below reads the
        // original tweet.
        if (status.retweetedStatus != null) {
            // RT解体
            reposted = status;
            status = status.retweetedStatus;
        }

        // The text that all five pattern scans read; when it is null only the user buttons are
        // built.
        final String source = status.screenNameLabel;

        // RTした人→元ツイート主
        final String currentUser = status.screenName;
        // The retweeter goes first, so for a retweet the user list starts "@retweeter", "@author".
        if (reposted != null) {
            final String rtUser = reposted.screenName;
            if (users.contains("@" + rtUser) == false) {
                users.add("@" + rtUser);
            }
        }
        // The author is added whenever absent, so the user list is never empty.
        if (users.contains("@" + currentUser) == false) {
            users.add("@" + currentUser);
        }

        if (source != null) {
            {
                Matcher matcher = TextPatterns.URL_PATTERN.matcher(source);
                while (matcher.find()) {
                    String url = matcher.group(0);
                    if (urls.contains(url) == false) {
                        urls.add(url);
                    }
                }
            }

            {
                final Matcher matcher = TextPatterns.MENTION_PATTERN.matcher(source);
                while (matcher.find()) {
                    String mention = matcher.group(0);
                    if (users.contains(mention) == false) {
                        // The full-width at sign is changed to "@" only after the duplicate check,
                        // so the list holds the converted form.
                        mention = mention.replace("＠", "@");
                        users.add(mention);
                    }
                }
            }

            {
                final Matcher matcher = TextPatterns.HASHTAG_PATTERN.matcher(source);
                while (matcher.find()) {
                    String hashtag = matcher.group(0);
                    if (hashtags.contains(hashtag) == false) {
                        // The same conversion turns a full-width number sign into "#".
                        hashtag = hashtag.replace("＃", "#");
                        hashtags.add(hashtag);
                    }
                }
            }

            {
                final Matcher matcher = TextPatterns.COORDINATES_PATTERN.matcher(source);
                // When mediaCount is exactly 1, the tweet's own latitude and longitude come first
                // as "latitude,longitude", ahead of any coordinates matched in the text.
                if (status.mediaCount == 1) {
                    addrs.add(String.valueOf(status.latitude) + "," + String.valueOf(status.longitude));
                }
                while (matcher.find()) {
                    String address = matcher.group(0);
                    if (addrs.contains(address) == false) {
                        addrs.add(address);
                    }
                }
            }

            {
                // Matches that contain a list slug get their full-width at sign changed to "@" as
                // well, after the duplicate check.
                final Matcher matcher = TextPatterns.MENTION_SLUG_PATTERN.matcher(source);
                while (matcher.find()) {
                    String list = matcher.group(0);
                    if (lists.contains(list) == false) {
                        list = list.replace("＠", "@");
                        lists.add(list);
                    }
                }
            }
        }

        LinearLayout urlContainer = (LinearLayout) findViewById(R.id.StatusDialogUrlContainer);
        // One shared layout: each button fills the container width and wraps its height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final int urlCount = urls.size();
        // The loops below differ only in container, button drawable and list; a short counter is
        // enough for these counts.
        for (short i = 0; i < urlCount; i++) {
            RadioButton urlButton = new RadioButton(this);
            urlButton.setBackgroundResource(R.drawable.bg_radio);
            urlButton.setButtonDrawable(R.drawable.button_url);
            urlButton.setOnClickListener(this);
            urlButton.setText((CharSequence) urls.get(i));
            urlButton.setLines(1);
            // A limit of -1 lets the marquee repeat without end.
            urlButton.setMarqueeRepeatLimit(-1);
            urlButton.setTag(urls.get(i));
            urlContainer.addView(urlButton, params);
        }

        LinearLayout userContainer = (LinearLayout) findViewById(R.id.StatusDialogUserContainer);

        final int userCount = users.size();
        for (short i = 0; i < userCount; i++) {
            RadioButton userButton = new RadioButton(this);
            userButton.setBackgroundResource(R.drawable.bg_radio);
            userButton.setButtonDrawable(R.drawable.button_user);
            userButton.setOnClickListener(this);
            userButton.setText((CharSequence) users.get(i));
            userButton.setTag(users.get(i));
            userButton.setLines(1);
            userButton.setMarqueeRepeatLimit(-1);
            userContainer.addView(userButton, params);
        }

        LinearLayout hashtagContainer = (LinearLayout) findViewById(R.id.StatusDialogHashtagContainer);

        final int tagCount = hashtags.size();
        for (short i = 0; i < tagCount; i++) {
            RadioButton tagButton = new RadioButton(this);
            tagButton.setBackgroundResource(R.drawable.bg_radio);
            tagButton.setButtonDrawable(R.drawable.button_hashtags);
            tagButton.setOnClickListener(this);
            // Spaces are removed from both text and tag, so the returned hashtag has no spaces.
            tagButton.setText(((String) hashtags.get(i)).replace(" ", ""));
            tagButton.setTag(((String) hashtags.get(i)).replace(" ", ""));
            tagButton.setLines(1);
            tagButton.setMarqueeRepeatLimit(-1);
            hashtagContainer.addView(tagButton, params);
        }

        LinearLayout addrContainer = (LinearLayout) findViewById(R.id.StatusDialogGeoPointContainer);

        final int addrCount = addrs.size();
        for (short i = 0; i < addrCount; i++) {
            RadioButton addrButton = new RadioButton(this);
            addrButton.setBackgroundResource(R.drawable.bg_radio);
            addrButton.setButtonDrawable(R.drawable.button_address);
            addrButton.setOnClickListener(this);
            addrButton.setText((CharSequence) addrs.get(i));
            addrButton.setTag(addrs.get(i));
            addrButton.setLines(1);
            addrButton.setMarqueeRepeatLimit(-1);
            addrContainer.addView(addrButton, params);
        }

        LinearLayout listContainer = (LinearLayout) findViewById(R.id.StatusDialogListsContainer);

        final int listCount = lists.size();
        for (short i = 0; i < listCount; i++) {
            RadioButton listButton = new RadioButton(this);
            listButton.setBackgroundResource(R.drawable.bg_radio);
            listButton.setButtonDrawable(R.drawable.button_lists);
            listButton.setOnClickListener(this);
            listButton.setText((CharSequence) lists.get(i));
            listButton.setTag(lists.get(i));
            listButton.setLines(1);
            listButton.setMarqueeRepeatLimit(-1);
            listContainer.addView(listButton, params);
        }
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
