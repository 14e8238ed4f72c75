/*
 * Smoothly scrolls a list to one position when run; ListChoiceDialog posts it through a Handler.
 * On HONEYCOMB and later the row is put at the top with offset 0, while older versions only scroll
 * it into view.
 */
package net.dalmevia.android.utils.dialogs;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.AbsListView;

final class SmoothScrollRunnable implements Runnable {
    final AbsListView listView;
    final int position;
    
    SmoothScrollRunnable(final AbsListView listView, final int position) {
        this.listView = listView;
        this.position = position;
    }
    
    @Override @TargetApi(Build.VERSION_CODES.HONEYCOMB) public final void run()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            listView.smoothScrollToPositionFromTop(position, 0);
        else
            listView.smoothScrollToPosition(position);
    }
}
