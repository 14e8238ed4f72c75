/*
 * Defines the callbacks a face renderer implements: drawing a frame into a Canvas within given
 * bounds at a frame time in milliseconds, plus notices of surface size, padding, aspect settings,
 * low-bit and burn-in flags, ambient mode and visibility.
 */
package net.dalmevia.android.libs.ui.Views;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface BaseFaceViewRenderer
    {
        public void onDraw( Canvas canvas, Rect bounds, long frameTimeMs );

        public void gotSurfaceDimensions( int width, int height );

        public void gotPadding( int padLeft, int padTop, int padRight, int padBottom );

        public void gotAspectSpec( boolean keepRatio, int scaleMode );

        public void gotLowBitAmbientAndBurningProtec( boolean lowBit, boolean burnInProtec );

        public void reactToAmbientModeChange( boolean inAmbientMode );

        public void reactToVisiblilityChange( boolean visible );
    }
