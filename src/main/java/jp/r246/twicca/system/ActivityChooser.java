/*
 * Takes an intent wrapped in EXTRA_INTENT and asks TwiccaIntent.queryPluginActivities for
 * activities that can handle it. Matches from this app's own package are dropped. If exactly one
 * match is left it is launched at once; if several are left, a list of them is shown for the user
 * to pick. Launching copies the wrapped intent's action, data, categories, flags and extras into a
 * new intent aimed at the chosen component, starts it for a result and hides this screen. The
 * result is then passed back to this activity's caller. launchIntent is set in onCreate and read
 * by onClick, so clicks depend on onCreate having passed its early exits.
 */
package jp.r246.twicca.system;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaIntent;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.plugin.AccountInfo;

public class ActivityChooser extends BaseActivity implements View.OnClickListener {

    /**
     * The intent unwrapped from EXTRA_INTENT; it stays null when onCreate finishes because that
     * extra is missing.
     */
    private Intent launchIntent;

    /**
     * Passes the launched activity's result code, and its data when present, back to whoever
     * started the chooser, then closes it. requestCode is not checked because this class only ever
     * starts requests with code 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent == null) {
            setResult(resultCode);
        } else {
            setResult(resultCode, intent);
        }
        finish();
    }

    /**
     * Each row's tag is the AccountInfo set in onCreate. Its location becomes the package name and
     * its url the class name of the target component.
     */
    @Override
    public void onClick(View view) {
        AccountInfo pluginInfo = (AccountInfo) view.getTag();

        Intent requested = new Intent();
        // The new intent is empty, so fillIn copies action, data and categories. The component is
        // not copied; setComponent below points the intent at the picked plugin.
        requested.fillIn(launchIntent, Intent.FILL_IN_DATA | Intent.FILL_IN_CATEGORIES | Intent.FILL_IN_ACTION);
        requested.setFlags(launchIntent.getFlags());
        requested.putExtras(launchIntent);
        requested.setComponent(new ComponentName(
                pluginInfo.location,
                pluginInfo.url
        ));
        startActivityForResult(requested, 1);
        // Hidden rather than finished, so onActivityResult can still receive the result and
        // forward it.
        setVisible(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_activity);

        Intent intent = getIntent();
        // Without a wrapped intent there is nothing to resolve, and launchIntent stays null.
        if (!intent.hasExtra(Intent.EXTRA_INTENT)) {
            finish();
            return;
        }

        launchIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<AccountInfo> info = TwiccaIntent.queryPluginActivities(this, launchIntent);

        int size = info.size();
        if (size == 0) {
            Toast.makeText(this, R.string.ACTIVITY_NOT_FOUND, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ArrayList<AccountInfo> availables = new ArrayList<AccountInfo>();
        AccountInfo pluginInfo;

        // Drops matches whose location is this app's package. For example, three matches with one
        // from this package leave two entries.
        String packageName = getPackageName();
        for (int i = 0; i < size; i++) {
            pluginInfo = info.get(i);
            if (!packageName.equals(pluginInfo.location)) {
                availables.add(pluginInfo);
            }
        }

        int count = availables.size();
        // Every match belonged to this package, so the result is treated the same as finding no
        // match.
        if (count == 0) {
            Toast.makeText(this, R.string.ACTIVITY_NOT_FOUND, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A single match skips the list and is launched the same way onClick does it.
        if (count == 1) {
            pluginInfo = availables.get(0);

            Intent requested = new Intent();
            requested.fillIn(launchIntent, Intent.FILL_IN_DATA | Intent.FILL_IN_CATEGORIES | Intent.FILL_IN_ACTION);
            requested.setFlags(launchIntent.getFlags());
            requested.putExtras(launchIntent);
            requested.setComponent(new ComponentName(
                    pluginInfo.location,
                    pluginInfo.url
            ));
            startActivityForResult(requested, 1);
            setVisible(false);
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout container = (LinearLayout) findViewById(R.id.ActivitiesContainer);
        View dataView;

        for (int i = 0; i < count; i++) {
            pluginInfo = availables.get(i);
            dataView = inflater.inflate(R.layout.activity_data_item, null);

            ImageView pluginIcon = (ImageView) dataView.findViewById(R.id.ImgPluginIcon);
            pluginIcon.setImageDrawable(pluginInfo.icon);

            TextView pluginName = (TextView) dataView.findViewById(R.id.TextPluginName);
            pluginName.setText(pluginInfo.screenName);
            // The tag is read back in onClick to build the launch intent.
            dataView.setTag(pluginInfo);
            dataView.setOnClickListener(this);
            container.addView(dataView);
        }
    }
}
