/*
 * Feeds a ListView with rows built from a process-wide FeedStore. The constructor creates the
 * shared store on first use, and every count, item and row lookup reads that store's list by
 * position. Any code that fills or clears store.items must call notifyDataSetChanged afterwards so
 * the list reads these methods again.
 */
package jp.r246.twicca.twitterstatus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.r246.twicca.R;

public final class FeedAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    FeedStore store;

    public final FeedItem getItemAt(int pos) {
        return store.getItem(pos);
    }

    @Override
    public int getCount() {
        return store.items.size();
    }

    @Override
    public Object getItem(int pos) {
        return getItemAt(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is the item's hashCode, and FeedItem does not override it, so the id is tied to
        // the object rather than to its content.
        return getItemAt(pos).hashCode();
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        FeedItem item = store.getItem(pos);

        // A recycled row is reused as it is, and all three text fields are set below on every
        // call, so no text from the row's previous item remains.
        if (view == null) {
            view = inflater.inflate(R.layout.twitter_status_item, null);
        }

        ((TextView) view.findViewById(R.id.TextTitle)).setText(item.title);
        ((TextView) view.findViewById(R.id.TextDescription)).setText(item.description);
        ((TextView) view.findViewById(R.id.TextPubDate)).setText(item.pubDate);

        return view;
    }

    public FeedAdapter(Context context) {
        // The store is created by the first adapter and then shared, so items loaded for an
        // earlier adapter are still there for the next one.
        if (FeedStore.instance == null)
            FeedStore.instance = new FeedStore();
        store = FeedStore.instance;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
