/*
 * Holds the child views of one status_item_name row so that CompactNameAdapter looks them up once
 * and then reuses them from the row's tag.
 */
package jp.r246.twicca.timelines.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CompactNameViewHolder {
    public LinearLayout labelLayout;
    public TextView screenNameView;
    public TextView nameView;
    public ImageView iconView;
    public ImageView protectedView;
    public ImageView verifiedView;
}
