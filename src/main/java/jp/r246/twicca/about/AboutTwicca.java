/*
 * Shows the about screen: version label, a credits list fetched in the background, and a slow
 * automatic scroll. onCreate shows a cancellable progress dialog and starts a CreditsTask, which
 * calls back with onCreditsLoaded or onCreditsFailed. Either callback dismisses the dialog and
 * starts a daemon Timer. Every 20 ms the Timer posts a one-pixel scroll onto the UI thread through
 * the activity's Handler. Cancelling the dialog cancels the task and finishes the activity, and
 * onDestroy stops the Timer if it was started.
 */
package jp.r246.twicca.about;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;

import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.base.activity.BaseActivity;

public class AboutTwicca extends BaseActivity implements CreditsCallback, DialogInterface.OnCancelListener {
    private ProgressDialog progressDialog;
    private CreditsTask creditsTask;

    /**
     * Stays null until a credits callback starts scrolling, so onDestroy has to check it before
     * cancelling.
     */
    private Timer scrollTimer = null;
    /**
     * Both name fields are filled in onCreditsLoaded before any toHtml call, because toHtml reads
     * them.
     */
    private String userScreenName;
    private String formattedName;
    ScrollView scrollView;
    /**
     * Created when the activity is constructed on the main thread, so work posted here from the
     * Timer thread runs where touching the ScrollView is allowed.
     */
    Handler handler = new Handler();

    private Spanned toHtml(final String string) {
        return Html.fromHtml(string.replace(this.userScreenName, this.formattedName));
    }

    /**
     * The Timer runs on a daemon thread and fires ScrollTask after 20 ms, then every 20 ms, which
     * scrolls about 50 pixels per second.
     */
    private void startScrolling() {
        this.scrollTimer = new Timer(true);
        this.scrollTimer.schedule(new ScrollTask(this), 20, 20);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PackageManager packageManager;
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.about_twicca);

        TextView version = (TextView) this.findViewById(R.id.TextVersion);
        packageManager = this.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(this.getPackageName(), 0);
            // If the package lookup fails, the label is hidden rather than showing a partial
            // version string.
            version.setText("Version " + info.versionName);
        } catch (PackageManager.NameNotFoundException nnfe) {
            version.setVisibility(View.GONE);
        }

        this.scrollView = (ScrollView) this.findViewById(R.id.Scroll);

        // ProgressDialog開始
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(this.getString(R.string.LOADING_));
        // Registering this activity as the cancel listener makes pressing back on the dialog abort
        // loading and close the screen through onCancel.
        this.progressDialog.setOnCancelListener(this);
        this.progressDialog.show();

        // クレジットロード開始
        this.creditsTask = new CreditsTask(this);
        // Loading runs off the UI thread, and the result comes back through this activity's
        // CreditsCallback methods.
        this.creditsTask.execute();
    }

    @Override
    public final void onCreditsLoaded(Credits credits) {
        // ログインしているユーザの色分け
        long userId = this.prefs.getLong("account.user.id", -1L);
        // Prefixing "@" matches the "@name" form CreditsTask writes, so toHtml can find the user's
        // own entry.
        this.userScreenName = "@" + this.prefs.getString("account.user.screen_name", null);
        int color;
        int red;
        int blue;

        // The stored label index 1 to 9 picks a fixed colour, and 0 or any other value falls back
        // to the theme's primary text colour.
        switch (this.prefs.getInt("user_color." + String.valueOf(userId), 0)) {
            case 1:
                color = this.getResources().getColor(R.color.LABEL_BLUE);
                break;
            case 2:
                color = this.getResources().getColor(R.color.LABEL_GREEN);
                break;
            case 3:
                color = this.getResources().getColor(R.color.LABEL_SKYBLUE);
                break;
            case 4:
                color = this.getResources().getColor(R.color.LABEL_PURPLE);
                break;
            case 5:
                color = this.getResources().getColor(R.color.LABEL_RED);
                break;
            case 6:
                color = this.getResources().getColor(R.color.LABEL_YELLOW);
                break;
            case 7:
                color = this.getResources().getColor(R.color.LABEL_PINK);
                break;
            case 8:
                color = this.getResources().getColor(R.color.LABEL_ORANGE);
                break;
            case 9:
                color = this.getResources().getColor(R.color.LABEL_LIGHT_GREEN);
                break;
            default:
                color = ThemeAttributes.getThemeColor(this, R.attr.colorTextPrimary);
        }

        // The masks drop the alpha byte, e.g. 0xFF3366CC gives red 0x33, green 0x66, blue 0xcc and
        // the tag colour "#3366cc".
        red = (0xff0000 & color) >> 16;
        int green = (0xff00 & color) >> 8;
        blue = 0xff & color;
        this.formattedName = String.format("<font color=\"#%02x%02x%02x\">%s</font>", red, green, blue, this.userScreenName);

        // HIGH / MID / LOW のクレジット
        if (credits.high != null || credits.mid != null || credits.low != null || credits.lowExtra != null) {
            // 最高
            if (credits.high == null) {
                this.findViewById(R.id.ContainerHigh).setVisibility(View.GONE);
            } else {
                ((TextView) this.findViewById(R.id.TextHigh)).setText(this.toHtml(credits.high));
                this.findViewById(R.id.ContainerHigh).setVisibility(View.VISIBLE);
            }
            // 上位
            if (credits.mid == null) {
                this.findViewById(R.id.ContainerMid).setVisibility(View.GONE);
            } else {
                ((TextView) this.findViewById(R.id.TextMid)).setText(this.toHtml(credits.mid));
                this.findViewById(R.id.ContainerMid).setVisibility(View.VISIBLE);
            }
            // その他
            if (credits.low == null && credits.lowExtra == null) {
                // CreditsTask gives the first LOW name to low and alternates after that, so
                // lowExtra is never set while low is null, and TextLow1 is filled without its own
                // null check.
                this.findViewById(R.id.ContainerLow).setVisibility(View.GONE);
            } else {
                if (credits.lowExtra == null) {
                    this.findViewById(R.id.TextLow2).setVisibility(View.GONE);
                } else {
                    TextView low2 = (TextView) this.findViewById(R.id.TextLow2);
                    low2.setText(this.toHtml(credits.lowExtra));
                    low2.setVisibility(View.VISIBLE);
                }
                ((TextView) this.findViewById(R.id.TextLow1)).setText(this.toHtml(credits.low));
                this.findViewById(R.id.ContainerLow).setVisibility(View.VISIBLE);
            }

            // The user section is shown when at least one tier has names and hidden as a whole
            // otherwise.
            this.findViewById(R.id.UserContainer).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.UserContainer).setVisibility(View.GONE);
        }

        // ありがとう
        if (credits.thanks1 == null && credits.thanks2 == null && credits.thanks3 == null) {
            // Thanks names are dealt round-robin starting with thanks1, so thanks1 is non-null
            // whenever thanks2 or thanks3 is. That is why TextThanks1 is set without a check.
            this.findViewById(R.id.SpecialThanksContainer).setVisibility(View.GONE);
        } else {
            if (credits.thanks3 == null) {
                this.findViewById(R.id.TextThanks3).setVisibility(View.GONE);
            } else {
                TextView thanks3 = (TextView) this.findViewById(R.id.TextThanks3);
                thanks3.setText(this.toHtml(credits.thanks3));
                thanks3.setVisibility(View.VISIBLE);
            }
            if (credits.thanks2 == null) {
                this.findViewById(R.id.TextThanks2).setVisibility(View.GONE);
            } else {
                TextView thanks2 = (TextView) this.findViewById(R.id.TextThanks2);
                thanks2.setText(this.toHtml(credits.thanks2));
                thanks2.setVisibility(View.VISIBLE);
            }
            ((TextView) this.findViewById(R.id.TextThanks1)).setText(this.toHtml(credits.thanks1));
            this.findViewById(R.id.SpecialThanksContainer).setVisibility(View.VISIBLE);
        }

        // プログレスダイアログを終了
        this.progressDialog.dismiss();

        // スクロール開始
        this.startScrolling();
    }

    @Override
    public final void onCreditsFailed() {
        // Failure still ends the dialog and starts scrolling, so the screen keeps working with
        // whatever its layout shows.
        Toast.makeText(this, R.string.FAILED_TO_LOAD_CREDIT_TITLES, Toast.LENGTH_SHORT).show();

        // プログレスダイアログを終了
        this.progressDialog.dismiss();

        // スクロール開始
        this.startScrolling();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling makes the task's isCancelled check skip both callbacks, so nothing touches
        // this finishing activity.
        this.creditsTask.cancel(true);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        if (this.scrollTimer != null) {
            this.scrollTimer.cancel();
        }
        super.onDestroy();
    }
}
