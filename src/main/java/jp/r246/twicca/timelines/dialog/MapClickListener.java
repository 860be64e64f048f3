/*
 * Opens a status's location in a map. A tap tries a geo: URI first, falls back to a Google Maps
 * web URL when no app handles that, and then finishes the StatusDialog. Long taps do nothing.
 */
package jp.r246.twicca.timelines.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;

import java.net.URLEncoder;

final class MapClickListener implements OnClickListener, OnLongClickListener {

	final StatusDialog dialog;
	private String location;

	public MapClickListener(StatusDialog dialog, String location) {
		this.dialog = dialog;
		this.location = location;
	}

	@Override
	public final void onClick(View v) {
		// まず google地図のジオデータモードを試してみる
		// 緯度・経度それぞれの末尾に "0" を付加する
		String[] element = this.location.split(",");
		// location must contain a comma, otherwise element[1] does not exist. For example,
		// "35.1,139.2" becomes "35.10,139.20", which is used as both the query and the label of
		// the geo link.
		String latlong = element[0]+"0,"+element[1]+"0";
		String geolink = "geo:0,0?q="+URLEncoder.encode(latlong+" ("+latlong+")");

		Intent geoIntent = new Intent(Intent.ACTION_VIEW
				, Uri.parse(geolink)
				);
		try {
			dialog.startActivity(geoIntent);
		} catch (ActivityNotFoundException ex) {
			// 地図アプリが無い場合はブラウザで開く
			String weburl = "http://maps.google.com/?q="+URLEncoder.encode(latlong);
			Intent webBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(weburl));
			dialog.startActivity(webBrowser);
		}
		dialog.finish();
	}

	/**
	 * Returning true consumes the long tap so no other handler reacts to it.
	 */
	@Override
	public final boolean onLongClick(View v) {
		// 長押しではなにもしない
		return true;
	}

}
