/*
 * Binds TwitterList entries from a ListItemStore to rows of R.layout.list_item. Row views are
 * reused when Android passes one in, and each bind sets every child's content and visibility again
 * so no state from an earlier list is left behind. The icon comes from BitmapCache, keyed by a
 * file under the app cache directory, and falls back to a default image. The insert, remove,
 * replace and add methods only forward to the store.
 */
package jp.r246.twicca.lists.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.timelines.image.BitmapCache;

public final class ListItemAdapter extends BaseAdapter {
    private Context activity;
    private LayoutInflater inflater;
    /**
     * Public and read directly by getCount through items.items, so the adapter and the store share
     * one backing list.
     */
    public ListItemStore items;
    private BitmapCache imageCache;

    public ListItemAdapter(Context activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.imageCache = BitmapCache.getInstance();
        this.items = new ListItemStore();
    }

    public final TwitterList getListItem(int position) {
        return this.items.get(position);
    }

    /**
     * None of these mutators calls notifyDataSetChanged, so a caller must do that afterwards or
     * the list view keeps drawing the old rows.
     */
    public final void insertItem(int position, TwitterList item) {
        this.items.insert(position, item);
    }

    public final void removeItemById(long id) {
        this.items.removeById(id);
    }

    public final void replaceItemById(long id, TwitterList item) {
        this.items.replaceById(id, item);
    }

    /**
     * <p>An item is appended to the end of the list.</p>
     */
    public final void addItem(TwitterList item) {
        this.items.add(item);
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public final int getCount() {
        // Counts the store's backing ArrayList directly, so an empty store gives 0 and no rows.
        return this.items.items.size();
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public final long getItemId(int position) {
        // The list's own id serves as the row id.
        return this.items.get(position).id;
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TwitterList item = items.get(position);

        // A new row is inflated with no parent, so layout parameters on the XML root are not
        // applied; otherwise the recycled view is filled in again.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item, null);
        } else {
            view = convertView;
        }

        // The long id is narrowed to int, so only its low 32 bits survive; for example, an id of
        // 4294967297 gives a view id of 1.
        view.setId((int) item.id);

        // Image
        ImageView icon = (ImageView) view.findViewWithTag("icon");
        Bitmap bitmap;

        File cacheDir = TwiccaApplication.getCacheDirectory();

        // The cache lookup is skipped when there is no cache directory. Any miss sets the default
        // icon, which clears a bitmap a recycled row may still show.
        if (cacheDir != null && (bitmap = imageCache.getBitmap(new File(cacheDir, item.iconFileName))) != null) {
            icon.setImageBitmap(bitmap);
        } else {
            icon.setImageResource(R.drawable.default_icon);
        }

        // Full name
        ((TextView) view.findViewWithTag("full_name")).setText(item.fullName);

        // Description
        TextView description = (TextView) view.findViewWithTag("description");
        // A null or empty description hides the view. The other branch sets VISIBLE explicitly
        // because a recycled row may have been hidden.
        if (item.description == null || "".equals(item.description)) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(item.description);
        }

        // Following
        ((TextView) view.findViewWithTag("following")).setText(String.valueOf(item.memberCount));

        // Followers or private icon
        LinearLayout followersLayout = (LinearLayout) view.findViewWithTag("followers_container");
        ImageView privateIcon = (ImageView) view.findViewWithTag("private");
        // Private lists show the private icon and hide the subscriber count; any other mode shows
        // the count and hides the icon.
        if (item.mode == TweetParser.modePrivate) {
            privateIcon.setVisibility(View.VISIBLE);
            followersLayout.setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewWithTag("followers")).setText(String.valueOf(item.subscriberCount));
            followersLayout.setVisibility(View.VISIBLE);
            privateIcon.setVisibility(View.GONE);
        }

        // The background comes from the current theme's statusBg attribute. Padding is zeroed
        // afterwards because setting a background resource can apply the drawable's own padding.
        view.setBackgroundResource(ThemeAttributes.getThemeResourceId(activity, R.attr.statusBg));
        view.setPadding(0, 0, 0, 0);

        return view;
    }
}
