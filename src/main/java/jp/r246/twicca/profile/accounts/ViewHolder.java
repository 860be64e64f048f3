package jp.r246.twicca.profile.accounts;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Caches child views of one account row to avoid repeated findViewById calls.
 */
final class ViewHolder {
    public TextView screenName;
    public LinearLayout container;
    public ImageView currentMark;
}
