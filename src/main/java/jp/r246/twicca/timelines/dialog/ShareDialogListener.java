/*
 * Builds plain-text share intents for the first status in a StatusDialog. A click or long click on
 * the more button, or a long click on a bound view, opens a small chooser. The chooser's three
 * radio buttons call back into onClick(View). That method builds an ACTION_SEND intent whose body
 * is the full status, the text only, or the status link. The chooser is kept in the dialog's
 * shareDialog field so a new one replaces the old one. onClick always ends by dismissing it and
 * finishing the StatusDialog, even for an id it does not handle.
 */
package jp.r246.twicca.timelines.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import jp.r246.twicca.R;
import jp.r246.twicca.base.view.MoreButton;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.timelines.model.Tweet;

/**
 * ステータス表示ダイアログのイベントリスナ(共有)
 * 
 */
final class ShareDialogListener implements View.OnClickListener, View.OnLongClickListener, MoreButton.OnClickMoreListener, MoreButton.OnLongClickMoreListener {
    /** ステータス表示ダイアログ */
    final StatusDialog dialog;
    /** Context */
    private Context context;

    /**
     * コンストラクタ
     * 
     * @param dialog
     *     ステータス表示ダイアログ
     * @param context
     *     Context
     */
    public ShareDialogListener(StatusDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    /**
     * 共有のダイアログを表示
     */
    private void showShareDialog() {
        // Dismiss and drop any chooser still open, so repeated clicks never stack two dialogs and
        // the field always names the one on screen.
        if (this.dialog.shareDialog != null) {
            this.dialog.shareDialog.dismiss();
            this.dialog.shareDialog = null;
        }

        LayoutInflater inflater = (LayoutInflater) this.dialog.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // Inflated with a null parent; the builder's setView attaches the root as the dialog
        // content.
        LinearLayout dialog_root = (LinearLayout) inflater.inflate(R.layout.dialog_share_longtouch, null);

        RadioButton button_share = (RadioButton) dialog_root.findViewById(R.id.DialogShare);
        RadioButton button_share_text = (RadioButton) dialog_root.findViewById(R.id.DialogShareText);
        RadioButton button_share_url = (RadioButton) dialog_root.findViewById(R.id.DialogShareUrl);

        // All three options report to onClick(View) of this same listener, which dispatches on the
        // view id.
        button_share.setOnClickListener(this);
        button_share_text.setOnClickListener(this);
        button_share_url.setOnClickListener(this);

        builder.setView(dialog_root);
        // Kept on the StatusDialog so onClick and the next showShareDialog call can dismiss it.
        this.dialog.shareDialog = builder.create();
        this.dialog.shareDialog.show();
    }

    /* (非 Javadoc)
     * @see jp.r246.twicca.base.view.MoreButton.OnClickMoreListener#onMoreClick()
     */
    @Override
    public final void onMoreClick() {
        this.showShareDialog();
    }

    /* (非 Javadoc)
     * @see jp.r246.twicca.base.view.MoreButton.OnLongClickMoreListener#onMoreLongClick()
     */
    @Override
    public final boolean onMoreLongClick() {
        this.showShareDialog();
        // Returns false, so the long click is reported as not consumed.
        return false;
    }


    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        int id = v.getId();
        // Only the first entry of the dialog's statuses list is shared, cast to Tweet.
        Tweet status = (Tweet) this.dialog.statuses.get(0);
        // The direct share id and the chooser's full option take the same path: names, text, date,
        // source and link.
        if (id == R.id.StatusDialogShare || id == R.id.DialogShare) {
            StringBuffer text = new StringBuffer();
            StringBuffer subject = new StringBuffer();

            // For a retweet the original status is shared, so names, text, date and link all
            // belong to the retweeted author.
            if(status.retweetedStatus!=null) {
                status = status.retweetedStatus;
            }
            // A protected status never exposes its text: the else branch puts only the author's
            // names in the subject and sends just the status link.
            if(!status.protectedAccount) {
                text.append(status.screenName);
                // The display name is added in parentheses only when non-null and non-empty, e.g.
                // screen name abc with display name Abc gives the first line abc (Abc).
                if (status.displayName != null && !"".equals(status.displayName)) {
                    text.append(" (");
                    text.append(status.displayName);
                    text.append(")");
                }
                text.append("\n");
                text.append("\n");
                text.append(TweetParser.formatPlainText(status).toString());
                subject.append("Twitter / ");
                subject.append(status.displayName);
                subject.append(": ");
                
                // The subject preview is capped at 26 characters plus an ellipsis: a 40-character
                // text gives its first 26 characters followed by ..., while a text of 26 or fewer
                // is appended whole.
                if (status.spannedText != null) {
                    if(status.spannedText.length() > 26) {
                        subject.append(status.spannedText.toString().substring(0, 26));
                        subject.append("...");
                    }
                    else {
                        subject.append(status.spannedText);
                    }
                }
                text.append("\n");
                text.append("\n");
                // The date is formatted by TweetParser with the dialog's resources. When a source
                // label exists, it replaces the %%source%% placeholder in the localized VIA_SOURCE
                // string.
                text.append(TweetParser.formatDate(this.dialog.getResources(), status.createdAt));
                if (status.sourceLabel != null) {
                    text.append(" " + this.dialog.getString(R.string.VIA_SOURCE).replace("%%source%%", status.sourceLabel));
                }
                text.append("\n");
                // The link is built from the screen name and the numeric status id in the Twitter
                // status path form.
                text.append("https://twitter.com/")
                .append(status.screenName)
                .append("/status/")
                .append(String.valueOf(status.tweetId));
            }
            else {
                subject.append(status.displayName);
                subject.append(" (");
                subject.append(status.screenName);
                subject.append(") on Twitter");
                
                text.append("https://twitter.com/")
                .append(status.screenName)
                .append("/status/")
                .append(String.valueOf(status.tweetId));             

            }
            // Sent as text/plain ACTION_SEND carrying both a text and a subject extra.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, text.toString());
            share.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
            share.addCategory(Intent.CATEGORY_DEFAULT);
            share.setType("text/plain");
            this.dialog.startActivity(share);
        }
        else if (id == R.id.DialogShareText) {
            // Text-only option: the body is just the formatted status text, with no names, date or
            // link.
            StringBuffer text = new StringBuffer();
            StringBuffer subject = new StringBuffer();

            if(status.retweetedStatus!=null) {
                status = status.retweetedStatus;
            }
            if(!status.protectedAccount) {
                text.append(TweetParser.formatPlainText(status).toString());
                subject.append("Twitter / ");
                subject.append(status.displayName);
                subject.append(": ");
                
                if(status.spannedText.length() > 26) {
                    subject.append(status.spannedText.toString().substring(0, 26));
                    subject.append("...");
                }
                else {
                    subject.append(status.spannedText);
                }
            }
            else {
                // For a protected status the body stays empty and only the subject names the
                // author.
                subject.append(status.displayName);
                subject.append(" (");
                subject.append(status.screenName);
                subject.append(") on Twitter");             
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, text.toString());
            share.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
            share.addCategory(Intent.CATEGORY_DEFAULT);
            share.setType("text/plain");
            this.dialog.startActivity(share);
        }
        else if (id == R.id.DialogShareUrl) {
            // Link-only option: the body is the status link in both cases; public and protected
            // statuses differ only in the subject.
            StringBuffer text = new StringBuffer();
            StringBuffer subject = new StringBuffer();
            
            if(status.retweetedStatus!=null) {
                status = status.retweetedStatus;
            }
            if(!status.protectedAccount) {
                subject.append("Twitter / ");
                subject.append(status.displayName);
                subject.append(": ");
                
                if(status.spannedText.length() > 26) {
                    subject.append(status.spannedText.toString().substring(0, 26));
                    subject.append("...");
                }
                else {
                    subject.append(status.spannedText);
                }
                
                text.append("https://twitter.com/")
                    .append(status.screenName)
                    .append("/status/")
                    .append(String.valueOf(status.tweetId));
            }
            else {
                subject.append(status.displayName);
                subject.append(" (");
                subject.append(status.screenName);
                subject.append(") on Twitter");
                
                text.append("https://twitter.com/")
                .append(status.screenName)
                .append("/status/")
                .append(String.valueOf(status.tweetId));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, text.toString());
            share.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
            share.addCategory(Intent.CATEGORY_DEFAULT);
            share.setType("text/plain");
            this.dialog.startActivity(share);
        }

        // Runs after every branch, including an unmatched id, so the chooser is closed and the
        // StatusDialog finished whichever option was picked.
        if (this.dialog.shareDialog != null) {
            this.dialog.shareDialog.dismiss();
        }

        this.dialog.finish();
    }

    /* (非 Javadoc)
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    @Override
    public final boolean onLongClick(View v) {
        // A long click opens the chooser instead of sharing directly; false leaves the event
        // unconsumed.
        this.showShareDialog();
        return false;
    }
}
