/*
 * Shows a dialog-styled screen with ten rows, one "none" row and nine colors, that tags the
 * authors of a batch of tweets with a color label. onCreate binds the rows and registers this
 * activity as their click handler. onStart reads the tweet list from the launching intent and
 * fills the nine captions from stored group names. A click writes or removes a
 * "user_color.<userId>" preference for each tweet's author, commits once, and returns the same
 * list plus the chosen group id as the result. getLabelColor maps those stored ids 1–9 back to a
 * color.
 */
package jp.r246.twicca.colorlabel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.timelines.model.Tweet;

public class ColorLabelDialog extends BaseActivity implements View.OnClickListener {

    /**
     * Raw list of Tweet objects read from the launching intent in onStart; onClick casts each
     * element to Tweet and hands the list back unchanged in the result intent.
     */
    private ArrayList statuses;

    /**
     * Click targets for the ten choices; the "none" row has no matching caption field because only
     * the nine colors take user-defined names.
     */
    private LinearLayout noneContainer;
    private LinearLayout blueContainer;
    private LinearLayout greenContainer;
    private LinearLayout skyBlueContainer;
    private LinearLayout purpleContainer;
    private LinearLayout redContainer;
    private LinearLayout yellowContainer;
    private LinearLayout pinkContainer;
    private LinearLayout orangeContainer;
    private LinearLayout lightGreenContainer;

    /**
     * Captions for the nine color rows, filled in onStart from the "group.N.name" preferences.
     */
    private TextView blueText;
    private TextView greenText;
    private TextView skyBlueText;
    private TextView purpleText;
    private TextView redText;
    private TextView yellowText;
    private TextView pinkText;
    private TextView orangeText;
    private TextView lightGreenText;

    /**
     * Maps a group id to a color: 1–9 each pick a fixed color resource, and any other value,
     * including the 0 that onClick returns for "none", falls to the theme's colorLabelNone
     * attribute. For example 5 gives LABEL_RED, while 0 or 10 give the theme color. The numbering
     * must stay in step with the ids onClick stores.
     */
    public static int getLabelColor(Context context, int group_id) {

        int labelColor;

        switch (group_id) {
            case 1:
                labelColor = context.getResources().getColor(R.color.LABEL_BLUE);
                break;
            case 2:
                labelColor = context.getResources().getColor(R.color.LABEL_GREEN);
                break;
            case 3:
                labelColor = context.getResources().getColor(R.color.LABEL_SKYBLUE);
                break;
            case 4:
                labelColor = context.getResources().getColor(R.color.LABEL_PURPLE);
                break;
            case 5:
                labelColor = context.getResources().getColor(R.color.LABEL_RED);
                break;
            case 6:
                labelColor = context.getResources().getColor(R.color.LABEL_YELLOW);
                break;
            case 7:
                labelColor = context.getResources().getColor(R.color.LABEL_PINK);
                break;
            case 8:
                labelColor = context.getResources().getColor(R.color.LABEL_ORANGE);
                break;
            case 9:
                labelColor = context.getResources().getColor(R.color.LABEL_LIGHT_GREEN);
                break;
            default:
                labelColor = ThemeAttributes.getThemeColor(context, R.attr.colorLabelNone);
                break;
        }

        return labelColor;
    }

    @Override
    public void onClick(View view) {
        int clickedId = view.getId();
        int statusLength = statuses.size();
        // Starts at 0, so an empty status list, or a view id that matches no case, returns group
        // id 0 with no preference changed.
        int group_id = 0;

        for (short i = 0; i < statusLength; i++) {
            Tweet status = (Tweet) statuses.get(i);
            switch (clickedId) {
                // "None" removes the key instead of storing 0, so later reads of this user fall
                // back to whatever default they pass.
                case R.id.ColorNoneContainer:
                    prefsEditor.remove("user_color." + status.userId);
                    group_id = 0;
                    break;
                case R.id.ColorBlueContainer:
                    prefsEditor.putInt("user_color." + status.userId, 1);
                    group_id = 1;
                    break;
                case R.id.ColorGreenContainer:
                    prefsEditor.putInt("user_color." + status.userId, 2);
                    group_id = 2;
                    break;
                // Cases are not in numeric order: purple is 4 and sky blue is 3, which matches
                // getLabelColor.
                case R.id.ColorPurpleContainer:
                    prefsEditor.putInt("user_color." + status.userId, 4);
                    group_id = 4;
                    break;
                case R.id.ColorSkyContainer:
                    prefsEditor.putInt("user_color." + status.userId, 3);
                    group_id = 3;
                    break;
                case R.id.ColorRedContainer:
                    prefsEditor.putInt("user_color." + status.userId, 5);
                    group_id = 5;
                    break;
                case R.id.ColorYellowContainer:
                    prefsEditor.putInt("user_color." + status.userId, 6);
                    group_id = 6;
                    break;
                case R.id.ColorPinkContainer:
                    prefsEditor.putInt("user_color." + status.userId, 7);
                    group_id = 7;
                    break;
                case R.id.ColorOrangeContainer:
                    prefsEditor.putInt("user_color." + status.userId, 8);
                    group_id = 8;
                    break;
                case R.id.ColorLightGreenContainer:
                    prefsEditor.putInt("user_color." + status.userId, 9);
                    group_id = 9;
                    break;
                default:
                    break;
            }
        }
        // The puts and removes above stay pending in the editor until this single commit, which
        // writes every author's change together.
        prefsEditor.commit();

        // The result carries the list and the group id so the caller can apply the new label to
        // the same tweets.
        Intent intent = new Intent();
        intent.putExtra("jp.r246.twicca.STATUSES", statuses);
        intent.putExtra("jp.r246.twicca.GROUP_ID", group_id);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order cannot be
        // swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_color_label);

        noneContainer = (LinearLayout) findViewById(R.id.ColorNoneContainer);
        blueContainer = (LinearLayout) findViewById(R.id.ColorBlueContainer);
        greenContainer = (LinearLayout) findViewById(R.id.ColorGreenContainer);
        skyBlueContainer = (LinearLayout) findViewById(R.id.ColorSkyContainer);
        purpleContainer = (LinearLayout) findViewById(R.id.ColorPurpleContainer);
        redContainer = (LinearLayout) findViewById(R.id.ColorRedContainer);
        yellowContainer = (LinearLayout) findViewById(R.id.ColorYellowContainer);
        pinkContainer = (LinearLayout) findViewById(R.id.ColorPinkContainer);
        orangeContainer = (LinearLayout) findViewById(R.id.ColorOrangeContainer);
        lightGreenContainer = (LinearLayout) findViewById(R.id.ColorLightGreenContainer);

        blueText = (TextView) findViewById(R.id.TextBlue);
        greenText = (TextView) findViewById(R.id.TextGreen);
        skyBlueText = (TextView) findViewById(R.id.TextSkyBlue);
        purpleText = (TextView) findViewById(R.id.TextPurple);
        redText = (TextView) findViewById(R.id.TextRed);
        yellowText = (TextView) findViewById(R.id.TextYellow);
        pinkText = (TextView) findViewById(R.id.TextPink);
        orangeText = (TextView) findViewById(R.id.TextOrange);
        lightGreenText = (TextView) findViewById(R.id.TextLightGreen);

        noneContainer.setOnClickListener(this);
        blueContainer.setOnClickListener(this);
        greenContainer.setOnClickListener(this);
        skyBlueContainer.setOnClickListener(this);
        purpleContainer.setOnClickListener(this);
        redContainer.setOnClickListener(this);
        yellowContainer.setOnClickListener(this);
        pinkContainer.setOnClickListener(this);
        orangeContainer.setOnClickListener(this);
        lightGreenContainer.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each onStart; clicks arrive only after onStart has run, so onClick always
        // sees this list.
        statuses = (ArrayList) getIntent().getSerializableExtra("jp.r246.twicca.STATUSES");

        String name;

        // Key "group.N.name" uses the same N as the stored label id. The default covers a missing
        // key, and the next line also replaces a saved empty string, so a cleared name shows the
        // built-in color name.
        name = prefs.getString("group.1.name", getString(R.string.BLUE));
        name = "".equals(name) ? getString(R.string.BLUE) : name;
        blueText.setText(name);

        name = prefs.getString("group.2.name", getString(R.string.GREEN));
        name = "".equals(name) ? getString(R.string.GREEN) : name;
        greenText.setText(name);

        name = prefs.getString("group.3.name", getString(R.string.SKY_BLUE));
        name = "".equals(name) ? getString(R.string.SKY_BLUE) : name;
        skyBlueText.setText(name);

        name = prefs.getString("group.4.name", getString(R.string.PURPLE));
        name = "".equals(name) ? getString(R.string.PURPLE) : name;
        purpleText.setText(name);

        name = prefs.getString("group.5.name", getString(R.string.RED));
        name = "".equals(name) ? getString(R.string.RED) : name;
        redText.setText(name);

        name = prefs.getString("group.6.name", getString(R.string.YELLOW));
        name = "".equals(name) ? getString(R.string.YELLOW) : name;
        yellowText.setText(name);

        name = prefs.getString("group.7.name", getString(R.string.PINK));
        name = "".equals(name) ? getString(R.string.PINK) : name;
        pinkText.setText(name);

        name = prefs.getString("group.8.name", getString(R.string.ORANGE));
        name = "".equals(name) ? getString(R.string.ORANGE) : name;
        orangeText.setText(name);

        name = prefs.getString("group.9.name", getString(R.string.LIGHT_GREEN));
        name = "".equals(name) ? getString(R.string.LIGHT_GREEN) : name;
        lightGreenText.setText(name);
    }

}
