/*
 * Hosts the preferences fragment in a toolbar-less screen. Dialog results with data are forwarded
 * to the fragment. On pause the state is broadcast to the wearable, and on stop the backup data is
 * marked as changed. A static currentInstance points to the live instance.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.os.Bundle;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.backupagent.NwBackupMan;
import net.dalmevia.android.clockworktomato.ui.fragments.PreferencesFragment;
import net.dalmevia.android.clockworktomato.wear2.WearBroadcaster;
import net.dalmevia.android.utils.dialogs.ButtonDialog;

/**
 * Administration of user preferences.
 */


public class PreferencesActivity extends DialogHostActivity implements ButtonDialog.ActionListener {

    /**
     * Set in onCreate and cleared in onDestroy only when it still points to this instance.
     */
    public static PreferencesActivity currentInstance = null;


    private PreferencesFragment fragment;

    /*
     ********************************************************************
     D I A L O G S
     ********************************************************************
     */

    @Override
    public void onDialogAction(final ButtonDialog dialog) {
        final int dlgTag = dialog.tag;
    }

    @Override
    public void onDialogActionWithData(final ButtonDialog dialog, final Bundle data) {
        // Dialogs with data are handled by the fragment, which must have been created or found in
        // onCreate.
        fragment.onDialogActionWithData(dialog, data);
    }




    /*
    ********************************************************************
    L i f e c y c l e
    ********************************************************************
     */

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_preferences;
    }

    @Override
    protected int getToolbarResId() {
        return -1;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;

        // On a fresh start a new fragment is added under the tag PREF_FRAGMENT. After recreation
        // the fragment manager restores it, so it is looked up by that same tag instead.
        if (savedInstanceState == null) {
            fragment = new PreferencesFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "PREF_FRAGMENT").commit();
        } else
            fragment = (PreferencesFragment)getSupportFragmentManager().findFragmentByTag("PREF_FRAGMENT");

    }

    @Override
    protected void onPause() {
        // The state is broadcast to the wearable before super.onPause, each time this screen
        // pauses.
        WearBroadcaster.broadcastState2(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        NwBackupMan.markDataChanged(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced this one, so the field is cleared only when
        // it still refers to this one.
        if (currentInstance == this)
            currentInstance = null;
        super.onDestroy();
    }
}
