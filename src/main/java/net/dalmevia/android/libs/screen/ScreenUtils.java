package net.dalmevia.android.libs.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;

public final class ScreenUtils
{

    /**
     * Metric conversion function.
     *
     * @param context
     * @param dp, number of metric points on a 160 dpi screen
     *
     * @return, the number of pixels on the current screen
     */
    public static float dpToPixelsX(final Context context, final float dp)
    {
        final DisplayMetrics disp_metrics = context.getResources().getDisplayMetrics();
        return (dp * disp_metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT);
    }


    /**
     * Metric conversion function.
     *
     * @param context
     * @param dp, number of metric points on a 160 dpi screen
     *
     * @return, the number of pixels on the current screen
     */
    public static float dpToPixelsY(final Context context, final float dp)
    {
        final DisplayMetrics disp_metrics = context.getResources().getDisplayMetrics();
        return (dp * disp_metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT);
    }


    @SuppressWarnings("deprecation")
    public static int getScreenWidth(final Context context)
    {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }


    @SuppressWarnings("deprecation")
    public static int getScreenHeight(final Context context)
    {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }



    /**
     * Returns ScreenStateChecker implementation, which allows to determine the current
     * screen state depending on the Android SDK levels. Use this when you
     * cannot simply use isInteractive() or isScreenOn(), due to compatibility
     * with Android APIs below the level required by the functions.
     *
     * @return the current screen state checker.
     */
    public static ScreenStateChecker getScreenChecker()
    {
        ScreenStateChecker theChecker;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
            // Before Android 2.1, presume the screen is on.
            theChecker = new AlwaysOnChecker();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            // between 2.1 and 4.4, we'll presume it's OK to use the screenOn function on the PowerManager.
            theChecker = new ScreenOnChecker();
        } else {
            // else, it's KitKat Watch or later: use the isInteractive function on the PowerManager
            theChecker = new InteractiveScreenChecker();
        }

        return theChecker;
    }


    public static abstract class ScreenStateChecker
    {
        public abstract boolean isScreenActive(Context context);

        /** True when the screen is at least 480 dp wide (landscape phones, tablets). */
        public boolean isWideScreen(Context context)
        {
            return context.getResources().getConfiguration().screenWidthDp >= 480;
        }
    }


    public static final class AlwaysOnChecker
            extends ScreenStateChecker
    {
        @Override
        public final boolean isScreenActive(final Context context)
        {
            return true;
        }
    }


    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    public static final class ScreenOnChecker
            extends ScreenStateChecker
    {
        @Override
        public final boolean isScreenActive(final Context context)
        {
            // determine if the screen itself is ON
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static final class InteractiveScreenChecker
            extends ScreenStateChecker
    {
        @Override
        public final boolean isScreenActive(final Context context)
        {
            // determine if the device is interactive
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isInteractive();
        }
    }

}
