/*
 * Lists the add-on apps that hook into twicca in one screen, and lets the user open a plugin's own
 * settings screen by tapping its row. onCreate first records every activity that answers the
 * plugin-settings intent, keyed by package, in pluginsByPackage. It then queries five kinds of
 * plugin intent and merges the results into one map keyed by package, leaving out twicca's own
 * package. showPlugins turns each map entry into a row. A row is tagged with a settings entry only
 * when its package has one, and onClick uses that tag to launch the settings activity or to show a
 * toast.
 */
package jp.r246.twicca.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaIntent;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.plugin.AccountInfo;
import jp.r246.twicca.timelines.model.Tweet;

public class SettingsPlugin extends BaseActivity implements View.OnClickListener {

    private LayoutInflater inflater;
    private LinearLayout pluginContainer;
    private TextView notInstalledView;

    /**
     * Package name to settings-activity entry; filled in onCreate before showPlugins runs, because
     * showPlugins reads it while building rows.
     */
    private HashMap pluginsByPackage;

    /**
     * プラグインを表示する。
     *
     * @param plugins         プラグイン
     * @param pluginContainer プラグインを表示するViewGroup
     * @param notInstalledView プラグインがなかった時に表示するTextView
     */
    private void showPlugins(HashMap plugins, ViewGroup pluginContainer, View notInstalledView) {
        // An empty map hides the container and shows the not-installed text instead of leaving an
        // empty list.
        if (plugins.size() > 0) {
            for (Object key : plugins.keySet()) {
                // The label has a leading "twicca" (optionally followed by a space) and a trailing
                // " for twicca" stripped, so "twicca Foo" and "Foo for twicca" both show as "Foo".
                AccountInfo pluginIntent = (AccountInfo) plugins.get(key);
                // location serves as the package key, the same key pluginsByPackage was filled
                // with, so a null result means this plugin has no settings activity.
                AccountInfo settingsIntent = (AccountInfo) pluginsByPackage.get(pluginIntent.location);

                /* プラグインの表示 */
                View row = inflater.inflate(R.layout.activity_data_item, null);

                ((ImageView) row.findViewById(R.id.ImgPluginIcon)).setImageDrawable(pluginIntent.icon);
                ((TextView) row.findViewById(R.id.TextPluginName)).setText(pluginIntent.screenName.replaceAll("(^twicca ?| ?for twicca$)", ""));

                if (settingsIntent != null) {
                    row.setTag(settingsIntent);
                }
                // Untagged rows still get the listener so that tapping them can report that there
                // are no settings.
                row.setOnClickListener(this);
                pluginContainer.addView(row);
            }

            // Rows follow HashMap iteration order, which is unspecified, not the order in which
            // the queries ran.
            pluginContainer.setVisibility(View.VISIBLE);
            notInstalledView.setVisibility(View.GONE);
        } else {
            pluginContainer.setVisibility(View.GONE);
            notInstalledView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The tag is set only in showPlugins and only when a settings activity exists.
        Object tag = v.getTag();
        if (tag != null) {
            AccountInfo plugin = (AccountInfo) tag;

            Intent intent = TwiccaIntent.createPluginSettingsIntent();
            // location is the package and url the activity class name, so the settings intent
            // targets exactly the activity found by the query.
            intent.setComponent(new ComponentName(plugin.location, plugin.url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // The plugin may have been uninstalled after this screen was built, so a failed
                // launch shows a toast instead of crashing.
                Toast.makeText(this, R.string.TWICCA_PLUGIN_NOT_FOUND, Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, R.string.THERE_ARE_NO_SETTINGS_FOR_THIS_PLUGIN, Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceStatus) {
        super.onCreate(savedInstanceStatus);
        setContentView(R.layout.settings_plugin_list);

        this.pluginContainer = ((LinearLayout) findViewById(R.id.PluginContainer));
        this.notInstalledView = ((TextView) findViewById(R.id.PluginNotInstalled));

        /* LayoutInflater の取得 */
        this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /* 設定画面を持つプラグインをパッケージ名で記憶 */
        this.pluginsByPackage = new HashMap();

        // put replaces earlier values, so if a package has several settings activities, the last
        // one returned is the one kept.
        ArrayList plugins = TwiccaIntent.queryPluginActivities(this, TwiccaIntent.createPluginSettingsIntent());
        for (int i = 0; i < plugins.size(); i++) {
            AccountInfo intent = (AccountInfo) plugins.get(i);
            this.pluginsByPackage.put(intent.location, intent);
        }

        /* 本体パッケージ名を取得 */
        String mine = getPackageName();
        
        /* プラグインを列挙 */
        HashMap map = new HashMap();
        
        /* アップロードプラグイン */
        plugins = TwiccaIntent.queryPluginActivities(this, TwiccaIntent.createUploadIntent(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "image/jpeg", "", "", null, null, null));
        for (int i = 0; i < plugins.size(); i++) {
            AccountInfo intent = (AccountInfo) plugins.get(i);
            // The containsKey check keeps the first entry seen per package, so upload results take
            // priority over trend, settings, tweet and edit results for the row's icon and label.
            if (!intent.location.equals(mine) && !map.containsKey(intent.location))
                map.put(intent.location, intent);
        }

        /* トレンドプラグイン */
        plugins = TwiccaIntent.queryPluginActivities(this, TwiccaIntent.createPickTrendIntent());
        for (int i = 0; i < plugins.size(); i++) {
            AccountInfo intent = (AccountInfo) plugins.get(i);
            if (!intent.location.equals(mine) && !map.containsKey(intent.location))
                map.put(intent.location, intent);
        }

        /* 設定プラグイン */
        plugins = TwiccaIntent.queryPluginActivities(this, TwiccaIntent.createPluginSettingsIntent());
        for (int i = 0; i < plugins.size(); i++) {
            AccountInfo intent = (AccountInfo) plugins.get(i);
            if (!intent.location.equals(mine) && !map.containsKey(intent.location))
                map.put(intent.location, intent);
        }

        /* ツイート系プラグイン (note: ダミーツイートを生成して問い合わせ) */
        Tweet tweet = new Tweet();
        // Every field of the placeholder tweet is filled with an empty or zero value so that
        // building the show-tweet intent has data to read; the result is used only to find
        // matching activities.
        tweet.thumbnailUrl = "";
        tweet.retweetCount = 0;
        tweet.favoriteCount = 0;
        tweet.favorited = false;
        tweet.userId = 0;
        tweet.profileUrl = "";
        tweet.displayName = "";
        tweet.iconFileName = "";
        tweet.location = "";
        tweet.protectedAccount = false;
        tweet.screenName = "";
        tweet.replyCount = 0;
        tweet.description = "";
        tweet.verifiedAccount = false;

        plugins = TwiccaIntent.queryPluginActivities(this, TwiccaIntent.createShowTweetIntent(tweet));
        for (int i = 0; i < plugins.size(); i++) {
            AccountInfo intent = (AccountInfo) plugins.get(i);
            if (!intent.location.equals(mine) && !map.containsKey(intent.location))
                map.put(intent.location, intent);
        }

        /* 編集プラグイン (note: 空の情報で問い合わせ) */
        plugins = TwiccaIntent.queryPluginActivities(this, TwiccaIntent.createEditTweetIntent("", null, null, null, "", "", 0));
        for (int i = 0; i < plugins.size(); i++) {
            AccountInfo intent = (AccountInfo) plugins.get(i);
            if (!intent.location.equals(mine) && !map.containsKey(intent.location))
                map.put(intent.location, intent);
        }

        
        /* プラグインを表示 */
        showPlugins(map, pluginContainer, notInstalledView);
    }
}
