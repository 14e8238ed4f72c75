/*
 * Hosts the task list screen. On first creation it places a TasklistFragment in the content frame
 * and a TasklistDrawerFragment in the drawer frame, then routes menu actions, dialog callbacks and
 * loading requests to that tasklist fragment. It also drives Dropbox linking: the connect item
 * sets connectPending and starts OAuth2, refreshActivity finishes the handshake and stores the
 * token in the "dbprefs" preferences, and the disconnect item unlinks and clears that file along
 * with the per-profile filename settings. The dropboxOk, connectPending and refreshing fields are
 * shared by these paths and shape the menu built in onPrepareOptionsMenu. The floating button is
 * hidden while the drawer or a dialog is open and shown again afterwards.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dropbox.client2.android.AndroidAuthSession;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.BooleanSetting;
import net.dalmevia.android.clockworktomato.profiles.Features;
import net.dalmevia.android.clockworktomato.profiles.GlobalPreferences;
import net.dalmevia.android.clockworktomato.profiles.ProfilePreferences;
import net.dalmevia.android.clockworktomato.profiles.StringSetting;
import net.dalmevia.android.clockworktomato.storage.FileDates;
import net.dalmevia.android.clockworktomato.sync.dropbox.DropboxClient;
import net.dalmevia.android.clockworktomato.tasks.Tasklist;
import net.dalmevia.android.clockworktomato.tasks.TasklistLoader;
import net.dalmevia.android.clockworktomato.ui.fragments.TasklistDrawerFragment;
import net.dalmevia.android.clockworktomato.ui.fragments.TasklistFragment;
import net.dalmevia.android.libs.logging.Logger;
import net.dalmevia.android.utils.dialogs.BaseDialogFragment;
import net.dalmevia.android.utils.dialogs.DialogFragmentListener;
import net.dalmevia.android.utils.dialogs.TipsDialogFragment;
import net.dalmevia.android.utils.widgets.FloatingActionButton;

public class TasklistActivity extends NavDrawerActivity
            implements DialogFragmentListener {

    /**
     * Last known readiness of the Dropbox client. It is only updated when Dropbox is supported and
     * available; otherwise it keeps its previous value, which starts as false.
     */
    private boolean dropboxOk = false;
    /**
     * Set when the connect menu item starts OAuth2. refreshActivity consumes it once, calling
     * refresh(false) instead of reload(), and then clears it.
     */
    private boolean connectPending = false;
    /**
     * Set through setRefreshing. While true, the file menu icon shows the refreshing drawable
     * whatever the link state is.
     */
    private boolean refreshing = false;

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_tasklist;
    }

    @Override
    protected final int getToolbarResId() {
        return R.id.toolbar_widget;
    }

    @Override
    protected final CharSequence getNavTitle () {
        return this.getString(R.string.tasklist_ab_navdrawer_title);
    }

    @Override
    protected final CharSequence getTitleText () {
        return this.getString(R.string.tasklist_ab_title);
    }

    /**
     * Readiness is queried again only when Dropbox is both supported and available. In any other
     * case the cached dropboxOk is logged and returned unchanged.
     */
    public final boolean isDropboxOk () {
        if ((Features.isDropboxSupported()) &&
            (DropboxClient.isAvailable(this))) {
            dropboxOk = DropboxClient.getInstance().isReady(this);
        }
        Logger.debug("isDropboxOK (): " + dropboxOk);
        return dropboxOk;
    }

    /**
     * Returns false without querying the client when Dropbox support is off.
     */
    public final boolean isDropboxLinked () {
        boolean result = false;
        if (Features.isDropboxSupported()) {
            result = DropboxClient.isLinked(this);
        }
        return result;
    }

    /**
     * Captured once in onCreate and used by the dialog callbacks, which null-check it; the drawer
     * callbacks look the button up again instead.
     */
    FloatingActionButton fab;

    public final FloatingActionButton findFloatingButton() {
        return (FloatingActionButton) findViewById(R.id.floating_button);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments are added only on first creation, not when savedInstanceState carries earlier
        // state.
        if (savedInstanceState == null) {
            c().a()
                    .b(R.id.content_frame,
                            new TasklistFragment())
                    .b(R.id.drawer_frame,
                            new TasklistDrawerFragment())
                    .a();
        }

        fab = findFloatingButton();

        // The client is attached only under the same supported-and-available guard that
        // isDropboxOk and refreshActivity use.
        if ((Features.isDropboxSupported()) &&
             (DropboxClient.isAvailable(this))) {
            DropboxClient.getInstance()
                    .attach(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tasklist_menu, menu);
        return true;
    }

    @Override
    public void onNavDrawerClose (View drawer) {
        super.onNavDrawerClose(drawer);
        findFloatingButton().show();
    }

    @Override
    public void onNavDrawerOpen (View drawer) {
        super.onNavDrawerOpen(drawer);
        findFloatingButton().hide();
    }

    /**
     * Every case falls through to the superclass handler, so the returned value always comes from
     * super.onOptionsItemSelected, even when the item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TasklistFragment f;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_reload_todotxt:
                f = getTasklistFragment();
                f.reload();
                break;

            case R.id.menu_disconnect_from_dropbox:
                if (Features.isDropboxSupported()) {
                    Logger.debug("menu_disconnect_from_dropbox");
                    DropboxClient dropbox = DropboxClient.getInstance();

                    // The session is prepared before dropbox.api is read, and unlink is attempted
                    // only when the session is currently linked.
                    dropbox.prepareSession(this);

                    AndroidAuthSession session;
                    session = (AndroidAuthSession) dropbox.api.getSession();
                    if (session.isLinked()) {
                        session.unlink();
                    }
                    SharedPreferences dropboxPrefs
                            = this.getSharedPreferences("dbprefs",
                            MODE_PRIVATE);
                    // Clearing the whole dbprefs file removes the ACCESS_KEY and ACCESS_SECRET
                    // entries that refreshActivity writes.
                    dropboxPrefs.edit().clear().commit();

                    // clear all dropbox-file-related date settings
                    Logger.debugIndent(
                            1,
                            "clearDropboxFileDates()"
                    );
                    final SharedPreferences defaultPrefs = GlobalPreferences.get();

                    // Profiles 1 through 5 inclusive each lose their tasklist filename, and the
                    // remote file dates are reset to -1 on each pass. The global preferences'
                    // filename is cleared after the loop.
                    for (int profileId = 1;
                         profileId <= 5;
                         profileId++) {

                        final SharedPreferences profilePrefs = ProfilePreferences.get(profileId);

                        StringSetting.mTasklistFilename.clear(profilePrefs);
                        FileDates.setLastModified(this, "RemoteFile", -1);
                        FileDates.setLastSynced(this, "RemoteFile", -1);
                    }
                    StringSetting.mTasklistFilename.clear(defaultPrefs);
                    Logger.unindent();
                    this.e().f();
                }
                break;
            case R.id.menu_connect_with_dropbox:
                if (Features.isDropboxSupported()) {
                    Logger.debugIndent(1, "menu_connect_with_dropbox");
                    DropboxClient dropbox = DropboxClient.getInstance();
                    if (dropbox != null) {
                        // When the client cannot connect, a short toast is shown and
                        // connectPending is left as it was.
                        if (dropbox.canConnect(this)) {
                            // connectPending is raised before OAuth2 starts so that the next
                            // refreshActivity run refreshes the list instead of reloading it.
                            connectPending = true;
                            dropbox.prepareSession(this);
                            AndroidAuthSession session;
                            session = (AndroidAuthSession) dropbox.api.getSession();
                            session.startOAuth2Authentication(this);
                        } else {
                            Toast.makeText(this,
                                    R.string.bad_dropbox_communication,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Logger.error("Dropbox Client instance is null !");
                    }
                    // This closing log line runs on every branch inside the supported check,
                    // balancing the indent opened above.
                    Logger.debugIndent(-1, "~(menu_connect_with_dropbox)");
                }
                break;
            case R.id.help:
                String[] tips;
                // The tips come from a string array resource and are shown in a dialog under the
                // tips title.
                tips = getResources().getStringArray(R.array.task_creation_tips);
                this.showDialogFragment(
                        new TipsDialogFragment(this,
                                getString(R.string.tasklist_ab_tips),
                                tips));
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The link state decides which of the connect and disconnect items is visible and whether
        // the reload item reads as synchronize or reload. For example, linked and not refreshing
        // gives the cloud icon, hides connect, shows disconnect and titles the reload item as
        // synchronize.
        boolean connected = this.isDropboxLinked();

        if (refreshing) {
            menu.findItem(R.id.menu_file).setIcon(R.drawable.ic_ab_refreshing);
        } else {
            menu.findItem(R.id.menu_file).setIcon((connected)?R.drawable.ic_ab_cloud:R.drawable.ic_ab_file);
        }
        menu.findItem(R.id.menu_connect_with_dropbox).setVisible(!connected);
        menu.findItem(R.id.menu_disconnect_from_dropbox).setVisible(connected);
        menu.findItem(R.id.menu_reload_todotxt).setTitle(this.getString((connected)?R.string.tasklist_ab_synchronize_file:R.string.tasklist_ab_reload_file));

        return true;
    }

    /**
     * gets the tasklist fragment associated to this activity.
     *
     * @return a {@link TasklistFragment} instance.
     */
    public final TasklistFragment getTasklistFragment() {
        // The cast assumes the content frame holds the TasklistFragment added in onCreate.
        return (TasklistFragment) this.c().a(R.id.content_frame);
    }

    /**
     * Stores the flag that onPrepareOptionsMenu reads, then calls e().f().
     */
    public final void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        e().f();
    }


    /**
     * Replaces the list and the force flag on the tasklist fragment's loader, then calls load() on
     * it.
     */
    public final void loadTasklist(Tasklist newTasklist, boolean forceRefresh) {
        TasklistLoader loader = this.getTasklistFragment().loader;
        loader.tasklist = newTasklist;
        loader.forceRefresh = forceRefresh;
        loader.load();
    }

    @Override
    public final void onFragmentAttached(BaseDialogFragment fragment) {
    }

    @Override
    public final void onFragmentCreated(BaseDialogFragment fragment, Bundle savedInstanceState) {
        // Dialog creation events are handed on to the tasklist fragment together with the saved
        // state.
        this.getTasklistFragment().handleDialogResult(fragment, savedInstanceState);
    }

    @Override
    public final void onFragmentShown(BaseDialogFragment fragment) {
        super.onFragmentShown(fragment);
        if (fab != null) {
            fab.hide();
        }
    }

    @Override
    public final void onFragmentHidden(BaseDialogFragment fragment) {
        super.onFragmentHidden(fragment);
        if (fab != null) {
            fab.show();
        }
    }

    /**
     * After the superclass refresh and the status bar colouring, this completes a pending Dropbox
     * OAuth2 handshake when the session reports success, then either refreshes or reloads the task
     * list.
     */
    @Override
    protected final void refreshActivity() {
        super.refreshActivity();


        // The navigation bar is coloured too only when the mColorizeNavigationBar setting is on.
        setSystemBarColor(
                getResources().getColor(R.color.tasklist_statusbar_bg),
                BooleanSetting.mColorizeNavigationBar.value
        );

        if (Features.isDropboxSupported()) {
            if (DropboxClient.isAvailable(this)) {
                Logger.debug("checking dropbox need for authentication");
                DropboxClient dropbox = DropboxClient.getInstance();
                dropbox.prepareSession(this);

                AndroidAuthSession session;

                session = (AndroidAuthSession) dropbox.api.getSession();
                if (session.authenticationSuccessful()) {
                    try {
                        // finishAuthentication may throw IllegalStateException. It is caught so
                        // the failure only shows a long toast and a log entry, and the readiness
                        // check below still runs.
                        session.finishAuthentication();

                        String dbAccessToken = session.getOAuth2AccessToken();
                        if (dbAccessToken != null) {
                            final SharedPreferences dropboxPrefs = this
                                    .getSharedPreferences("dbprefs", MODE_PRIVATE);
                            final SharedPreferences.Editor editor = dropboxPrefs.edit();
                            // The access key is stored as the fixed marker "oauth2:" and the token
                            // itself is kept as the secret; nothing is written when the token is
                            // null.
                            editor.putString("ACCESS_KEY", "oauth2:");
                            editor.putString("ACCESS_SECRET", dbAccessToken);
                            editor.commit();
                        }
                    } catch (IllegalStateException e) {
                        Toast.makeText(this,
                                "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage(),
                                Toast.LENGTH_LONG).show();
                        Logger.exception(
                                e,
                                "Error authenticating"
                        );
                    }
                }
                // dropboxOk is updated here whether or not authentication has just completed.
                dropboxOk = dropbox.isReady(this);

                this.e().f();
            }
        }
        // A pending connect from the menu leads to refresh(false) once and is then cleared;
        // otherwise the list is reloaded.
        if (connectPending) {
            getTasklistFragment().refresh(false);
            connectPending = false;
        } else {
            getTasklistFragment().reload();
        }

    }

}
