package net.dalmevia.android.libs.ui.Views;

import android.graphics.Canvas;

/**
 * Draws a clock face into a canvas for a given time. The hosting view passes on its size and
 * padding.
 */
public interface ClockRenderer
    {
        public void setSize( int width, int height );

        public void setPadding( int left, int top, int right, int bottom );

        public void draw( Canvas canvas, long timeMillis );
    }
