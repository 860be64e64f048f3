/*
 * Shows a spinning progress image while a RetweetFilterTask processes the statuses passed in the
 * intent, then ends in onRetweetResult. A null result shows a failure toast and finishes without
 * setting a result. A result equal to the input returns it with RESULT_OK. Any other result
 * returns it too, but only after the toast.
 */
package jp.r246.twicca.statuses;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.oauth.OAuthSigner;

public class StatusesDestroyDialog extends BaseActivity implements RetweetCallback {

  /**
   * Created once in onStart; the null check keeps a later onStart on the same instance from
   * starting a second task.
   */
  private RetweetFilterTask destroyTask;

  @Override
  public final void onRetweetResult(ArrayList original, ArrayList filtered) {
    if (filtered == null || "".equals(original)) {
      Toast.makeText(this, getString(R.string.FAILED_TO_DESTROY_STATUS), Toast.LENGTH_SHORT)
          .show();
      finish();
    } else if (filtered.equals(original)) {
      Intent intent = new Intent();
      intent.putExtra("jp.r246.twicca.STATUSES", filtered);
      setResult(RESULT_OK, intent);
      finish();
    } else {
      Toast.makeText(this, getString(R.string.FAILED_TO_DESTROY_STATUS), Toast.LENGTH_SHORT)
          .show();
      Intent intent = new Intent();
      intent.putExtra("jp.r246.twicca.STATUSES", filtered);
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_status_destroy);
    Animation animRotate = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
    ImageView imageProcess = this.findViewById(R.id.StatusDestroyImageProcess);
    imageProcess.setAnimation(animRotate);
  }

  @Override
  public void onStart() {
    super.onStart();
    Intent intent = getIntent();
    ArrayList tweets = (ArrayList) intent.getSerializableExtra("jp.r246.twicca.STATUSES");
    if (destroyTask == null) {
      destroyTask = new RetweetFilterTask(this, OAuthSigner.create());
      destroyTask.execute(new ArrayList[]{tweets});
    }
  }
}
