/*
 * Runs the main screen: a log pager plus a bottom bar whose buttons switch the log type (day, week
 * or month), open settings, share or import CSV logs, and pick a profile. Profile picks arrive
 * through onDialogActionWithData, which calls applyProfile to reload preferences, re-check the
 * timer and fix the tic-tac playback, then refreshes the bar icon and every page. Log type changes
 * push the previous type and date onto the backstack, and the Back key pops them. onResume and
 * onPause pair up: registering and removing the bar as pager listener, scheduling and cancelling a
 * midnight pager refresh, and toggling the static currentInstance. onCreate starts billing setup,
 * and each onResume queries the inventory, whose result decides whether the profile and tasklist
 * controls are shown.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

import net.dalmevia.android.billing.IabHelper;
import net.dalmevia.android.billing.IabResult;
import net.dalmevia.android.billing.Inventory;
import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.BackstackState;
import net.dalmevia.android.clockworktomato.PlayerService;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.anim.MarginSlideAnimation;
import net.dalmevia.android.clockworktomato.billing.BillingInventory;
import net.dalmevia.android.clockworktomato.backup.CsvLogs;
import net.dalmevia.android.clockworktomato.logs.LogPagerController;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.ui.fragments.ClockScreenFragment;
import net.dalmevia.android.clockworktomato.ui.bars.BottomBarController;
import net.dalmevia.android.clockworktomato.upgrade.ProfileUpgrader;
import net.dalmevia.android.clockworktomato.wear2.WearBroadcaster;
import net.dalmevia.android.clockworktomato.widget.TomatoWidget;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.libs.resources2.ResourceNames;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.libs.services2.ServiceChecker;
import net.dalmevia.android.utils.dialogs.ButtonDialog;
import net.dalmevia.android.utils.dialogs.ProfileListDialog;

/**
 * The Main Activity. Shows the logs pager, without a toolbar. There is a
 * Settings button on the bottom bar.
 */

public class MotherActivity extends LogsPagerActivity 
        implements ButtonDialog.ActionListener {

    /**
     * Set in onResume and cleared in onPause, so it is non-null only while this activity is
     * resumed.
     */
    public static MotherActivity currentInstance = null;

    // =======================================================================

    public BottomBarController navigationViews;

    /**
     * Created in onCreate only when no profile upgrade is pending; onDestroy disposes it and
     * onResume queries it.
     */
    BillingInventory services;

    // ========================================

    public static int nearestColor(final int[] colorset, final int color) {
        // Takes the RGB of the closest palette entry and keeps the alpha of the input; for
        // example, 0x80FF0000 against a palette entry 0xFFFE0101 gives 0x80FE0101.
        final int nearestIndex = nearestColorIndex(colorset, color);
        final int nearestCompatibleColor = colorset[nearestIndex] & 0x00ffffff;
        return (nearestCompatibleColor | (0xff000000 & color));
    }

    /**
     * Returns the index of the palette entry with the smallest squared RGB distance, ignoring
     * alpha; ties keep the earlier index because the test is strict. The starting bound of
     * 1000000000 is above the largest possible distance, 3 * 255 * 255 = 195075, so the first
     * entry always becomes the initial best.
     */
    public static int nearestColorIndex(final int[] colorset, final int color) {
        long dR, dG, dB, distance;
        long bestDistance = 1000000000;
        int bestIndex = -1;
        for (int index = 0; index < colorset.length; index++) {
            final int candidate = colorset[index];
            dR = ((color & 0x00ff0000) >>> 16) - ((candidate & 0x00ff0000) >>> 16);
            dG = ((color & 0x0000ff00) >>> 8) - ((candidate & 0x0000ff00) >>> 8);
            dB = (color & 0x000000ff) - (candidate & 0x000000ff);
            distance = dR * dR + dG * dG + dB * dB;
            if (distance < bestDistance) {
                bestIndex = index;
                bestDistance = distance;
            }
        }
        // Only an empty palette leaves the index at -1; it becomes 0 here.
        if (bestIndex == -1)
            bestIndex = 0;
        return bestIndex;
    }

    // ========================================

    public static void applyProfile(final int profileIndex) {
        final Context c = AppData.getAppContext();

        // The service state and the old volume are read before the profile switch, because loading
        // the new preferences replaces mTictacPercent with the new profile's value.
        final boolean wasTicRunning = ServiceChecker.isServiceRunning2(c, PlayerService.class.getName());
        final int previousTictacVolumePercent = ProfilePrefs.IntPref.mTictacPercent.value;

        // Activates the profile by its name in ProfileManager.profileNames, so profileIndex must
        // be a valid index into that array.
        GlobalSettings.setActiveProfileName(ProfileManager.profileNames[profileIndex]);
        AppData.loadUserPreferences2();

        final TomatoTimer engine = AppData.getEngine();
        TomatoTimer.updateTimers();
        engine.checkTimerRanges();

        TomatoWidget.sendUpdateBroadcast();
        WearBroadcaster.broadcastState2(c);

        /*
         * Ok, the configuration is ready, now we deal with the tic-tac autoplay
         * situation
         */
        final TomatoTimer.TimerState runState = AppData.runningState;
        final TomatoTimer.TimerPhase timerType = AppData.currentType;

        // Playback is only adjusted while a Pomodoro phase is not stopped; in every other state
        // the new profile's setting is left for later.
        if (runState != TomatoTimer.TimerState.STOPPED && timerType == TomatoTimer.TimerPhase.POMODORO) {
            /*
             * The timer is running a Pomodoro
             */
            final boolean needsTicTac = ProfilePrefs.IntPref.mTictacPercent.value > 0;

            // With a positive volume, a running tic-tac is restarted only when the percentage
            // changed, a stopped one is started, and one already running at the same volume is
            // left alone.
            if (needsTicTac) {
                /*
                 * We WANT tic-tac
                 */
                if (wasTicRunning && previousTictacVolumePercent != ProfilePrefs.IntPref.mTictacPercent.value){
                    // was playing but the volume changed
                    engine.stopTicTac();
                    engine.startTicTac2(true, true);
                } else // Volume is the same or ticTat was not playing
                    if (!wasTicRunning)
                        engine.startTicTac2(true, true);
            } else {
                /*
                 * We don't WANT tic-tac
                 */
                if (wasTicRunning) {
                    // With a volume of 0 a running tic-tac is stopped and the notification is
                    // shown again.
                    engine.stopTicTac();
                    engine.showNotification(true, true);
                }
            }
        }
    }

    // ================================================================

    public boolean pagerActive = true;

    /**
     * Called with false when a dialog opens and with true when it closes: the clock fragment gives
     * up its wakelock while a dialog is up, then takes it back and shows its controls.
     */
    private void setPagerActive(final boolean b) {
        pagerActive = b;
        if (clockScreenFragment != null) {
            if (b) {
                clockScreenFragment.acquireWakelock();
                clockScreenFragment.showControls();
            }
            else
                clockScreenFragment.releaseWakelock();
        }
    }

    // ================================================================

    public Runnable userClickRunnable = null;

    /**
     * Runs on each user interaction and on leave hints; a runnable that throws is logged and
     * cleared, so it will not run again.
     */
    private void runUserClickRunnable() {
        if (userClickRunnable != null) {
            try {
                userClickRunnable.run();
            } catch (final Exception e) {
                Logger2.error("mUserClicksReactorRunnable: Bad runnable !!!!!!!!!!");
                userClickRunnable = null;
            }
        }
    }

    /**
     * Runs on every key-up, before Back handling or after the default key handling; a runnable
     * that throws is cleared without logging.
     */
    public Runnable backKeyRunnable = null;

    private void runBackKeyRunnable() {
        if (backKeyRunnable != null) {
            try {
                backKeyRunnable.run();
            } catch (final Exception e) {
                backKeyRunnable = null;
            }
        }
    }

    /*
     * *********************************************************************
     * D I A L O G S
     * *********************************************************************
     */

    @Override
    public void onDialogAction(final ButtonDialog dialog) {
    }

    @Override
    public void onDialogActionWithData(final ButtonDialog dialog, final Bundle data) {
        // Tag 999 is set on the profile picker in clickListener and 1001 leads to the CSV import;
        // dialogs with other tags are ignored here.
        switch (dialog.tag) {
            case 999:
                // The picked profile index arrives in the dialog's data bundle under this key.
                final int profileIndex = data.getInt("DPP_profile_index");
                Logger2.debugIndented(1, "onProfilePicked " + profileIndex);

                // applyProfile reloads the preferences first, so the icon read next is the new
                // profile's.
                applyProfile(profileIndex);
                navigationViews.setProfileIcon(ProfilePrefs.IntPref.mProfileIconResId.value);


                Logger2.debug("************************");
                Logger2.debug("profile icon: " + ResourceNames.getResourceName(getResources(), ProfilePrefs.IntPref.mProfileIconResId.value));
                Logger2.debug("profile todo filename: " + ProfilePrefs.StringPref.mTasklistFilename.value);
                Logger2.debug("************************");

                // Every page is redrawn, since the new profile's preferences may change what each
                // log page shows.
                forceAllPagesUpdate();

                Logger2.outdent();
                break;

            case 1001:
                CsvLogs.importCsvLogsFile2(this);
                break;
        }
    }

    @Override
    public void onDialogDismissed(final ButtonDialog dialog) {
        super.onDialogDismissed(dialog);
        // The superclass hook runs first, then the pager becomes active again.
        setPagerActive(true);
    }

    @Override
    public void onDialogShown(final ButtonDialog dialog) {
        super.onDialogShown(dialog);
        // The pager goes inactive after the superclass hook runs.
        setPagerActive(false);
    }

    /*
     * *********************************************************************
     * B u t t o n s
     * *********************************************************************
     */

    public void animateNavigation(final boolean shown) {
        // An animation starts only when the bar's visibility must actually change, so repeated
        // calls with the same value do nothing.
        final BottomBarController navigation = navigationViews;
        if (shown) {
            if (navigation.topBar.getVisibility() != View.VISIBLE) {
                final MarginSlideAnimation animation = new MarginSlideAnimation(navigation.topBar, 250, 1, true);
                navigation.topBar.startAnimation(animation);
            }
        } else if (navigation.topBar.getVisibility() == View.VISIBLE) {
            final MarginSlideAnimation animation = new MarginSlideAnimation(navigation.topBar, 250, 1, false);
            navigation.topBar.startAnimation(animation);
        }
    }

    public void setLogsType(final int logsType) {
        Logger2.debug("clickLogsType (%d)", logsType);
        this.logsType = logsType;
        final LogPagerController controller = pagerController;
        // Switching to the type already shown only stores logsType and pushes nothing onto the
        // backstack.
        if (controller.logType != logsType) {
            // Remember where we were before switching to the new log type
            final long timeInMillis = controller.pagerAdapter.calendarForPosition(controller.currentPage).getTimeInMillis();
            // The pushed entry holds the old type and the date of the page being viewed, which the
            // Back key handler restores in onKeyUp.
            controller.activity.backstack.pushState(controller.logType, timeInMillis);
            // The pager moves to item 0 first, then after the page count is recomputed for the new
            // type it jumps to penultimatePage, both without animation.
            controller.viewPager.setCurrentItem(0, false);
            controller.logType = logsType;
            controller.pagerAdapter.logType = logsType;
            controller.updatePageCount();
            controller.viewPager.setCurrentItem(controller.penultimatePage, false);
        }
    }

    /**
     * Set by a long press so that the click which follows it is swallowed.
     */
    private boolean longPressed = false;

    public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            longPressed = true;
            final Toast toast = Toast.makeText(MotherActivity.this, v.getContentDescription(), Toast.LENGTH_SHORT);
            toast.show();
            // Returning false leaves the long press unconsumed, so the platform also sends a
            // click; clickListener then sees longPressed and only resets it.
            return false;
        }
    };

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // A click after a long press only resets the flag, so the long press shows its tooltip
            // toast without also triggering the button.
            if (longPressed) {
                longPressed = false;

            } else {
                switch (v.getId()) {

                    case R.id.btn_share:
                        /*
                         * *******************************************************
                         * SHARE : shows the CSV popup menu
                         * *******************************************************
                         */
                        final PopupMenu mShareMenu = new PopupMenu(MotherActivity.this, v);
                        // The popup's private mPopup helper is reached by reflection to call
                        // setForceShowIcon(true) on it, so the menu items show their icons.
                        try {
                            final Field[] fields = mShareMenu.getClass()
                                    .getDeclaredFields();
                            for (final Field field : fields) {
                                if ("mPopup".equals(field.getName())) {
                                    field.setAccessible(true);
                                    final Object menuPopupHelper = field
                                            .get(mShareMenu);
                                    final Class<?> classPopupHelper = Class
                                            .forName(menuPopupHelper
                                                    .getClass().getName());
                                    final Method setForceIcons = classPopupHelper
                                            .getMethod("setForceShowIcon",
                                                    boolean.class);
                                    setForceIcons.invoke(menuPopupHelper, true);
                                    break;
                                }
                            }
                        } catch (final Exception e) {
                            // Any reflection failure is only printed, and the menu is still
                            // inflated and shown without forced icons.
                            e.printStackTrace();
                        }

                        getMenuInflater().inflate(R.menu.csv_popup_menu, mShareMenu.getMenu());
                        mShareMenu.setOnMenuItemClickListener(csvMenuListener);
                        mShareMenu.show();
                        break;

                    case R.id.btn_clockscreen:
                        /*
                         * ***************************************************
                         * LAST PAGE
                         * ****************************************************
                         */
                        pagerController.scrollToLastPage();
                        break;

                    case R.id.btn_config:
                        /*
                         * ***************************************************
                         * Preferences
                         * ****************************************************
                         */
                        Logger2.debug("clickConfig ()");
                        startActivity(ToolbarActivity.createIntent(MotherActivity.this, PreferencesActivity.class));
                        break;


                    case R.id.btn_profile:
                        /*
                         * ***************************************************
                         * PROFILE PICKER
                         * ****************************************************
                         */
                        Logger2.debugIndented(1, "clickProfilePicker()");

                        final ButtonDialog myDialog1 = new ProfileListDialog(
                                MotherActivity.this, getResources().getString(
                                        R.string.ui_imgDescription_profile));
                        // Tag 999 routes the picked profile to onDialogActionWithData.
                        myDialog1.setTag(999);
                        showDialog(myDialog1);

                        Logger2.outdent();
                        break;

                    /*
                     * ********************************************************
                     * LOG TYPE : Show the per-day logs
                     * ********************************************************
                     */
                    case R.id.btn_logs_day:
                        // Log types 0, 1 and 2 are the day, week and month views.
                        setLogsType(0);
                        break;

                    /*
                     * ********************************************************
                     * LOG TYPE : Show the per-week logs
                     * ********************************************************
                     */
                    case R.id.btn_logs_week:
                        setLogsType(1);
                        break;

                    /*
                     * ********************************************************
                     * LOG TYPE : Show the per-month logs
                     * ********************************************************
                     */
                    case R.id.btn_logs_month:
                        setLogsType(2);
                        break;

                    default:
                }
            }
        }
    };
    /*
     * ================================================================
     */
    private static boolean pendingFlag = false;
    private final PopupMenu.OnMenuItemClickListener noOpMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            return false;
        }
    };
    private final PopupMenu.OnMenuItemClickListener csvMenuListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            // Import and share hand the work to CsvLogs; any other item does nothing, and the
            // listener returns false in every case.
            if (item != null) {
                switch (item.getItemId()) {
                    case R.id.csv_menu_id_import_csv:
                        CsvLogs.startCsvImport2(MotherActivity.this);
                        break;

                    case R.id.csv_menu_id_share_csv:
                        CsvLogs.shareLogsInCsvFile(MotherActivity.this);
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Shows or hides the profile button and the tasklist controls, depending
     * on the premium availability.
     */
    private void updateProfileAvailability(final boolean displayProfile) {
        // The profile button is only shown or hidden while the selected pager type is 3; in other
        // types its visibility is left as it is.
        if (pagerController.getSelectedType() == 3) {
            navigationViews.profileButton.setVisibility(displayProfile ? View.VISIBLE : View.GONE);
        }

        if (clockScreenFragment != null) {
            final ClockScreenFragment fragment = clockScreenFragment;
            // Without premium, the tasklist button shows the faded icon, the remove button is
            // hidden, and the current task text is cleared and disabled.
            if (!displayProfile) {
                fragment.assignTaskButton.setImageResource(R.drawable.ic_tasklist_faded);
                fragment.removeTaskButton.setVisibility(View.GONE);
                fragment.currentTaskText.setText("");
                fragment.currentTaskText.setVisibility(View.INVISIBLE);
                fragment.currentTaskText.setEnabled(false);
            } else {
                // With premium, a non-empty tasklist filename shows the remove button and hides
                // the assign button; an empty one does the reverse.
                final boolean hasTasklist = GlobalSettings.getTasklistFilename().length() > 0;
                fragment.assignTaskButton.setImageResource(R.drawable.ic_tasklist);
                fragment.assignTaskButton.setVisibility(hasTasklist ? View.GONE : View.VISIBLE);
                fragment.removeTaskButton.setVisibility(hasTasklist ? View.VISIBLE : View.GONE);
                fragment.currentTaskText.setEnabled(true);
            }
        }
    }

    IabHelper.QueryInventoryListener queryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(final IabResult result,
                                             final Inventory inventory) {
            Logger2.debug("Query finished, getting result");

            // On a failed query or a null inventory the stored purchase flag is kept, and the
            // controls follow whatever GlobalSettings already reports.
            if (result.isFailure() || inventory == null) {
                Logger2.debug("Query error %d, %s", result.response, result.message);

                updateProfileAvailability(GlobalSettings.isPremiumAvailable());

            } else {
                // On success the purchase of the key's product is saved before the controls are
                // updated, so isPremiumAvailable can take the new flag into account.
                final boolean result2 = inventory.hasPurchase(BillingInventory
                        .getKey());
                Logger2.debug("result:" + result2);
                GlobalSettings.setExpPackPurchased(result2);

                updateProfileAvailability(GlobalSettings.isPremiumAvailable());
            }
        }
    };
    IabHelper.IabSetupListener billingListener = new IabHelper.IabSetupListener() {

        @Override
        public void onIabSetupFinished(final IabResult result) {
            Logger2.debug("iab res");
            // Only a response of 3 is handled here: the purchase flag is cleared and the profile
            // and tasklist controls are hidden; every other setup result leaves things to the
            // query made in onResume.
            if (result.response == 3) {
                GlobalSettings.setExpPackPurchased(false);

                updateProfileAvailability(false);

                Logger2.debug("No billing service available.");
            }
        }
    };
    /**
     * Maps the wall color to its nearest palette entry and picks a companion entry within its
     * group of eight. The first entry of a group (index % 8 == 0) maps to index 0, and any other
     * entry maps to the one before it; for example, index 11 gives shift 3 and 8 + 3 - 1 = 10,
     * while index 16 gives 0.
     */
    public int getNavigationColor() {
        final int[] colorSet = getResources().getIntArray(R.array.clock_color_set);
        final int colorIndex = nearestColorIndex(colorSet, ProfilePrefs.IntPref.mColorWall.value);
        final int indexShift = colorIndex % 8;
        final int navigationIndex = indexShift == 0 ? 0 : colorIndex / 8 * 8 + indexShift - 1;
        return colorSet[navigationIndex];
    }

    /**
     * Resets the back stack and refreshes the pager; scheduled for midnight,
     * when the current day changes.
     */
    Runnable mPagerAdapterRefresher = new Runnable() {
        @Override
        public void run() {
            Logger2.debug("mPagerAdapterRefresher runnable");
            // The handler may run this off the UI thread, so the stack reset and page count update
            // are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger2.debugIndented(1, "mPagerAdapterRefresher runnable On-UI-Thread");
                    // The backstack is emptied before the page count is recomputed for the new
                    // day.
                    backstack.resetStack();
                    pagerController.updatePageCount();
                    Logger2.debugIndented(-1, "(mPagerAdapterRefresher runnable On-UI-Thread)");
                }
            });
        }
    };
    public void forceAllPagesUpdate() {
        Logger2.debug("HHHHHHHHHHHHHHHHHH forceAllPagesUpdate");

        // The current page is saved before the adapter refresh so the same position can be
        // reselected afterwards.
        pageIndex = pagerController.currentPage;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.notifyDataSetChanged();
                // The saved page is restored only if it is still in range [0, pageCount);
                // otherwise the pager jumps to the last page.
                if (pageIndex < pagerAdapter.pageCount && pageIndex >= 0) {
                    pager.setCurrentItem(pageIndex, false);
                } else {
                    pagerController.scrollToLastPage();
                }
            }
        });
    }

    /*
     * *********************************************************************
     * A  c t i v i t y   l i f e c y c l e   &  b e h a v i o u r
     * *********************************************************************
     */

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getToolbarResId() {
        // -1 means this screen has no toolbar.
        return -1;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger2.debugIndented(1, "OnCreate()");

        super.onCreate(savedInstanceState);

        // When a profile upgrade is pending, control passes to StartActivity and this activity
        // finishes without creating the bottom bar or the billing helper.
        if (ProfileUpgrader.isUpgradeNeeded()) {
            startActivity(new Intent(this, StartActivity.class));
            finish();

        } else {
            navigationViews = new BottomBarController(MotherActivity.this);

            // A setup failure is only logged; the activity keeps working, and onResume still
            // queries through the same helper.
            services = new BillingInventory();
            try {
                services.startSetup(billingListener);
            } catch (final Exception e) {
                Logger2.warn(e, "@init G.services");
            }

            Logger2.outdent();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When onCreate finished for an upgrade, services is null, and the exception this raises
        // is caught and logged here.
        try {
            services.dispose();
        } catch (final Exception e) {
            Logger2.debug(e, "@destroy G.services");
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent e) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger2.debugIndented(1, "onKeyUp() (back button)");
            // The back runnable runs before the backstack is popped.
            runBackKeyRunnable();

            // Pop the last log type / date from the back stack
            final LogPagerController controller = pagerController;
            final BackstackState backStack = controller.activity.backstack;
            final LogsPagerActivity pagerActivity = controller.activity;
            Logger2.debug("popStackState (stack size:%d)", backStack.stack.size());
            final boolean popped;
            // An empty stack counts as not popped; otherwise the newest entry is removed and its
            // log type and date are restored through setLogType.
            if (backStack.stack.size() == 0) {
                popped = false;
            } else {
                final BackstackState.BackstackEntry entry = backStack.stack.get(backStack.stack.size() - 1);
                final int logsType = entry.logsType;
                final long date = entry.date;
                backStack.stack.remove(backStack.stack.size() - 1);
                Logger2.debugIndented(1, "popStackState logsType=%d, date=%s",
                        logsType, DateUtils.formatDate(date));
                // Backstack recording is off while the popped type and date are applied, and is
                // turned back on right after.
                backStack.recordingEnabled = false;
                pagerActivity.pagerController.setLogType(logsType, date);
                backStack.recordingEnabled = true;
                Logger2.outdent();
                popped = true;
            }

            // With nothing to pop, Back finishes the activity when the selected type is 3, and
            // otherwise returns to the last page.
            if (!popped) {
                if (controller.getSelectedType() == 3) {
                    Logger2.debug("BackStack empty, finishing the activity");
                    controller.activity.finish();
                } else {
                    controller.scrollToLastPage();
                }
            }
            // Back is always consumed here, so the platform's default Back handling never runs for
            // this activity.
            result = true;
        } else {
            // Other keys get the default handling first, then the back runnable.
            result = super.onKeyUp(keyCode, e);
            runBackKeyRunnable();
        }
        return result;
    }



    @Override
    public void onUserInteraction() {
        // The click runnable runs before the superclass hook, on every interaction and also on
        // leave hints.
        runUserClickRunnable();
        super.onUserInteraction();
    }


    @Override
    protected void onUserLeaveHint() {
        runUserClickRunnable();
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger2.debug("onPause()");

        // Cleared here, and set again on resume.
        currentInstance = null;


        Logger2.debug("\u2022\u2022\u2022\u2022\u2022\u2022 forgetTheMidnightReminder()");
        // The midnight refresh is only pending while the activity is resumed; onResume schedules
        // it again.
        handler.removeCallbacks(mPagerAdapterRefresher);

        // listenerCount is kept equal to the listener list size after each change, here and in
        // onResume.
        pagerController.listeners.remove(navigationViews);
        pagerController.listenerCount = pagerController.listeners.size();

        // Screen state detection
        final boolean screenOFF = !ScreenUtils
                .getScreenChecker().isScreenActive(
                        MotherActivity.this);
        // When the screen is off, the app is still treated as being in the foreground.
        AppData.inForeground = screenOFF;

        // The first day of the week is saved so onResume can tell whether it changed while paused.
        firstDayOfWeek = ProfilePrefs.IntPref.mFirstDayOfWeek.value;

        Logger2.debug("PostPause // mIsTopmostApplication=%b, screenOFF=%b",
                AppData.inForeground, screenOFF);

    }

    @Override
    protected void onResume() {
        Logger2.debugIndented(1, "~~~~~~~~~~~~~~~~~~~~~~~~~~ onResume()");

        // The window flags are set or cleared before super.onResume, according to the profile's
        // bypass-lockscreen setting.
        if (ProfilePrefs.BoolPref.mBypassLockscreen.value)
            getWindow()
                    .setFlags(
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        super.onResume();

        // Set after super.onResume, and cleared again in onPause.
        currentInstance = this;
        AppData.inForeground = true;

        AppData.loadConfiguration(this);

        // This pairs with the removal in onPause, so the bar is registered only once per resume.
        pagerController.listeners.add(navigationViews);
        pagerController.listenerCount = pagerController.listeners.size();

        navigationViews.setProfileIcon(ProfilePrefs.IntPref.mProfileIconResId.value);

        final TomatoTimer engine = AppData.getEngine();
        TomatoTimer.updateTimers();
        engine.checkTimerRanges();

        /*
         * The pager must be refreshed when the day changes, so a refresh is
         * scheduled for midnight.
         */
        handler.removeCallbacks(MotherActivity.this.mPagerAdapterRefresher);

        final Calendar now = Calendar.getInstance();
        // Counts the seconds since local midnight, then waits the rest of the day; for example, at
        // 22:30:15 nowSeconds is 81015 and the delay is 86400 - 81015 = 5385 s, or 5385000 ms.
        final int nowSeconds = 3600 * now.get(Calendar.HOUR_OF_DAY) + 60 * now.get(Calendar.MINUTE) + now.get(Calendar.SECOND);
        final long delayInSeconds = 3600 * 24 - nowSeconds;
        long timer = delayInSeconds * 1000;
        Logger2.debug(
                "\u2022\u2022\u2022\u2022\u2022\u2022 remindMeToRefreshThePagerAtMidnight() effect in %d s., current=%d s.",
                delayInSeconds, (long) nowSeconds);
        handler.postDelayed(MotherActivity.this.mPagerAdapterRefresher, timer);

        final int previousSize = pagerAdapter.pageCount;
        pagerController.updatePageCount();
        // The pages are rebuilt when the page count changed, or when the first day of the week or
        // first hour of the day changed; a saved value of -1 means there is nothing to compare
        // against yet.
        final boolean refreshNeeded =
                (previousSize != pagerAdapter.pageCount)
                        || (firstDayOfWeek != -1 && firstDayOfWeek != ProfilePrefs.IntPref.mFirstDayOfWeek.value)
                        || (firstHourOfDay != -1 && firstHourOfDay != ProfilePrefs.IntPref.mFirstHourOfDay.value);


        if (refreshNeeded)
            // All pages must be refreshed
            MotherActivity.this.forceAllPagesUpdate();
        else if (pageIndex < pagerAdapter.pageCount
                && pageIndex >= 0)
            pager.setCurrentItem(pageIndex, false);

        // The bars take the companion palette color of the profile's wall color.
        applyBarColors(getNavigationColor(), ProfilePrefs.BoolPref.mColorizeNavigationBar.value);

        /*
         * Inventory QUERY !
         */
        // The key data is not in this tree (empty keyCodes): decoding it throws, so the query is
        // guarded like the setup in onCreate and ends, as after a failed setup, in the listener's
        // failure branch; the purchase then stays as GlobalSettings has it.
        try {
            services.queryInventoryAsync(BillingInventory.getKey(), queryListener);
        } catch (final Exception e) {
            Logger2.warn(e, "@query G.services");
            // The synthetic result carries the exception text as its message, which the listener
            // then logs with the response code.
            queryListener.onQueryInventoryFinished(new IabResult(3, e.toString()), null);
        }

        // The bottom bar is told which page is current so it matches the pager after resuming.
        navigationViews.onPageSelected(pager.getCurrentItem());
        Logger2.outdent();

    }
}
