/*
 * Builds home-screen shortcuts that open a user's timeline, and is also the target those shortcuts
 * launch. With ACTION_CREATE_SHORTCUT, onCreate asks AutoCompleteDialog for a user.
 * onActivityResult then passes the chosen name to ProfileImageDialog, turns the returned image
 * file into the shortcut icon and returns the shortcut intent. Started with a screen-name extra,
 * it forwards that name to UserTimeline. Started without one, it picks a user first and relaunches
 * itself with the name. The userScreenName field carries the chosen name between the two results,
 * so the image step relies on the selection step having run first.
 */
package jp.r246.twicca.shortcuts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;

import java.io.File;

import jp.r246.twicca.R;
import jp.r246.twicca.autocomplete.AutoCompleteDialog;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.net.ShortcutImageUtils;
import jp.r246.twicca.users.UserTimeline;

/**
 * ユーザタイムラインショートカット用Activity
 */
public class ShortcutUser extends BaseActivity {

    /**
     * AutoCompleteDialogからの結果を受け取るRequestCode
     */
    private final int requestUserSelect = 1;

    /**
     * ProfileImageDialog からの結果を受け取るRequestCode
     */
    private final int requestProfileImage = 2;

    /**
     * 選択されたユーザIDを格納する
     */
    private String userScreenName;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result from either child dialog ends the whole flow with
        // RESULT_CANCELED.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (data == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if (requestCode == requestUserSelect) {
                String action = getIntent().getAction();
                userScreenName = data.getStringExtra(Intent.EXTRA_TEXT);
                // Creating a shortcut also needs an icon, so the flow moves on to the image step.
                // Otherwise the activity starts itself again with the name, so onCreate's extra
                // branch opens the timeline.
                if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
                    Intent userImageeIntent =
                            new Intent(this, ProfileImageDialog.class);
                    userImageeIntent
                            .putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                    startActivityForResult(userImageeIntent,
                                           requestProfileImage);
                } else {
                    Intent intent = new Intent(this, ShortcutUser.class);
                    intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                    startActivity(intent);
                    finish();
                }
            } else if (requestCode == requestProfileImage) {
                String fileName = data.getStringExtra("path");
                Intent shortcutIntent =
                        new Intent(this, ShortcutUser.class);
                // The stored name gets an "@" prefix, so "alice" becomes "@alice". The same string
                // is used as the shortcut's label in both icon branches.
                shortcutIntent.putExtra("jp.r246.twicca.USER_SCREEN_NAME",
                                        "@" + userScreenName);
                Intent shortcutResult = new Intent();
                shortcutResult.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                                        shortcutIntent);
                // decodeFile returns null when the path can't be decoded. In that case the
                // built-in user icon resource is used instead of a scaled bitmap.
                Bitmap profileImage = BitmapFactory.decodeFile(fileName);
                if (profileImage == null) {
                    shortcutResult
                            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                      Intent.ShortcutIconResource
                                              .fromContext(this,
                                                           R.drawable.ic_launcher_user));
                    shortcutResult.putExtra(Intent.EXTRA_SHORTCUT_NAME, "@" + userScreenName);
                } else {
                    shortcutResult.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                                            ShortcutImageUtils.createIcon(this,
                                                                       profileImage));
                    shortcutResult.putExtra(Intent.EXTRA_SHORTCUT_NAME, "@" + userScreenName);
                }
                // The temp file is deleted after decoding, whether or not decoding succeeded.
                new File(fileName).delete();
                setResult(RESULT_OK, shortcutResult);
                finish();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When getScreenName returns null, no dialog is started and the activity closes at once.
        if (getScreenName() == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            Intent autocompleteIntent =
                    new Intent(this, AutoCompleteDialog.class);
            startActivityForResult(autocompleteIntent, requestUserSelect);
        } else {
            // This is the path a created shortcut takes: the extra is passed unchanged to
            // UserTimeline, and this activity closes.
            if (intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
                String userScreenName =
                        intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME");
                Intent userIntent =
                        new Intent(this, UserTimeline.class);
                userIntent
                        .putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                startActivity(userIntent);
                finish();
            } else {
                Intent autocompleteIntent =
                        new Intent(this, AutoCompleteDialog.class);
                startActivityForResult(autocompleteIntent, requestUserSelect);
            }
        }
    }
}
