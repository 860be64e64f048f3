/*
 * Adapts the AccountStore's entries to a list of rows showing each screen name. A mark is shown
 * beside the account whose id equals selectedId. Rows are recycled with a ViewHolder kept in each
 * view's tag, so views are looked up once per inflation. Theme colour and background are reapplied
 * on every bind.
 */
package jp.r246.twicca.profile.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;

public final class AccountListAdapter extends BaseAdapter {
    private Context context;
    protected LayoutInflater inflater;
    public AccountStore store;
    /**
     * Compared against Account.id in getView. It is 0 until a caller sets it, and the caller must
     * call notifyDataSetChanged for the mark to move.
     */
    public long selectedId;

    public AccountListAdapter(Context appContext) {
        this.context = appContext;
        this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.store = AccountStore.getInstance(appContext);
    }

    // ゲッター
    @Override
    public final int getCount() {
        return this.store.count();
    }

    @Override
    public final Object getItem(int position) {
        return this.store.getAt(position);
    }

    @Override
    public final long getItemId(int position) {
        return this.store.getAt(position).id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // 最初だけViewをinflate
        if (convertView == null) {
            // The three child views are found once here and cached in a ViewHolder stored as the
            // view's tag.
            view = this.inflater.inflate(R.layout.account_item, null);
            holder = new ViewHolder();
            holder.screenName = (TextView) view.findViewById(R.id.TextScreenName);
            holder.container = (LinearLayout) view.findViewById(R.id.ViewContainer);
            holder.currentMark = (ImageView) view.findViewById(R.id.ImageCurrent);
            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled view carries the holder set when it was first inflated.
            holder = (ViewHolder) view.getTag();
        }

        // 取得してきたアカウント情報を描画していく
        Account account = this.store.getAt(position);
        holder.screenName.setText(account.screenName);

        // テーマ対応
        holder.screenName.setTextColor(ThemeAttributes.getThemeColor(this.context, R.attr.colorTextPrimary));
        // Theme values are set on every bind because a recycled row may have been styled earlier.
        holder.container.setBackgroundDrawable(ThemeAttributes.getThemeDrawable(this.context, R.attr.statusBg));

        if (account.id == this.selectedId) {
            holder.currentMark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the mark's space, so screen names stay aligned whether or not a row
            // is selected.
            holder.currentMark.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
