package jp.r246.twicca.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import jp.r246.twicca.R;
import jp.r246.twicca.directmessages.DirectMessageInbox;
import jp.r246.twicca.search.SearchTimeline;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.Mentions;

/**
 * ホーム画面用のウィジェット。
 */
public class MenuWidget extends AppWidgetProvider {

	private static String sendAction = "jp.r246.twicca.widget.SEND";
	private static String homeAction = "jp.r246.twicca.widget.HOME";
	private static String mentionsAction = "jp.r246.twicca.widget.MENTIONS";
	private static String directMessageAction = "jp.r246.twicca.widget.DM";
	private static String searchAction = "jp.r246.twicca.widget.SEARCH";

	public static void updateWidget(Context context) {
		RemoteViews updateViews = buildViews(context);
		ComponentName widget = new ComponentName(context, MenuWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		manager.updateAppWidget(widget, updateViews);
	}

	public static RemoteViews buildViews(Context context) {
		SharedPreferences settings = context.getSharedPreferences("twicca",
				Context.MODE_PRIVATE);
		int notificationStatus = settings.getInt("notification.status", 0);

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget);

		// ステータス送信
		views.setOnClickPendingIntent(R.id.ContainerUpdate, PendingIntent
				.getBroadcast(context, 0, new Intent(sendAction), 0));

		// ホーム
		views.setOnClickPendingIntent(R.id.ContainerHome, PendingIntent
				.getBroadcast(context, 0, new Intent(homeAction), 0));
		if ((notificationStatus & (1 << 0)) > 0) {
			views.setImageViewResource(R.id.ImageHome,
					R.drawable.button_home_new);
		} else {
			views.setImageViewResource(R.id.ImageHome, R.drawable.button_home);
		}

		// 返信
		views.setOnClickPendingIntent(R.id.ContainerMentions, PendingIntent
				.getBroadcast(context, 0, new Intent(mentionsAction), 0));
		if ((notificationStatus & (1 << 1)) > 0) {
			views.setImageViewResource(R.id.ImageMentions,
					R.drawable.button_mentions_new);
		} else {
			views.setImageViewResource(R.id.ImageMentions,
					R.drawable.button_mentions);
		}

		// ダイレクトメッセージ
		views.setOnClickPendingIntent(R.id.ContainerDM, PendingIntent
				.getBroadcast(context, 0, new Intent(directMessageAction), 0));
		if ((notificationStatus & (1 << 2)) > 0) {
			views.setImageViewResource(R.id.ImageDM,
					R.drawable.button_direct_messages_new);
		} else {
			views.setImageViewResource(R.id.ImageDM,
					R.drawable.button_direct_messages);
		}

		// 検索
		views.setOnClickPendingIntent(R.id.ContainerSearch, PendingIntent
				.getBroadcast(context, 0, new Intent(searchAction), 0));

		return views;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		super.onReceive(context, intent);
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| action.equals(Intent.ACTION_SCREEN_ON)) {
			updateWidget(context);
		} else if (action.equals(sendAction)) {
			Intent intentActivity = new Intent(context, Send.class);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intentActivity);
		} else if (action.equals(mentionsAction)) {
			Intent intentActivity = new Intent(context, Mentions.class);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intentActivity);
		} else if (action.equals(directMessageAction)) {
			Intent intentActivity = new Intent(context,
					DirectMessageInbox.class);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intentActivity);
		} else if (action.equals(searchAction)) {
			Intent intentActivity = new Intent(context, SearchTimeline.class);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intentActivity);
		} else if (action.equals(homeAction)) {
			Intent intentActivity = new Intent(context, Home.class);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intentActivity);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(appWidgetId, buildViews(context));
		}
	}
}
