/*
 * Activity shown as a small untitled dialog with a spinning icon while a FavoritesCreateTask
 * favorites the tweets passed in the STATUSES extra. The task finishes this activity and sets its
 * result when it is done.
 */
package jp.r246.twicca.favorites;

import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;

public class FavoritesCreateDialog extends BaseActivity {

    private FavoritesCreateTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_favorites_create);

        // The rotate animation is attached in onCreate, so the icon turns for as long as the
        // requests run.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
        ImageView icon = (ImageView) findViewById(R.id.ImageProcess);
        icon.setAnimation(animation);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onStart() {
        super.onStart();

        // statuses to be added to favorite
        ArrayList<? extends Tweet> statuses = (ArrayList<? extends Tweet>) getIntent().getSerializableExtra("jp.r246.twicca.STATUSES");

        // if not running now...
        if (task == null) {
            // get a user for OAuth
            task = new FavoritesCreateTask(this, OAuthSigner.create());
            // onStart runs again each time the activity comes back to the foreground. The null
            // check above keeps the requests from being sent a second time.
            task.execute(statuses);
        }
    }

}
