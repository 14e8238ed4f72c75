/*
 * Drives the main screen's bar buttons from the view pager. When a log page is selected, the
 * bottom bar and the share button slide in and the three log buttons are tinted to mark the
 * selected one; on the clock page they slide out. When premium is available, the profile button
 * moves the opposite way. The constructor parks the bottom bar just off-screen and binds the
 * activity's shared listeners to every bar button. onPageSelected records the wanted state in
 * showBottomBar and barHidden and posts toggleBarRunnable, which animates only the views whose
 * visibility disagrees with that state.
 */
package net.dalmevia.android.clockworktomato.ui.bars;

import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.anim.MarginSlideAnimation;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.AndroidCompat;
import net.dalmevia.android.utils.widgets.BottomBarDrawable;
import net.dalmevia.android.utils.widgets.TintableImageView;

public final class BottomBarController implements ViewPager.OnPageChangeListener
{
    MotherActivity activity;
	public LinearLayout topBar;
	LinearLayout bottomBar;
    public TintableImageView profileButton;
    TintableImageView shareButton;

    /**
     * Sets a view's background through a compatibility helper; used below to paint the indicator
     * drawable under each log button.
     */
    AndroidCompat.BackgroundSetter tinter = AndroidCompat.createBackgroundSetter();

    /**
     * Starts true because the constructor leaves the bottom bar invisible, so the first log page
     * selected triggers a show.
     */
    boolean barHidden = true;
    /**
     * Read only when toggleBarRunnable runs, so the last value set before the posted delay is the
     * one that takes effect.
     */
    boolean showBottomBar = true;
    Handler handler;
    Runnable toggleBarRunnable = new Runnable() {
        @Override
        public final void run() {
            Logger2.debug((showBottomBar ? "Show" : "Hide") + " bottom bar");
            // Groups as (visible == VISIBLE) != showBottomBar, so a slide starts only when current
            // and wanted visibility differ; e.g. a visible bar with showBottomBar false gives true
            // != false and slides out.
            if (bottomBar.getVisibility() == View.VISIBLE != showBottomBar) {
                Animation a = new MarginSlideAnimation(bottomBar, 100, 3, showBottomBar);
                bottomBar.startAnimation(a);
            }
            if (shareButton.getVisibility() == View.VISIBLE != showBottomBar) {
                Animation a = new MarginSlideAnimation(shareButton, 100, 0, showBottomBar);
                shareButton.startAnimation(a);
            }
            if (GlobalSettings.isPremiumAvailable()) {
                // The profile button uses the inverted flag: shown on the clock page, hidden on
                // the log pages.
                if (profileButton.getVisibility() == View.VISIBLE != !showBottomBar) {
                    Animation a = new MarginSlideAnimation(profileButton, 100, 0, !showBottomBar);
                    profileButton.startAnimation(a);
                }
            }
        }
    };

    public BottomBarController(MotherActivity activity) {
        this.activity = activity;
        // All bar buttons share the activity's two listeners rather than having their own.
        View.OnClickListener clickListener = activity.clickListener;
        View.OnLongClickListener longClickListener = activity.longClickListener;
        this.topBar = (LinearLayout) activity.findViewById(R.id.mother_bar_top);
        this.bottomBar = (LinearLayout) activity.findViewById(R.id.mother_bar_bottom);
        bottomBar.setVisibility(View.INVISIBLE);
        // Measuring with unspecified specs gives the bar's natural height, and a negative bottom
        // margin of that height pushes it just below the bottom edge, the starting point for the
        // slide-in.
        bottomBar.measure(0, 0);
        ((ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams()).bottomMargin = -bottomBar.getMeasuredHeight();
        activity.bindListeners(R.id.btn_config, clickListener, longClickListener);
        activity.bindListeners(R.id.btn_logs_day, clickListener, longClickListener);
        activity.bindListeners(R.id.btn_logs_week, clickListener, longClickListener);
        activity.bindListeners(R.id.btn_logs_month, clickListener, longClickListener);
        activity.bindListeners(R.id.btn_clockscreen, clickListener, longClickListener);
        // bindListeners returns the bound view, which is kept only for the buttons this class
        // later animates or changes.
        this.profileButton = (TintableImageView) activity.bindListeners(R.id.btn_profile, clickListener, longClickListener);
        this.profileButton.setVisibility(View.GONE);
        this.shareButton = (TintableImageView) activity.bindListeners(R.id.btn_share, clickListener, longClickListener);
        // Both start GONE; they appear only once toggleBarRunnable slides them in.
        this.shareButton.setVisibility(View.GONE);
        handler = new Handler();

    }

	public void setProfileIcon(int resId) {
		profileButton.setImageResource(resId);
	}

    // ------------------------------------------------------------------
    @Override
    public final void onPageSelected(int position) {
        // Positions before the clock page (the last) mean the user has reached the logs, so the
        // swipe hint is no longer needed.
        if (position < activity.pagerAdapter.pageCount - 1) {
            GlobalSettings.hideSwipeToLogsImage();
        }
        int pageType = activity.pagerController.getSelectedType();
        Logger2.debugIndented(1, "*****- onPageSelected %d, pageType:%d", position, pageType);
        // pageType, not position, picks the branch; types other than 0 to 3 leave the bars
        // untouched.
        switch (pageType) {
            // pages indicated by the day/week/month buttons
            case 0:
            case 1:
            case 2:
                if (barHidden) {
                    Logger2.debug("Show bottom bar");
                    showBottomBar = true;
                    // Removing any pending run first lets rapid page flips coalesce into one
                    // animation 100 ms after the last change.
                    handler.removeCallbacks(toggleBarRunnable);
                    handler.postDelayed(toggleBarRunnable, 100);
                }
                barHidden = false;
                int[] buttonIds = { R.id.btn_logs_day, R.id.btn_logs_week, R.id.btn_logs_month };
                int buttonOff = activity.getResources().getColor(R.color.bar_indicator_off);
                int buttonOn = activity.getResources().getColor(R.color.bar_indicator_on);
                for (int i = 0; i < buttonIds.length; i++) {
                    View btn = activity.findViewById(buttonIds[i]);
                    btn.setVisibility(View.VISIBLE);
                    // pageType 0, 1 or 2 indexes buttonIds directly, so the selected log button
                    // gets the on colour with 10 and the other two the off colour with 6.
                    if (i == pageType) {
                        tinter.apply(btn, new BottomBarDrawable(buttonOn, 10));
                    } else {
                        tinter.apply(btn, new BottomBarDrawable(buttonOff, 6));
                    }
                }
                break;

            case 3:
                if (barHidden == false) {
                    Logger2.debug("Hide bottom bar");
                    showBottomBar = false;
                    handler.removeCallbacks(toggleBarRunnable);
                    handler.postDelayed(toggleBarRunnable, 100);
                }
                barHidden = true;

                activity.pagerController.updatePageCount();
                break;

            default:
                break;
        }
        Logger2.debugIndented(-1, "~(onPageSelected)");
    }

    @Override
    public final void onPageScrolled(int arg0, float arg1, int arg2)	{}

    @Override
    public final void onPageScrollStateChanged(int arg0) {}
}
