/*
 * Runs on the Timer thread and hands each scroll step to the activity's Handler.
 */
package jp.r246.twicca.about;

import java.util.TimerTask;

final class ScrollTask extends TimerTask {
    final AboutTwicca activity;

    ScrollTask(AboutTwicca aboutTwicca) {
        this.activity = aboutTwicca;
    }

    @Override
    public final void run() {
        activity.handler.post(new ScrollRunnable(this));
    }
}
