/*
 * Dialog-style activity that lists the recent hashtags stored as one comma-separated preference
 * string, showing one radio button per tag. Tapping a tag returns it as EXTRA_TEXT with RESULT_OK
 * and finishes. Long-pressing a tag opens a confirmation dialog; confirming removes every copy of
 * that tag, rewrites the preference, hides the matching buttons, and shows the not-found view once
 * the list is empty. Both dialogs are built in onCreate, and onStart shows the main one.
 */
package jp.r246.twicca.recenthashtags;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;

public class RecentHashTagsDialog extends BaseActivity implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Mirrors the stored tags in order; it can hold duplicates if the stored string contains them.
     */
    private ArrayList hashTags = null;
    private LinearLayout root = null;
    private LinearLayout hashTagsContainer = null;
    private AlertDialog mainDialog = null;
    private AlertDialog deleteDialog = null;
    /**
     * Set by onLongClick and read when deletion is confirmed.
     */
    private String selectedTag = null;

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling the main dialog ends the activity; cancelling the confirmation only closes
        // that dialog.
        if (dialog.equals(mainDialog)) {
            finish();
        } else if (dialog.equals(deleteDialog)) {
            deleteDialog.dismiss();
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The negative button skips to the dismiss at the end.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String delTag = selectedTag;

            // Matches are gathered first and removed afterwards, so hashTags is not changed while
            // it is being indexed.
            ArrayList tmp = new ArrayList();
            for (int i = 0; i < hashTags.size(); i++) {
                String tag = (String)hashTags.get(i);
                if (tag.equals(delTag)) {
                    tmp.add(tag);
                }
            }

            for (int i = 0; i < tmp.size(); i++) {
                // remove(Object) drops one occurrence per call, so the loop repeats until none
                // remain; e.g. deleting a from [a, b, a] leaves [b].
                while(hashTags.contains(tmp.get(i))) {
                    hashTags.remove(tmp.get(i));
                }
            }

            // Rebuilds the comma list. An empty list stores "", which onCreate reads back as no
            // tags.
            StringBuffer sb = new StringBuffer();
            for (short i = 0; i < hashTags.size(); i++) {
                if (sb.length() > 0) sb.append(",");
                sb.append((String)hashTags.get(i));
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("recent_hashtags", sb.toString());
            editor.commit();

            // Buttons are hidden rather than removed, and every button carrying the deleted tag is
            // hidden.
            int childCount = hashTagsContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                RadioButton rb = (RadioButton)hashTagsContainer.getChildAt(i);
                String tag = (String)rb.getTag();
                if (delTag.equals(tag)) {
                    rb.setEnabled(false);
                    rb.setVisibility(View.GONE);
                }
            }

            // With nothing left, the activity returns RESULT_OK without data and shows the
            // not-found view.
            if (hashTags.size() == 0) {
                root.findViewById(R.id.NotFoundContainer).setVisibility(View.VISIBLE);
                this.setResult(RESULT_OK);
                hashTagsContainer.setVisibility(View.GONE);
            }
        }
        deleteDialog.dismiss();
    }

    @Override
    public void onClick(final View view) {
        // The view tag holds the tag text set in onCreate.
        String tag = (String)view.getTag();

        final Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_TEXT, tag);
        setResult(RESULT_OK, intent);

        mainDialog.dismiss();
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String storedTags = prefs.getString("recent_hashtags", "");
        // Splitting "" gives a single empty element, which the check below treats as no stored
        // tags. A blank entry between commas still produces a blank button.
        String[] tags = storedTags.split(",");

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        root = (LinearLayout)inflater.inflate(R.layout.dialog_recent_hashtags, null);

        hashTags = new ArrayList();

        // hashTagsContainer is assigned only in this branch. That is enough, because the delete
        // handler is reached only through a long press on a button created here.
        if (! "".equals(tags[0])) {
            root.findViewById(R.id.NotFoundContainer).setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            hashTagsContainer = (LinearLayout)root.findViewById(R.id.HashTagsContainer);

            // Each button stores its tag text as its view tag and routes both click and long-click
            // to this activity.
            for (short i = 0; i < tags.length; i++) {
                RadioButton rb = new RadioButton(this);
                rb.setBackgroundResource(R.drawable.bg_radio);
                rb.setText(tags[i]);
                rb.setButtonDrawable(R.drawable.button_icon_hashtags);
                rb.setVisibility(View.VISIBLE);
                rb.setTag(tags[i]);
                rb.setLines(1);
                rb.setOnClickListener(this);
                rb.setOnLongClickListener(this);
                hashTagsContainer.addView(rb, lp);
                hashTags.add(tags[i]);
            }
        } else {
            // With no tags, the activity returns RESULT_OK without data.
            this.setResult(RESULT_OK);
            root.findViewById(R.id.HashTagsContainer).setVisibility(View.GONE);
        }
        root.requestLayout();

        builder.setView(root);
        builder.setOnCancelListener(this);

        mainDialog = builder.create();

        // Both buttons route to onClick(DialogInterface, int), which tells them apart by the value
        // of which.
        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setTitle(R.string.DELETE_CONFIRMATION);
        db.setPositiveButton(R.string.DELETE, this);
        db.setNegativeButton(R.string.CANCEL, this);
        db.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_DELETE_THIS_HASHTAG_);
        db.setCancelable(true);
        deleteDialog = db.create();
    }

    @Override
    public boolean onLongClick(final View view) {
        selectedTag = (String)view.getTag();
        deleteDialog.show();
        // Returning true consumes the long press, so the tap handler does not also fire.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the list is shown again whenever the activity returns to the
        // foreground.
        mainDialog.show();
    }
}
