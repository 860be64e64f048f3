/*
 * Lists the installed plugins that answer the show-tweet intent and gives access to their settings
 * screens. onCreate records every plugin-settings activity in pluginsByPackage, keyed by package.
 * It then builds a placeholder Tweet to form the show-tweet query intent, keeps one matching
 * plugin per package apart from this app, and passes them to populatePluginList. That method makes
 * a tappable row per plugin and tags it with the package's settings entry when one exists. onClick
 * launches the tagged settings activity or reports that the plugin has none.
 */
package jp.r246.twicca.settings.plugins;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaIntent;
import jp.r246.twicca.base.activity.TwiccaAuthenticatedActivity;
import jp.r246.twicca.plugin.AccountInfo;
import jp.r246.twicca.timelines.model.Tweet;

/**
 * Settings plugins for show.
 */
public class SettingsPluginShow extends TwiccaAuthenticatedActivity
        implements View.OnClickListener {
    
    private LinearLayout pluginContainer;
    private TextView notInstalledView;
    private LayoutInflater inflater;
    /**
     * Maps package name to its settings AccountInfo, with the last entry per package winning. It
     * is read only in populatePluginList, which onCreate calls after filling it.
     */
    private HashMap pluginsByPackage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_plugin_list);

        pluginContainer = (LinearLayout) findViewById(R.id.PluginContainer);
        notInstalledView = (TextView) findViewById(R.id.PluginNotInstalled);
        inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // plugins that provide a settings screen, keyed by package
        pluginsByPackage = new HashMap();
        ArrayList installed_plugins = TwiccaIntent.queryPluginActivities(this,
                TwiccaIntent.createPluginSettingsIntent());
        for (Iterator ite = installed_plugins.iterator(); ite.hasNext();) {
            AccountInfo pi = (AccountInfo) ite.next();
            pluginsByPackage.put(pi.location, pi);
        }

        // plugins answering the show intent, excluding this app;
        // the empty values only serve to build the query intent
        Tweet dummy_criteria = new Tweet();
        // Strings are set to empty text rather than left null, and numbers and flags to zero or
        // false.
        dummy_criteria.displayName = "";
        dummy_criteria.retweetCount = 0;
        dummy_criteria.favoriteCount = 0;
        dummy_criteria.protectedAccount = false;
        dummy_criteria.tweetId = 0;
        dummy_criteria.screenName = "";
        dummy_criteria.screenNameLabel = "";
        dummy_criteria.createdAt = 0;
        dummy_criteria.thumbnailUrl = "";
        dummy_criteria.location = "";
        dummy_criteria.favorited = false;
        dummy_criteria.source = "";
        dummy_criteria.userId = 0;
        dummy_criteria.lang = "";
        dummy_criteria.retweeted = false;
        String my_package = this.getPackageName();
        HashMap plugins = new HashMap();
        ArrayList found_plugins = TwiccaIntent.queryPluginActivities(this,
                TwiccaIntent.createShowTweetIntent(dummy_criteria));
        for (Iterator ite = found_plugins.iterator(); ite.hasNext();) {
            AccountInfo pi = (AccountInfo) ite.next();
            // Excludes this app and keeps the first activity found for each package, so a package
            // gets one row.
            if (!pi.location.equals(my_package)
                    && !plugins.containsKey(pi.location)) {
                plugins.put(pi.location, pi);
            }
        }

        populatePluginList(plugins, pluginContainer, notInstalledView);
    }

    private void populatePluginList(HashMap plugins, ViewGroup container,
            View no_plugins) {
        // For an empty map, the container is hidden and the not-installed message shown instead.
        if (plugins.size() > 0) {
            // Iterates in unspecified HashMap order, so rows are not sorted by name or by query
            // result.
            for (Iterator ite = plugins.keySet().iterator(); ite.hasNext();) {
                String app = (String) ite.next();
                AccountInfo plugin = (AccountInfo) plugins.get(app);
                AccountInfo settings_plugin = (AccountInfo) pluginsByPackage
                        .get(plugin.location);

                // Inflating with no parent drops the row root's layout_ attributes.
                View item = inflater.inflate(R.layout.activity_data_item,
                        null);

                ImageView icon = (ImageView) item.findViewById(
                        R.id.ImgPluginIcon);
                icon.setImageDrawable(plugin.icon);

                TextView name = (TextView) item.findViewById(
                        R.id.TextPluginName);
                // Strips "twicca" or "twicca " at the start and "for twicca" or " for twicca" at
                // the end, case-sensitively; for example "twicca Viewer" shows as "Viewer" and
                // "Viewer for twicca" also as "Viewer".
                name.setText(plugin.name.replaceAll(
                        "(^twicca ?| ?for twicca$)", ""));

                // Only packages that also answered the settings query get a tag; the others fall
                // into the no-settings toast on tap.
                if (settings_plugin != null) {
                    item.setTag(settings_plugin);
                }
                item.setOnClickListener(this);
                container.addView(item);
            }
            container.setVisibility(View.VISIBLE);
            no_plugins.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.GONE);
            no_plugins.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        Object data = view.getTag();
        if (data != null) {
            AccountInfo plugin = (AccountInfo) data;
            Intent settings = TwiccaIntent.createPluginSettingsIntent();
            // An explicit component is built from location as the package and url as the class
            // name.
            settings.setComponent(new ComponentName(plugin.location, plugin.url));
            try {
                startActivity(settings);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.TWICCA_PLUGIN_NOT_FOUND,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.THERE_ARE_NO_SETTINGS_FOR_THIS_PLUGIN,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
