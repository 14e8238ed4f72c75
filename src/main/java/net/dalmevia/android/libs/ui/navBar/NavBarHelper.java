/*
 * Hides or shows the system navigation bar by setting system UI flags on a window's decor view,
 * with one interchangeable subclass per platform level. The TargetApi annotations mark which level
 * each variant is meant for. Each call to setSystemUiVisibility replaces the whole flag set rather
 * than adding to it.
 */
package net.dalmevia.android.libs.ui.navBar;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;

public class NavBarHelper {
    public static abstract class NavBarHider {
        public abstract void hideNavBar(@NonNull View vDecor);
        public abstract void showNavBar(@NonNull View vDecor);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static class NavBarHiderAPI14 extends NavBarHider {
        public void hideNavBar(@NonNull View vDecor) {
            // Low profile only dims the system bars; it does not remove them.
            vDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        public void showNavBar(@NonNull View vDecor) {
            vDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NavBarHiderAPI11 extends NavBarHider {
        public void hideNavBar(@NonNull View vDecor) {
            vDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // This second call replaces the visible flag just set, so STATUS_BAR_HIDDEN is what
            // stays in effect.
            vDecor.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
        }
        public void showNavBar(@NonNull View vDecor) {
            vDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public static class NavBarHiderSubAPI11 extends NavBarHider {
        /**
         * Does nothing, since setSystemUiVisibility does not exist below API 11.
         */
        public void hideNavBar(@NonNull View vDecor) {}
        public void showNavBar(@NonNull View vDecor) {}
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static class NavBarHiderAPI19 extends NavBarHider {
        public void hideNavBar(@NonNull View vDecor) {
            // Combined with immersive mode, the bar stays hidden while the user interacts; a swipe
            // from the screen edge brings it back.
            vDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        public void showNavBar(@NonNull View vDecor) {
            vDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

}
