package jp.r246.twicca.shortcuts;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.lists.statuses.ListTimeline;

/**
 * Target of a list's home-screen shortcut: opens the list by its owner and slug.
 */
public class ShortcutList extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog has no title bar, and no content is ever set because this screen always
        // finishes at once.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without a signed-in account there is nobody to read the list for.
        if (getScreenName() == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        Intent listIntent = new Intent(this, ListTimeline.class);
        // The extras are passed on unchanged; a missing one reaches ListTimeline as null.
        listIntent.putExtra("jp.r246.twicca.USER_SCREEN_NAME",
                intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME"));
        listIntent.putExtra("jp.r246.twicca.LIST_SLUG",
                intent.getStringExtra("jp.r246.twicca.LIST_SLUG"));
        startActivity(listIntent);
        // Finishing means Back from the list does not return to this empty screen.
        finish();
    }
}
