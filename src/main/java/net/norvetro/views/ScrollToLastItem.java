/*
 * Runnable that smoothly scrolls the given ListView to its last position; with an empty list the
 * target position is -1.
 */
package net.norvetro.views;

import android.widget.ListView;

final class ScrollToLastItem implements Runnable {
    private ListView listView;

    ScrollToLastItem(ListLayoutListener listLayoutListener, ListView listView) {
        this.listView = listView;
    }

    @Override
    public final void run() {
        this.listView.smoothScrollToPosition(this.listView.getCount() - 1);
    }
}
