/*
 * Task list screen with a navigation drawer and optional Dropbox sync. On first creation it places
 * a TasklistFragment in the content frame and a TasklistNavFragment in the drawer frame. Sorting,
 * reloading, syncing and dialog data are all passed to the content fragment found by
 * getTaskListFragment. The options menu is rebuilt from the Dropbox access check and the syncing
 * flag whenever setSyncing, a resume refresh or a disconnect invalidates it. The floating button
 * hides while a dialog or the drawer is open.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dropbox.core.android.Auth;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.backup.dropbox.DropboxBaseActivity;
import net.dalmevia.android.clockworktomato.backup.dropbox.DropboxClientHolder;
import net.dalmevia.android.clockworktomato.backup.dropbox.DropboxDisconnectTask;
import net.dalmevia.android.clockworktomato.model.TaskList;
import net.dalmevia.android.clockworktomato.model.TaskSort;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.sync.DropboxSync;
import net.dalmevia.android.clockworktomato.sync.LocalSyncState;
import net.dalmevia.android.clockworktomato.ui.fragments.TasklistFragment;
import net.dalmevia.android.clockworktomato.ui.fragments.TasklistNavFragment;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.dialogs.ButtonDialog;
import net.dalmevia.android.utils.dialogs.TipsDialog;
import net.dalmevia.android.utils.widgets.FloatingActionButton;

// Activity for the task list, with a navigation drawer
public class TasklistNavDrawerActivity extends DropboxBaseActivity implements ButtonDialog.ActionListener {
    //-------------------------------------------------------------------------
    // ------ Members
    //-------------------------------------------------------------------------

    private boolean dropboxReady = false;
    /**
     * When set, the next resume reloads tasks instead of syncing, and the flag is then cleared.
     */
    private boolean refreshPending = false;


    /**
     * Drives the refreshing icon in onPrepareOptionsMenu; it is changed only through setSyncing.
     */
    private boolean syncing = false;

    /**
     * Cached in onCreate for the dialog hooks; the drawer handlers look the button up again with
     * getFab.
     */
    FloatingActionButton fab;

    @Override protected final void onResumeRefresh() {
        super.onResumeRefresh();
        // Bar colours are reapplied on every resume refresh from the tasklist status bar colour
        // and the profile's mColorizeNavigationBar flag.
        applyBarColors(getResources().getColor(R.color.tasklist_statusbar_bg), ProfilePrefs.BoolPref.mColorizeNavigationBar.value);

        //------------------------------------------------------------
        // check that Dropbox is ready if premiuim version
        //------------------------------------------------------------
        if (GlobalSettings.isPremiumAvailable()) {
            Logger2.debug("checking dropbox need for authentication");
            dropboxReady = isLinked();
            // Invalidating the menu makes onPrepareOptionsMenu show the connect or disconnect item
            // for the current link state.
            supportInvalidateOptionsMenu();
        }

        // on resume,
        if (refreshPending) {
            getTaskListFragment().reloadTasks(false);
            refreshPending = false;
        }
        // sync
        else {
            getTaskListFragment().syncTasks();
        }
    }

    //-------------------------------------------------------------------------
    // ------ Appliers
    //-------------------------------------------------------------------------

    public final void applySort(TaskSort.SortMode sortMode, boolean showCompleted) {
        // Changes go to the fragment's TaskList directly and take effect through its refresh, so
        // the fragment must already sit in the content frame.
        TaskList taskList = getTaskListFragment().taskList;
        taskList.sortMode = sortMode;
        taskList.showCompleted = showCompleted;
        taskList.refresh();
    }

    //-------------------------------------------------------------------------
    // ------ Implementation of ActionListener for DialogButtons
    //-------------------------------------------------------------------------

    @Override
    public final void onDialogAction(ButtonDialog instance) {
    }

    /**
     * Dialog results carrying data are handled by the task list fragment; actions without data are
     * ignored.
     */
    @Override
    public final void onDialogActionWithData(ButtonDialog instance, Bundle data) {
        // forwards to tasklist fragment
        getTaskListFragment().onDialogActionWithData(instance, data);
    }

    public final void setSyncing(boolean isSyncing) {
        this.syncing = isSyncing;
        // The menu is invalidated so the file icon switches to or from the refreshing icon.
        supportInvalidateOptionsMenu();
    }

    @Override
    public final void onDialogShown(ButtonDialog instance) {
        // The base hook runs first, then the floating button is hidden until the dialog is
        // dismissed.
        super.onDialogShown(instance);
        if (fab != null)
            fab.hide();
    }

    @Override
    public final void onDialogDismissed(ButtonDialog instance) {
        super.onDialogDismissed(instance);
        if (fab != null)
            fab.show();
    }

    //-------------------------------------------------------------------------
    // ------ Getters/Setters
    //-------------------------------------------------------------------------

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_tasklist;
    }

    @Override
    protected final int getToolbarResId() {
        return R.id.toolbar_widget;
    }

    @Override
    protected final CharSequence getDrawerOpenTitle() {
        return getString(R.string.tasklist_ab_navdrawer_title);
    }

    @Override
    protected final CharSequence getDrawerClosedTitle() {
        return getString(R.string.tasklist_ab_title);
    }

    public final boolean checkDropboxReady() {
        // Unlike hasDropboxAccess, this also needs a network connection: a linked premium install
        // that is offline yields false. It also updates dropboxReady.
        dropboxReady = GlobalSettings.isPremiumAvailable() && isLinked() && DropboxSync.isNetworkConnected(this);
        Logger2.debug("isDropboxOK (): " + dropboxReady);
        return dropboxReady;
    }

    public final boolean hasDropboxAccess() {
        // Ignores connectivity, so the menu reflects the linked state even while offline.
        return GlobalSettings.isPremiumAvailable() && isLinked();
    }

    public final FloatingActionButton getFab() {
        return  (FloatingActionButton) findViewById(R.id.floating_button);
    }

    //-------------------------------------------------------------------------
    // ------ Activity Lifecycle
    //-------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //------------------------------------------------------------
        // Inflating tasklist fragment and tasklist menu fragment
        //------------------------------------------------------------

        if (savedInstanceState == null) {
            // Fragments are added only on first creation. After recreation the fragment manager
            // restores them, and replacing again would create fresh instances.
            getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, new TasklistFragment())
                        .replace(R.id.drawer_frame, new TasklistNavFragment())
                        .commit();
        }

        fab = getFab();
    }

    //-------------------------------------------------------------------------
    // ------ Options Menu Lifecycle
    //-------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tasklist_menu, menu);
        return true;
    }

    @Override
    public void onNavDrawerClose(View drawerView) {
        super.onNavDrawerClose(drawerView);
        getFab().show();
    }

    @Override
    public void onNavDrawerOpen(View drawerView) {
        super.onNavDrawerOpen(drawerView);
        getFab().hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            //-------------------------------------------------------------------------
            // ------ File menu
            case R.id.menu_reload_todotxt:
                getTaskListFragment().syncTasks();
                break;

            case R.id.menu_disconnect_from_dropbox:
                //only possible on premium version
                if (GlobalSettings.isPremiumAvailable()) {
                    // Disconnecting first removes ACCESS_SECRET from the dbprefs preferences, then
                    // clears sync bookkeeping, then runs the disconnect task.
                    getSharedPreferences("dbprefs", Context.MODE_PRIVATE)
                            .edit()
                            .remove("ACCESS_SECRET")
                            .commit();

                    Logger2.debugIndented(1, "clearDropboxFileDates()");
                    // The current preferences are kept so mTasklistFilename can be reloaded from
                    // them after looping over profiles 1 to 5.
                    SharedPreferences keepProfile = ProfilePrefs.getPrefs();
                    for (int i = 1; i <= 5; i++) {
                        SharedPreferences prefs = ProfileManager.getProfilePreferences(i);
                        ProfilePrefs.StringPref.mTasklistFilename.load(prefs);
                        // For each profile, the stored sync date and size under the RemoteFile key
                        // are reset to -1.
                        LocalSyncState.setLastSyncDate(this, "RemoteFile", -1L);
                        LocalSyncState.setLastSyncSize(this, "RemoteFile", -1L);
                    }
                    ProfilePrefs.StringPref.mTasklistFilename.load(keepProfile);
                    Logger2.outdent();

                    //
                    Runnable onSuccess = new Runnable() {
                        @Override public final void run() {
                            // Runs when the disconnect task succeeds: drops the shared client,
                            // marks Dropbox as not ready and refreshes the menu so the connect
                            // item returns.
                            DropboxClientHolder.client = null;
                            dropboxReady = false;
                            supportInvalidateOptionsMenu();
                        }
                    };
                    Logger2.debug("Dbx - disconnect_from_dropbox (step1)");
                    (new DropboxDisconnectTask(onSuccess)).execute();
                    Logger2.debugIndented(-1, "~(Dbx - disconnect_from_dropbox (step1))");
                }
                break;

            case R.id.menu_connect_with_dropbox:
                //only possible on premium version
                if (GlobalSettings.isPremiumAvailable()) {
                    Logger2.debugIndented(1, "Dbx - connect_with_dropbox");
                    // Starts the Dropbox OAuth2 flow; the link state is read again by isLinked in
                    // the next onResumeRefresh.
                    Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
                    Logger2.debugIndented(-1, "~(Dbx - connect_with_dropbox)");
                }
                break;

            //-------------------------------------------------------------------------
            // ------ Help menu
            case R.id.help:
                String tips[] = getResources().getStringArray(R.array.task_creation_tips);
                showDialog(new TipsDialog(this, getString(R.string.tasklist_ab_tips), tips));
                break;
        }

        // Every item, handled above or not, is also passed to super and its result returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean hasAccess = hasDropboxAccess();

        // File menu icon depends on syncstate & link status
        if (syncing) {
            // While syncing, the refreshing icon takes precedence over the link-based cloud or
            // file icon.
            menu.findItem(R.id.menu_file).setIcon(R.drawable.ic_ab_refreshing);
        } else {
            menu.findItem(R.id.menu_file).setIcon(hasAccess ? R.drawable.ic_ab_cloud : R.drawable.ic_ab_file);
        }
        // Dropbox menu items depend on link status
        menu.findItem(R.id.menu_connect_with_dropbox).setVisible(!hasAccess);
        // Exactly one of connect and disconnect is visible, keyed on the same access check.
        menu.findItem(R.id.menu_disconnect_from_dropbox).setVisible(hasAccess);

        // reload/synchronize label depends on link status
        menu.findItem(R.id.menu_reload_todotxt).setTitle(
                getString(
                  hasAccess
                   ? R.string.tasklist_ab_synchronize_file
                   : R.string.tasklist_ab_reload_file)
        );

        // Returning true keeps the menu displayed.
        return true;
    }

    public final TasklistFragment getTaskListFragment() {
        // Returns whatever fragment sits in the content frame, cast to TasklistFragment; it is
        // null until the transaction from onCreate has been executed.
        return (TasklistFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
