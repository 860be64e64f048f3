/*
 * Handles the hashtag actions of a status dialog. A tap, a long tap or a more-button press on the
 * hashtag opens a chooser. A pick then does one of four things: it records the tag among recent
 * hashtags, opens the post screen with the tag as a suffix, asks before adding the tag as a word
 * filter, or searches the tag on the web. The chooser and the confirmation live in the owning
 * StatusDialog's undoDialog and blockDialog fields, so a new chooser can replace an old one and
 * the confirmation callback can recognise its own dialog. Every choice but the filter prompt ends
 * by finishing the StatusDialog.
 */
package jp.r246.twicca.timelines.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.view.MoreButton.OnClickMoreListener;
import jp.r246.twicca.base.view.MoreButton.OnLongClickMoreListener;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.filter.TimelineFilter;

final class HashtagDialogListener implements
		DialogInterface.OnClickListener
		, OnClickMoreListener, OnLongClickMoreListener,
		OnClickListener, OnLongClickListener
		{

	final StatusDialog dialog;
	private Context context;
	private String hashtag;

	public HashtagDialogListener(StatusDialog dialog
			, Context context, String hashtag) {
		this.dialog = dialog;
		this.context = context;
		this.hashtag = hashtag;
	}

	/**
	 * Dismisses any chooser still held in undoDialog before building a new one, so repeated taps
	 * do not stack dialogs. Every radio button sends its tap to onClick(View).
	 */
	private void showDialog() {
		if (dialog.undoDialog!=null) {
			dialog.undoDialog.dismiss();
			dialog.undoDialog = null;
		}

		final LayoutInflater inflater = (LayoutInflater) dialog.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_hashtag_longtouch, null);

		RadioButton radio = (RadioButton) layout.findViewById(R.id.DialogSearchHashtag);
		// The search and post labels carry a %%hashtag%% placeholder that is replaced by the tag.
		// The add, filter and browser buttons keep their layout text.
		radio.setText(dialog.getString(R.string.SEARCH_HASHTAG).replace("%%hashtag%%", this.hashtag));
		radio.setOnClickListener(this);

		radio = (RadioButton) layout.findViewById(R.id.DialogAddHashtag);
		radio.setOnClickListener(this);

		radio = (RadioButton) layout.findViewById(R.id.DialogPostHashtag);
		radio.setText(dialog.getString(R.string.POST_WITH_HASHTAG)
				.replace("%%hashtag%%", this.hashtag));
		radio.setOnClickListener(this);

		radio = (RadioButton) layout.findViewById(R.id.DialogFilterHashtag);
		radio.setOnClickListener(this);

		radio = (RadioButton) layout.findViewById(R.id.DialogOpenBrowser);
		radio.setOnClickListener(this);

		builder.setView(layout);
		// Kept in the shared field so onClick(View) and the next showDialog call can dismiss it.
		dialog.undoDialog = builder.create();
		dialog.undoDialog.show();
	}

	// ClickMoreListener
	@Override
	public final void onMoreClick() {
		showDialog();
	}

	@Override
	public final boolean onMoreLongClick() {
		showDialog();
		// Reports the long press as not handled.
		return false;
	}

	/*
	 * DialogInterface.OnClickListener
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// フィルタ確認ダイアログでの選択による挙動変更
		if (dialog.equals(this.dialog.blockDialog)) {
			// Only the filter confirmation is acted on. The parameter named dialog shadows the
			// StatusDialog field, which is why the activity is reached as this.dialog.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// ハッシュタグをフィルタに追加
				TimelineFilter.addWordFilter(this.context, this.hashtag);
				this.dialog.finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			default:
				break;
			}
		}
	}

	/*
	 * OnClickListener
	 */
	@Override
	public final void onClick(View v) {
		int id = v.getId();
		// The chooser is closed first, whichever choice was made.
		if (dialog.undoDialog != null) {
			dialog.undoDialog.dismiss();
			dialog.undoDialog = null;
		}
		if (id == R.id.DialogAddHashtag) {
			// Nothing happens while StatusDialog.hasLoadTask reports true, and the StatusDialog
			// stays open.
			if (!StatusDialog.hasLoadTask(this.dialog)) {
				// 最近使用したハッシュタグに追加
				String tmp = dialog.prefs.getString("recent_hashtags","");
				// Recent hashtags are stored as one comma-separated string. For example, stored
				// "a,B,c" and hashtag "b" keep "a" and "c", drop "B" as a case-insensitive
				// duplicate, then put "b" in front, giving "b,a,c".
				String[] split = tmp.split(",");
				ArrayList list = new ArrayList();
				// An empty preference splits to a single empty string. This check skips it so no
				// blank entry is kept.
				if (!split[0].equals("")) {
					String tmp2 = this.hashtag.toLowerCase();
					for (int i = 0; i < split.length; i++) {
						tmp = split[i];
						// 重複を削除しつつリストに格納
						if (!tmp2.equals(tmp.toLowerCase()))
							list.add(tmp);
					}
				}
				list.add(0, this.hashtag);
				// Keeps at most 10 entries, newest first. Removing from the end keeps the
				// remaining indexes valid.
				if (list.size() > 10) {
					// 10 個を超えるエントリは削除
					for (int i = list.size()-1; i > 9; i--) {
						list.remove(i);
					}
				}
				// 保存処理
				StringBuffer tmp2 = new StringBuffer();
				for (int i = 0; i < list.size(); i++) {
					if (tmp2.length() > 0) {
						tmp2.append(",");
					}
					tmp2.append((String) list.get(i));
				}
				SharedPreferences.Editor editor = dialog.prefs.edit();
				editor.putString("recent_hashtags", tmp2.toString());
				editor.commit();
				dialog.finish();
			}
		} else if (id == R.id.DialogPostHashtag) {
			if (!StatusDialog.hasLoadTask(this.dialog)) {
				// タグつきポストの場合はそのまま送信画面へ
				Intent intent = new Intent(this.context, Send.class);
				// The tag is handed to Send as a suffix extra.
				intent.putExtra("jp.r246.twicca.SUFFIX", this.hashtag);
				dialog.startActivity(intent);
				dialog.finish();
			}
		} else if (id == R.id.DialogFilterHashtag) {
			if (!StatusDialog.hasLoadTask(this.dialog)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
				// OK and Cancel both route to onClick(DialogInterface, int), which matches the
				// dialog against blockDialog.
				builder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_FILTER_THIS_HASHTAG_);
				builder.setPositiveButton(R.string.OK, this);
				builder.setNegativeButton(R.string.CANCEL, this);
				builder.setCancelable(true);
				dialog.blockDialog = builder.create();
				dialog.blockDialog.show();
			}
		} else if (id == R.id.DialogOpenBrowser) {
			// Uri.encode escapes the tag for the path, so "#abc" becomes "/search/%23abc".
			StringBuffer url = new StringBuffer()
			.append("https://twitter.com/search/")
			.append(Uri.encode(this.hashtag));
			Intent browser=new Intent(Intent.ACTION_VIEW
					,Uri.parse(url.toString()));
			browser.addCategory(Intent.CATEGORY_DEFAULT);
			dialog.startExternalActivity(browser);
			dialog.finish();
		} else {
			// Any other id, such as the search choice, first sends the search URL to an activity
			// of this app by limiting the intent to its own package. If none handles it, the same
			// intent without a package goes to any viewer.
			String url = "https://twitter.com/search/" +
						Uri.encode(this.hashtag);
			Uri uri = Uri.parse(url);
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setPackage(
						dialog.getApplicationInfo().packageName);
				dialog.startActivity(intent);
				dialog.finish();
			} catch (ActivityNotFoundException e) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				dialog.startActivity(intent);
				dialog.finish();
			}
		}
	}

	/*
	 * OnLongClickListener
	 */
	@Override
	public final boolean onLongClick(View v) {
		showDialog();
		return false;
	}

		}
