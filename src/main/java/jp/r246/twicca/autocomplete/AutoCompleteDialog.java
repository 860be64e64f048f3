package jp.r246.twicca.autocomplete;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.persist.CacheLoadTask;
import jp.r246.twicca.timelines.persist.LoadCallback;

/**
 * Activity shown as a dialog that picks a screen name for what is typed (EXTRA_TEXT, without the
 * @; may be absent). The names offered are those in the cached home and mentions timelines that
 * start with the typed text. A tap returns the name as EXTRA_TEXT, OK returns the typed text.
 */
public class AutoCompleteDialog extends BaseActivity implements LoadCallback, TextWatcher,
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener {
    private EditText input = null;
    private LinearLayout namesContainer = null;
    private AlertDialog mainDialog = null;
    private final TreeSet names = new TreeSet(String.CASE_INSENSITIVE_ORDER);
    private final ArrayList cacheFiles = new ArrayList();
    private CacheLoadTask loadTask = null;

    @Override
    public void afterTextChanged(final Editable s) {
        showNames();
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        finish();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String typed = typedName();
            if (typed.length() > 0) {
                returnName(typed);
                return;
            }
        }
        mainDialog.dismiss();
        finish();
    }

    @Override
    public void onClick(final View view) {
        returnName((String) view.getTag());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("@");
        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            input.setText(text);
            input.setSelection(text.length());
        }
        input.addTextChangedListener(this);
        root.addView(input, lp);

        ScrollView scrollView = new ScrollView(this);
        namesContainer = new LinearLayout(this);
        namesContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(namesContainer, lp);
        root.addView(scrollView, lp);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(root);
        builder.setPositiveButton(R.string.OK, this);
        builder.setNegativeButton(R.string.CANCEL, this);
        builder.setOnCancelListener(this);
        mainDialog = builder.create();

        // The cached timelines are named as TimelineActivity saves them: "<name>.<user id>".
        long uid = getAccountId();
        String suffix = uid > 0 ? "." + String.valueOf(uid) : "";
        cacheFiles.add(new File(getCacheRoot(), "home.cache" + suffix));
        cacheFiles.add(new File(getCacheRoot(), "mentions.cache" + suffix));
        loadNextCache();
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onLoaded(final boolean result, final ArrayList items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Tweet) {
                Tweet tweet = (Tweet) items.get(i);
                if (tweet.screenName != null) {
                    names.add(tweet.screenName);
                }
                if (tweet.retweetedStatus != null && tweet.retweetedStatus.screenName != null) {
                    names.add(tweet.retweetedStatus.screenName);
                }
            }
        }
        loadTask = null;
        loadNextCache();
    }

    @Override
    public void onStart() {
        super.onStart();
        mainDialog.show();
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    /**
     * Reads the next cache file that exists; when none is left, shows the names.
     */
    private void loadNextCache() {
        while (!cacheFiles.isEmpty()) {
            File file = (File) cacheFiles.remove(0);
            if (file.exists()) {
                loadTask = new CacheLoadTask(this, file);
                loadTask.execute(new String[0]);
                return;
            }
        }
        showNames();
    }

    /**
     * Lists the known names that start with the typed text, ignoring case.
     */
    private void showNames() {
        if (loadTask != null || !cacheFiles.isEmpty()) {
            return;
        }
        namesContainer.removeAllViews();
        String prefix = typedName().toLowerCase();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        for (Iterator it = names.iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (name.toLowerCase().startsWith(prefix)) {
                RadioButton rb = new RadioButton(this);
                rb.setBackgroundResource(R.drawable.bg_radio);
                rb.setText("@" + name);
                rb.setTag(name);
                rb.setLines(1);
                rb.setOnClickListener(this);
                namesContainer.addView(rb, lp);
            }
        }
    }

    /**
     * The typed text without a leading @ or fullwidth ＠ and surrounding spaces.
     */
    private String typedName() {
        String typed = input.getText().toString().trim();
        if (typed.startsWith("@") || typed.startsWith("＠")) {
            typed = typed.substring(1);
        }
        return typed;
    }

    private void returnName(final String screenName) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_TEXT, screenName);
        setResult(RESULT_OK, intent);
        mainDialog.dismiss();
        finish();
    }
}
