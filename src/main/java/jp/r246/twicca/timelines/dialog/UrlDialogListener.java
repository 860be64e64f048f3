/*
 * Handles the actions for one link in a StatusDialog: preview it in the app, open it externally,
 * share its text, or expand a short link. A click or long click on the more button, or a long
 * click on a bound view, opens an action dialog. That dialog is kept in the dialog's pendingDialog
 * field, and its radio buttons call back into onClick(View). Expanding starts a ShortUrlResolver
 * held in the dialog's loadTask. The result comes back through onResolved or onResolveFailed,
 * which update the MoreButton and clear loadTask. toUri prefers expandedUrl whenever it is set,
 * even one passed to the constructor. Sharing switches to it only after a successful expansion.
 */
package jp.r246.twicca.timelines.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.util.List;

import jp.r246.twicca.R;
import jp.r246.twicca.base.view.MoreButton;
import jp.r246.twicca.loader.ResolveListener;
import jp.r246.twicca.loader.ShortUrlResolver;
import jp.r246.twicca.net.ComponentUtils;
import jp.r246.twicca.net.HostEncoder;
import jp.r246.twicca.preview.image.PicTwitterPreviewer;
import jp.r246.twicca.preview.image.VinePreviewer;
import jp.r246.twicca.preview.image.fetcher.PicTwitterPattern;

/**
 * ステータス表示ダイアログのイベントリスナ(URL指定時)
 * 
 */
final class UrlDialogListener implements View.OnClickListener, View.OnLongClickListener, MoreButton.OnClickMoreListener, MoreButton.OnLongClickMoreListener, ResolveListener {
    /** ステータス表示ダイアログ */
    final StatusDialog dialog;
    /** URLが展開済みかどうか */
    private boolean expanded = false;
    /** Context */
    private Context context;
    /** URL */
    private String url;
    /** 展開後のURL */
    private String expandedUrl;
    /** MoreButton */
    private MoreButton moreButton;

    /**
     * コンストラクタ
     * 
     * @param dialog
     *     ステータス表示ダイアログ
     * @param context
     *     Context
     * @param url
     *     URL
     * @param expandedUrl
     *     展開後のURL
     * @param moreButton
     *     MoreButton
     */
    public UrlDialogListener(StatusDialog dialog, Context context, String url, String expandedUrl, MoreButton moreButton) {
        this.dialog = dialog;
        this.context = context;
        // url is the link as written. expandedUrl may already be non-null here, and then toUri
        // opens it from the start, but expanded stays false until onResolved.
        this.url = url;
        this.expandedUrl = expandedUrl;
        this.moreButton = moreButton;
    }

    /**
     * URIに変換する
     * 
     * @return
     *     URIに変換したURL
     */
    private Uri toUri() {
        // The expanded link wins whenever it is known, e.g. a short link with a resolved long form
        // opens the long form.
        String openUrl = this.expandedUrl == null ? this.url : this.expandedUrl;
        Uri uri;

        // Above SDK level 4 the string is parsed as is. On older levels the host is first
        // converted to ASCII by HostEncoder, and a MalformedURLException leaves the result null.
        if (Build.VERSION.SDK_INT > 4) {
            uri = Uri.parse(openUrl);
        }
        else {
            uri = null;
            try {
                uri = Uri.parse(HostEncoder.toAsciiHost(openUrl));
            }
            catch (MalformedURLException e) {
            }
        }

        return uri;
    }

    /**
     * URL操作用のダイアログを表示
     */
    private void showUrlDialog() {
        // Replace any action dialog still open, so only one is tracked in pendingDialog.
        if (this.dialog.pendingDialog != null) {
            this.dialog.pendingDialog.dismiss();
            this.dialog.pendingDialog = null;
        }

        LayoutInflater inflater = (LayoutInflater) this.dialog.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        LinearLayout dialog_root = (LinearLayout) inflater.inflate(R.layout.dialog_url_action, null);

        RadioButton button_url_view = (RadioButton) dialog_root.findViewById(R.id.DialogUrlActionPreview);
        button_url_view.setOnClickListener(this);
        // The preview option shows only when an activity inside this app accepts the link, and it
        // then gets the same host-based icon as the more button. Otherwise it is hidden.
        if (this.hasViewer()) {
            button_url_view.setButtonDrawable(this.getButtonIcon());
        }
        else {
            button_url_view.setVisibility(View.GONE);
        }

        RadioButton button_url_open = (RadioButton) dialog_root.findViewById(R.id.DialogUrlActionOpen);
        button_url_open.setOnClickListener(this);

        RadioButton button_url_share = (RadioButton) dialog_root.findViewById(R.id.DialogUrlActionShareThisUrl);
        button_url_share.setOnClickListener(this);

        RadioButton button_url_expand = (RadioButton) dialog_root.findViewById(R.id.DialogUrlActionExpandThisUrl);
        button_url_expand.setOnClickListener(this);

        builder.setView(dialog_root);
        // Stored so onClick can dismiss it before acting on the chosen option.
        this.dialog.pendingDialog = builder.create();
        this.dialog.pendingDialog.show();
    }

    /**
     * URLに対応するアクティビティーが存在するかどうか
     * 
     * @return
     *     アクティビティーが存在する場合 true<br>
     *     アクティビティーが存在しない場合 false
     */
    private boolean hasViewer() {
        // The intent is limited to this app's own package, so the query asks only whether the app
        // itself has a viewer for the link. MATCH_DEFAULT_ONLY counts only activities that accept
        // the default category.
        Intent intent = new Intent(Intent.ACTION_VIEW, this.toUri());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(this.dialog.getApplicationInfo().packageName);

        List<ResolveInfo> list = this.context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /* (非 Javadoc)
     * @see jp.r246.twicca.base.view.MoreButton.OnClickMoreListener#onMoreClick()
     */
    @Override
    public final void onMoreClick() {
        this.showUrlDialog();
    }

    /* (非 Javadoc)
     * @see jp.r246.twicca.base.view.MoreButton.OnLongClickMoreListener#onMoreLongClick()
     */
    @Override
    public final boolean onMoreLongClick() {
        this.showUrlDialog();
        // Returns true, so the long click is reported as consumed.
        return true;
    }

    /**
     * アイコンを取得
     * 
     * @return
     *     アイコンのリソースID
     */
    public final int getButtonIcon() {
        // The generic link icon is the fallback when no in-app viewer exists or no rule below
        // matches.
        int icon_id = R.drawable.button_url;

        if (this.hasViewer()) {
            Uri uri = this.toUri();
            String host = uri.getHost();
            String path = uri.getPath();

            // Rules are tested in order and the first match wins. Most compare the host suffix, so
            // a subdomain of a listed host matches too.
            if (host.endsWith("twitpic.com")) {
                icon_id = R.drawable.button_twitpic;
            }
            else if (host.startsWith("yfrog.") || host.endsWith("www.yfrog.")) {
                icon_id = R.drawable.button_yfrog;
            }
            else if (host.endsWith("twitgoo.com")) {
                icon_id = R.drawable.button_twitgoo;
            }
            else if (host.endsWith("img.ly")) {
                icon_id = R.drawable.button_imgly;
            }
            else if (host.endsWith("movapic.com")) {
                icon_id = R.drawable.button_movapic;
            }
            else if (host.endsWith("f.hatena.ne.jp")) {
                icon_id = R.drawable.button_hatenafotolife;
            }
            else if (host.endsWith("mobypicture.com") || host.endsWith("moby.to")) {
                icon_id = R.drawable.button_mobypicture;
            }
            else if (host.endsWith("ow.ly")) {
                icon_id = R.drawable.button_owly;
            }
            else if (host.endsWith("instagr.am") || host.endsWith("instagram.com")) {
                icon_id = R.drawable.button_instagram;
            }
            else if (host.endsWith("p.twipple.jp")) {
                icon_id = R.drawable.button_twipple;
            }
            else if (host.endsWith("flic.kr") || host.endsWith("flickr.com")) {
                icon_id = R.drawable.button_flickr;
            }
            else if (host.endsWith("photozou.jp")) {
                icon_id = R.drawable.button_photozou;
            }
            else if (host.endsWith("tl.gd") || host.endsWith("twitlonger.com")) {
                icon_id = R.drawable.button_twitlonger;
            }
            else if (host.endsWith("molo.me")) {
                icon_id = R.drawable.button_molome;
            }
            else if (host.endsWith("fxc.am")) {
                icon_id = R.drawable.button_fxcamera;
            }
            else if (host.endsWith("jigokuno.com")) {
                icon_id = R.drawable.button_misawa;
            }
            else if (host.endsWith("vine.co") && path.startsWith("/v/") && ComponentUtils.isComponentEnabled(this.dialog, VinePreviewer.class, false)) {
                icon_id = R.drawable.button_vine;
            }

            else if ((uri.getPath().toLowerCase().endsWith(".jpg")) || (uri.getPath().toLowerCase().endsWith(".png")) || (uri.getPath().toLowerCase().endsWith(".gif"))) {
                icon_id = R.drawable.button_photo;
            }
            else if (path.endsWith(".3gp") || path.endsWith(".mp4")) {
                icon_id = R.drawable.button_video;
            }
        }

        return icon_id;
    }

    /* (非 Javadoc)
     * @see jp.r246.twicca.loader.ResolveListener#onResolved(java.lang.String)
     */
    @Override
    public final void onResolved(String result) {
        // The expanded link becomes the one opened, shared and shown on the button. Setting
        // expanded makes later expand clicks reuse it without a new request.
        this.expandedUrl = result;
        this.expanded = true;

        this.moreButton.setText(result);
        // Stops the blinking started in onClick and swaps the icon, which may change now that the
        // real host is known.
        this.moreButton.clearAnimation();
        this.moreButton.setMainImageResource(this.getButtonIcon());
        this.moreButton.requestLayout();

        // Clearing loadTask lets onClick start another resolver later.
        this.dialog.loadTask = null;
    }

    /* (非 Javadoc)
     * @see jp.r246.twicca.loader.ResolveListener#onResolveFailed()
     */
    @Override
    public final void onResolveFailed() {
        // On failure the button keeps the original link and icon and only the blinking stops.
        // expanded stays false, so choosing expand again retries.
        Toast.makeText(this.context, dialog.getString(R.string.FAILED_TO_EXPAND_URL), Toast.LENGTH_SHORT).show();

        this.moreButton.clearAnimation();
        this.dialog.loadTask = null;
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        Intent intent;
        int id = v.getId();

        // The action dialog is closed first, whatever option was picked; the field stays set until
        // the next showUrlDialog replaces it.
        if (this.dialog.pendingDialog != null) {
            this.dialog.pendingDialog.dismiss();
        }

        if (id == R.id.DialogUrlActionExpandThisUrl) {
            // Already expanded: just show the stored result again, with no new request.
            if (this.expanded) {
                this.moreButton.setText(expandedUrl);
                this.moreButton.clearAnimation();
                this.moreButton.setMainImageResource(getButtonIcon());
                this.moreButton.requestLayout();
            }
            else if (this.dialog.loadTask == null && !this.expanded) {
                this.moreButton.startAnimation(this.dialog.blinkAnimation);
                this.dialog.loadTask = new ShortUrlResolver(this, url);
                this.dialog.loadTask.execute();
            }
        }
        else if (id == R.id.DialogUrlActionShareThisUrl) {
            intent = new Intent(Intent.ACTION_SEND);
            // Shares the expanded link only after a successful expansion; otherwise it shares the
            // original text.
            if (this.expanded) {
                intent.putExtra(Intent.EXTRA_TEXT, this.expandedUrl);
            }
            else {
                intent.putExtra(Intent.EXTRA_TEXT, this.url);
            }

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("text/plain");
            this.dialog.startActivity(intent);
            this.dialog.finish();
        }
        else if (id == R.id.DialogUrlActionPreview) {
            // Preview first tries this app's own viewer for the preferred link. If none exists, it
            // sends a plain VIEW of the original link to any app, with the preferred Uri in the
            // expanded_url extra.
            try {
                intent = new Intent(Intent.ACTION_VIEW, this.toUri());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setPackage(this.dialog.getApplicationInfo().packageName);
                this.dialog.startActivity(intent);
                this.dialog.finish();
            }
            catch (ActivityNotFoundException e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("expanded_url", this.toUri());
                this.dialog.startActivity(intent);
                this.dialog.finish();
            }
        }
        else if (id == R.id.DialogUrlActionOpen) {
            // Open always uses the original link and goes through startExternalActivity, not
            // startActivity.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            this.dialog.startExternalActivity(intent);
            this.dialog.finish();
        }
        else {
            // Any other view id: a link matching PicTwitterPattern's twitterPattern opens in
            // PicTwitterPreviewer as text/html. Other links follow the same in-app-then-fallback
            // path as the preview option.
            String check = this.toUri().toString();
            if (PicTwitterPattern.twitterPattern.matcher(check).find()) {
                intent = new Intent(this.dialog, PicTwitterPreviewer.class);
                intent.setDataAndType(this.toUri(), "text/html");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setPackage(this.dialog.getApplicationInfo().packageName);

                this.dialog.startActivity(intent);
                this.dialog.finish();
            }
            else {
                try {
                    intent = new Intent(Intent.ACTION_VIEW, this.toUri());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setPackage(this.dialog.getApplicationInfo().packageName);
                    this.dialog.startActivity(intent);
                    this.dialog.finish();
                }
                catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("expanded_url", this.toUri());
                    this.dialog.startActivity(intent);
                    this.dialog.finish();
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    @Override
    public final boolean onLongClick(View v) {
        // A long click opens the action dialog and returns true, consuming the event.
        this.showUrlDialog();
        return true;
    }
}
