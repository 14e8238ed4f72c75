package net.dalmevia.android.clockworktomato.ui.activities;

import android.view.View;
import android.view.ViewParent;

import net.dalmevia.android.libs.logging.Logger2;

/**
 * This runnable computes the position on screen of all table rows, then stores it in a static array
 * It is used to position the scroll view correctly when a row is tapped.
 */
final class RowPositionUpdater implements Runnable {
    final PrefsTimersActivity activity;
    
    RowPositionUpdater(PrefsTimersActivity host) {
        this.activity = host;
    }

    /**
     * Adds getTop up the parent chain until the parent is not a View. Example: a row at 120 in a
     * layout at 40 in content at 0 gives 160. A null view gives 0.
     */
    private int computeTopPosition(View v) {
        int topPosition;

        if (v == null) {
            topPosition = 0;
        } else {
            ViewParent parent = v.getParent();
            if ((parent == null) || !(parent instanceof View)) {
                topPosition = v.getTop();
            } else {
                topPosition = v.getTop() + computeTopPosition((View) v.getParent());
            }
        }

        return topPosition;
    }

    @Override
    public final void run() {
        // i is the array index, so rows are logged as 0, 2, 4 and so on.
        for (int i = 0; i < PrefsTimersActivity.rowTopPositions.length; i+=2) {
            int rowId = PrefsTimersActivity.rowTopPositions[i];
            int topPos = computeTopPosition(activity.findViewById(rowId));
            PrefsTimersActivity.rowTopPositions[i + 1] = topPos;
            Logger2.debug("Row TopPos #%d: %d", i, topPos);
        }
    }

}
