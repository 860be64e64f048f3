/*
 * Scrolls the about screen's ScrollView down by one pixel on the UI thread.
 */
package jp.r246.twicca.about;

final class ScrollRunnable implements Runnable {
    final ScrollTask task;

    ScrollRunnable(ScrollTask scrollTask) {
        this.task = scrollTask;
    }

    @Override
    public final void run() {
        this.task.activity.scrollView.scrollBy(0, 1);
    }
}
