/*
 * Keeps one ButtonDialog alive across pause and resume for subclass activities. showDialog records
 * the dialog, sends its lifecycle callbacks to the overridable onDialogShown and onDialogDismissed
 * hooks, and sends its button actions to the activity itself. onPause records the dialog's class
 * name and saved state, then dismisses it. onPostResume rebuilds a dialog of that class by
 * reflection and shows it again. onSaveInstanceState and onCreate carry the same two values
 * through activity recreation under fixed bundle keys.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.dialogs.ButtonDialog;

// generic dialog host utilities
public abstract class DialogHostActivity extends ToolbarActivity implements ButtonDialog.ActionListener {

    // dialog state management
    ButtonDialog currentDialog;
    /**
     * Fully qualified class name of the dialog to rebuild on resume; null means there is nothing
     * to restore.
     */
    String dialogType;
    /**
     * State bundle returned by the dialog's onSaveInstanceState, handed to onRestoreInstanceState
     * of the rebuilt dialog.
     */
    Bundle dialogData;

    //-------------------------------------------------------------------------
    // ------ Runs a dialog
    //-------------------------------------------------------------------------

    public final void showDialog(ButtonDialog dialog) {
        currentDialog = dialog;
        dialog.lifecycleListener = new ButtonDialog.LifecycleListener() {
            @Override
            public final void onDialogShown(ButtonDialog dialog) {
                DialogHostActivity.this.onDialogShown(dialog);
            }

            @Override
            public final void onDialogDismissed(ButtonDialog dialog) {
                DialogHostActivity.this.onDialogDismissed(dialog);
                // Cleared after the hook runs, so overrides of onDialogDismissed still see the
                // reference set, and a later onPause saves nothing.
                DialogHostActivity.this.currentDialog = null;
            }
        };
        // Button actions go to this activity, whose ActionListener methods subclasses implement.
        currentDialog.listener = this;
        currentDialog.show();
    }

    public void onDialogShown(ButtonDialog instance) {}

    public void onDialogDismissed(ButtonDialog instance) {}

    //-------------------------------------------------------------------------
    // ------ Activity Lifecycle
    //-------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // --------- activate currentDialog
        if (savedInstanceState != null)
        {
            // dialog
            if ( savedInstanceState.keySet().contains("baseactivity_bundledialog_type") ) {
                dialogType = savedInstanceState.getString("baseactivity_bundledialog_type");
                dialogData = savedInstanceState.getBundle("baseactivity_bundledialog_data");
            } else {
                // A saved bundle without the type key means no dialog was open when the state was
                // saved.
                dialogType = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // --------- save currentDialog, if present
        if (currentDialog != null) {
            try {
                // class is the class of the dialog
                dialogType = currentDialog.getClass().getName();
                dialogData = currentDialog.onSaveInstanceState();
                // The dialog window is not kept while paused; it is recreated in onPostResume. Any
                // failure while saving or dismissing is ignored so pausing continues.
                currentDialog.dismiss();
            } catch (Exception e) {
                ;
            }
        } else {
            dialogType = null;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // --------- restore currentDialog, if present
        if (dialogType != null) {
            try {
                Class<?> c = Class.forName(dialogType);
                // Restoring needs a public constructor taking a single Activity. A dialog class
                // without one raises NoSuchMethodException, which is logged, and the dialog is not
                // shown again.
                Constructor<?> cons = c.getConstructor( new Class[] { Activity.class } );
                ButtonDialog dialog = (ButtonDialog) cons.newInstance(this);
                dialog.onRestoreInstanceState(dialogData);
                showDialog(dialog);
            } catch (ClassNotFoundException e) {
                Logger2.warn(e, "Restoring dialog");
            } catch (NoSuchMethodException e) {
                Logger2.warn(e, "Restoring dialog");
            } catch (InstantiationException e) {
                Logger2.warn(e, "Restoring dialog");
            } catch (IllegalAccessException e) {
                Logger2.warn(e, "Restoring dialog");
            } catch (IllegalArgumentException e) {
                Logger2.warn(e, "Restoring dialog");
            } catch (InvocationTargetException e) {
                Logger2.warn(e, "Restoring dialog");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ---------- save currentDialog
        if ( dialogType != null) {
            outState.putString("baseactivity_bundledialog_type", dialogType);
            outState.putBundle("baseactivity_bundledialog_data", dialogData);
        }

    }

}
