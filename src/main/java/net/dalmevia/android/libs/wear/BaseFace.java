/*
 * Abstract watch-face service whose engine forwards surface size, display properties, window
 * insets and ambient changes to a renderer supplied by the subclass, and asks that renderer to
 * draw using the current time. A Handler posting MSG_UPDATE_TIME runs a redraw loop, aligned to
 * multiples of the interactive update delay, while the face is visible and not ambient. In ambient
 * mode, redraws come only from onTimeTick. Visibility changes also connect or disconnect the
 * optional data link and register or unregister a receiver that resets mTime to a new time zone.
 * The engine's onCreate must run before its other callbacks, because it creates mTime and the
 * renderer they use.
 */
package net.dalmevia.android.libs.wear;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.lang.ref.WeakReference;
import java.util.TimeZone;

import net.dalmevia.android.libs.slogger.Logger;
import net.dalmevia.android.libs.ui.Views.BaseFaceViewRenderer;

/**
 * Base implementation of a Watchface.
 * It handles all the nuts and bolts of the Watch cycle, from creation through surface handling,
 * drawing, timer, to termination.
 *
 * It also handles a dataLink, currently established with the DataLayer.
 *
 * One can expect to override:
 *
 * - getWearDataLink(): return the watchface's own Wearable link,
 *   ready to start receiving DataEvents
 * - getFaceRenderer(): return the watchface's BaseFaceViewRenderer, the drawing routines,
 *   ready to fill the Canvas.
 */
public abstract class BaseFace extends CanvasWatchFaceService
{
    /**
     * The only message type the handler acts on; messages with any other what value are ignored.
     */
    private static final int MSG_UPDATE_TIME = 0;

    @Override
    public Engine onCreateEngine()
    {
        // Engine is a non-static inner class, so the subclass must create it as an instance tied
        // to this service.
        return instanciateEngine();
    }
    public abstract Engine instanciateEngine();
    /**
     * Redraw period in milliseconds for interactive mode. It must be non-zero, because
     * handleUpdateTimeMessage takes the current time modulo this value.
     */
    protected abstract long getInteractiveUpdateDelay();

    /**
     * Holds the engine only through a weak reference, so queued delayed messages do not keep it
     * reachable; once it has been collected, arriving messages are dropped.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<Engine> mWeakReference;

        public EngineHandler(Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            Engine engine = mWeakReference.get();
            if (engine != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }

    public abstract class Engine extends CanvasWatchFaceService.Engine
    {
        public Time mTime;
        public Rect mNotifPeekRectangle;
        public boolean mAmbient;

        /**
         * Drives the interactive redraw loop; only updateTimer and handleUpdateTimeMessage post to
         * it.
         */
        final Handler mUpdateTimeHandler = new EngineHandler(this);
        /**
         * Tracks registration so the receiver is never registered twice or unregistered while not
         * registered; unregisterReceiver throws IllegalArgumentException in the second case.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets mTime to the zone ID carried in the broadcast and reloads the current
                // time, so the next draw uses the new zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };

        private BaseFaceViewRenderer mRenderer;
        private WearDataLink mDataLink;

        public abstract WearDataLink getWearDataLink();
        @NonNull
        public abstract BaseFaceViewRenderer getFaceRenderer();

        @Override
        public void onCreate(SurfaceHolder holder)
        {
            Logger.d("onCreate()");
            super.onCreate(holder);
            // Must exist before any visibility change or draw, since both read it.
            mTime = new Time();
            // May be null; every later use checks for null first.
            mDataLink = getWearDataLink();
            // Never checked for null afterwards; each surface, property, inset, ambient and draw
            // callback dereferences it.
            mRenderer = getFaceRenderer();
        }

        @Override
        public void onDestroy()
        {
            Logger.d("onDestroy()");
            // Cancels any pending redraw so the handler does not invalidate after the engine is
            // destroyed.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (mDataLink != null) {
                mDataLink.disconnect();
            }
            unregisterTimeZoneReceiver();
            super.onDestroy();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            Logger.d("onSurfaceChanged (%d x %d)", width, height);
            super.onSurfaceChanged(holder, format, width, height);
            mRenderer.gotSurfaceDimensions(width, height);
        }

        @Override
        public void onPropertiesChanged(Bundle properties)
        {
            super.onPropertiesChanged(properties);
            // Both flags default to false when the bundle lacks them.
            boolean lowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            boolean burnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
            Logger.d("onPropertiesChanged (lowBitAmbient:%b, burnInProtection:%b)",
                lowBitAmbient, burnInProtection);
            mRenderer.gotLowBitAmbientAndBurningProtec(lowBitAmbient, burnInProtection);
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets)
        {
            super.onApplyWindowInsets(insets);
            boolean isRound = false;
            int flatTireSize = 0;
            // WindowInsets.isRound and getSystemWindowInsetBottom exist only from API 20; below
            // that, the face is reported as not round with a zero bottom inset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isRound = getIsRoundExtraInfo(insets);
                flatTireSize = getFlatTireSize(insets);
            }
            Logger.d("onApplyWindowInsets (isRound:%b, bottomInset:%d)", isRound, flatTireSize);
            mRenderer.gotAspectSpec(isRound, flatTireSize);
        }

        @TargetApi(20)
        private boolean getIsRoundExtraInfo(WindowInsets insets) {
            return insets.isRound();
        }

        @TargetApi(20)
        private int getFlatTireSize(WindowInsets insets) {
            // The bottom system window inset in pixels, zero when the window has none.
            return insets.getSystemWindowInsetBottom();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode)
        {
            Logger.d("onAmbientModeChanged (ambient=%b)", inAmbientMode);
            super.onAmbientModeChanged(inAmbientMode);

            // The renderer is told, and a redraw is requested, only on a real change. The timer is
            // re-evaluated either way, because ambient state decides whether it should run.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                mRenderer.reactToAmbientModeChange(inAmbientMode);
                invalidate();
            }

            updateTimer();
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            Logger.d(1, "onVisibilityChanged (visible=%b)", visible);
            super.onVisibilityChanged(visible);
            // Reconnects and re-registers on becoming visible, and resets mTime to the default
            // zone, since a zone change while hidden was not received.
            if (visible) {
                Logger.d("mDataLink is ok? %b", (mDataLink != null));
                if (mDataLink != null) {
                    mDataLink.connect();
                }
                registerTimeZoneReceiver();
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                // While hidden, the zone receiver and the data link are released, and the timer
                // below stops because isVisible is false.
                unregisterTimeZoneReceiver();

                if (mDataLink != null) {
                    mDataLink.disconnect();
                }
            }
            reactToVisiblilityChange(visible);
            // Runs after super.onVisibilityChanged, so the isVisible check inside
            // shouldTimerBeRunning sees the new state.
            updateTimer();
            Logger.d(-1, "(onVisibilityChanged)");
        }

        public abstract void reactToVisiblilityChange(boolean visible);

        @Override
        public void onTimeTick()
        {
            super.onTimeTick();
            // In ambient mode this per-minute tick is the only source of redraws, because the
            // handler loop is stopped.
            invalidate();
        }

        private void registerTimeZoneReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                BaseFace.this.registerReceiver(mTimeZoneReceiver, filter);
            }
        }

        private void unregisterTimeZoneReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = false;
                BaseFace.this.unregisterReceiver(mTimeZoneReceiver);
            }
        }

        /**
         * The interactive loop runs only when the face is visible and not in ambient mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        private void updateTimer()
        {
            // Clearing pending messages first keeps at most one queued. The immediate message then
            // draws at once and restarts the loop if the timer should run.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private void handleUpdateTimeMessage()
        {
            // Always redraws once, even if the loop is about to stop.
            invalidate();
            if (shouldTimerBeRunning())
            {
                long timeMs = System.currentTimeMillis();
                long interactive_delay = getInteractiveUpdateDelay();
                // Waits until the next multiple of the period. With a period of 1000 and a current
                // time ending in 12345 ms: 12345 % 1000 = 345, so the delay is 655 ms and ticks
                // land on whole seconds.
                long delayMs = interactive_delay - (timeMs % interactive_delay);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds)
        {
            // Refreshes mTime on every frame, so each draw gets the current time in milliseconds,
            // whether it was triggered by the loop or by a tick.
            mTime.setToNow();
            long time = mTime.toMillis(false);
            mRenderer.onDraw(canvas, bounds, time);
        }
    }
}
