/*
 * Runs on the main thread after a poll finds something to report. It saves the merged status as
 * both the current and the last-shown status, then shows the notification and refreshes the menu
 * widget.
 */
package jp.r246.twicca.polling;

import jp.r246.twicca.widgets.MenuWidget;
import jp.r246.twicca.notification.Notifications;

final class PollingNotifier implements Runnable {
	final PollingThread thread;

	PollingNotifier(PollingThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void run() {
		thread.service.prefsEditor.putInt("notification.status", thread.service.notificationStatus);
		thread.service.prefsEditor.putInt("notification.last_status", thread.service.notificationStatus);
		thread.service.prefsEditor.commit();
		
		Notifications.show(thread.service.appContext, thread.service.refreshMethod);
		
		MenuWidget.updateWidget(thread.service);
	}
}
