/*
 * Waits for a list's scrolling to come to rest, then removes itself and posts setSelection for the
 * target position, so the list ends exactly on that row. ListChoiceDialog installs it together
 * with a posted SmoothScrollRunnable.
 */
package net.dalmevia.android.utils.dialogs;

import android.os.Handler;
import android.widget.AbsListView;

final class ScrollIdleListener implements AbsListView.OnScrollListener {
    final int position;
    
    ScrollIdleListener(final int position) {
        this.position = position;
    }
    
    @Override public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
        final int totalItemCount)
    {
    }
    
    @Override public final void onScrollStateChanged(final AbsListView view, final int scrollState)
    {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Removing the listener first means the selection is applied only once, at the first
            // idle state.
            view.setOnScrollListener(null);
            // Select the position once scrolling has stopped
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override public final void run()
                {
                    view.setSelection(position);
                }
            });
        }
    }
}
