/*
 * Scrolls the timer settings ScrollView so that a tapped row sits near the top, using the row's
 * top position stored in PrefsTimersActivity.rowTopPositions minus a fixed offset.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.widget.ScrollView;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.libs.logging.Logger2;

/**
 * This runnable scrolls the scroll-view such as the desired row is in view
 */
final class ScrollToRowRunnable implements Runnable {

    final PrefsTimersActivity activity;
    final int rowId;

    ScrollToRowRunnable(PrefsTimersActivity host, int targetRow) {
        this.activity = host;
        this.rowId = targetRow;
    }

    @Override
    public final void run() {
        ScrollView scroller = (ScrollView)activity.findViewById(R.id.prefsTimerScroll);
        if (scroller != null) {
            int topPos = -1;
            // A row id missing from the table leaves -1; positions are still 0 if
            // RowPositionUpdater has not run yet.
            for (int i = 0; i < PrefsTimersActivity.rowTopPositions.length; i += 2) {
                if (PrefsTimersActivity.rowTopPositions[i] == this.rowId) {
                    topPos = PrefsTimersActivity.rowTopPositions[i + 1];
                }
            }

            // For example, a row at 900 px scrolls to 900 minus ScreenUtils.dpToPixelsY(activity,
            // 84).
            scroller.smoothScrollTo(0, topPos - (int) ScreenUtils.dpToPixelsY(activity, 84.0F));
            Logger2.debug("Scrolling to:%d", topPos);
        }
    }

}
