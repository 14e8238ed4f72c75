package net.dalmevia.android.utils.permissions;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.dalmevia.android.libs.slogger.Logger;
import net.dalmevia.android.utils.dialogs.BundleDialog;

/**
 * Permissions management have always been a hassle because, even with the framework doing it every sensible work,
 * they still require an amount of code that -according to me- exceeds what an activity should do for managing solely
 * system permissions
 * Here, the idea is to have a standard procedure for requesting permission while avoiding redundant code -practically
 * all the boiler plate for permissions requesting-
 * This class acts like a system of cards, that keeps track of some basic and required knowledge about a permission
 * request action and on how the actions that depend on the granting or denying of the permission must/can be executed
 *
 */


// ============================================================================
//
public class PermissionManager implements DialogInterface.OnDismissListener {


    // ========================================================================
    //
    // Members
    //
    // ========================================================================
    //

    List<PermissionRequest> mPermissionRequests = new ArrayList<>();

    String mDialogTitle = "Permissions";
    String mPackPresentationMessage =
        "The application requires a few 'dangerous' actions to perform correctly. The next screen will present you a dialog asking for your approval regarding these actions:";
    String mPreRequestEndMessage =
        "The next screen will present you an authorization dialog regarding this permission.";
    public AppCompatActivity context;


    // ========================================================================
    //
    // Life cycle
    //
    // ========================================================================
    //
    public PermissionManager(AppCompatActivity activity) {
        context = activity;
    }


    public void setDialogMessages(String dialogTitle, String mPackPresentationMessage, String mPreRequestEndMessage) {
        Logger.d("setDialogMessages()");
        this.mDialogTitle = dialogTitle;
        this.mPackPresentationMessage = mPackPresentationMessage;
        this.mPreRequestEndMessage = mPreRequestEndMessage;
    }


    // ------------------------------------------------------------------------
    // Constants
    //
    // BUNDLE_REQUEST_PACK is the reserved request code used when requesting all the permissions
    // of a card pack at once; it cannot be used as a card id.

    public static final int BUNDLE_REQUEST_PACK        = 255;
    private static final String BUNDLE_PERMISSION_CODE = "BUNDLE_PERMISSION_CODE";
    private static final String BUNDLE_CODES           = "BUNDLE_CODES";


    // ========================================================================
    //
    // Actions
    //
    // ========================================================================
    //

    // ------------------------------------------------------------------------
    // Host methods
    //
    // ........................................................................
    // Requirements Management methods
    //
    /**
     * This method will be used to declare an action card, that describes the request that we want to request the
     * permission from the user
     *
     * @param internalPermissionId the ID that you will need in later calls and that correspond to the virtual card that you create here
     * @param permission           the name of the Android permission to request
     * @param explanation          the message to be presented in the request pre-dialog, that provides the request explanation
     * @param permittedRunnable    the block to execute when permission is granted
     * @param deniedRunnable       the block to execute when permission is denied
     */
    public void register(int internalPermissionId, String permission, String explanation,
                                  Runnable permittedRunnable, Runnable deniedRunnable) {

        Logger.d("register %d %s", internalPermissionId, permission);
        if (internalPermissionId == BUNDLE_REQUEST_PACK)
            throw new RuntimeException("Cannot use this reserved code id " + BUNDLE_REQUEST_PACK);
        PermissionRequest card = getRequest(internalPermissionId);
        if (card != null)
            mPermissionRequests.remove(card);
        mPermissionRequests.add(new PermissionRequest(
            internalPermissionId, permission, explanation, permittedRunnable,
            deniedRunnable));
    }


    /**
     * This method can be used at the beginning of the activity to present a list of all the permissions that we are
     * going to requests.
     * The signature is meant to be called upon users codes, we don't provide a version which works upon PermissionRequests
     *
     * @param internalPermissionIds an array of permission card "codes"
     * @return true if some permissions still had to be requested and the dialog was shown
     */
    public boolean showDialogForCardPack(int[] internalPermissionIds) {

        Logger.d("showDialogForCardPack()");
        String message = mPackPresentationMessage;

        List<String> permissions = new ArrayList<>();
        List<Integer> codelist = new ArrayList<>();
        for (int code : internalPermissionIds) {
            PermissionRequest card = getRequest(code);
            if (card == null)
                continue;
            if (ContextCompat.checkSelfPermission(context, card.permission) == PackageManager.PERMISSION_GRANTED)
                continue;
            message = message + "\n\n\u2022 " + card.rationale;
            permissions.add(card.permission);
            codelist.add(code);
        }
        if (permissions.size() > 0) {
            int[] codes = new int[codelist.size()];
            for (int i = 0, count = codelist.size(); i < count; i++)
                codes[i] = codelist.get(i);
            Bundle bundle = new Bundle();
            bundle.putInt(BUNDLE_PERMISSION_CODE, BUNDLE_REQUEST_PACK);
            bundle.putIntArray(BUNDLE_CODES, codes);
            // the permissions are requested when the dialog is dismissed
            new AlertDialog.Builder(context)
                .setTitle(mDialogTitle)
                .setMessage(message)
                .setOnDismissListener(new ExtendedOnDismissListener(bundle))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        }
        return permissions.size() > 0;
    }


    // ------------------------------------------------------------------------
    // Client methods
    //
    /**
     * this method will answer the question: "Is the card permitted?" and will return true if
     * the permission was granted, false instead
     *
     * @param internalPermissionId the ID that you will need in later calls and that correspond to the virtual card that you create here
     * @return if the permission is -already- granted
     */
    public boolean isGranted(int internalPermissionId) {
        Logger.d("checkIfCardPermitted %d", internalPermissionId);
        PermissionRequest card = getRequest(internalPermissionId);
        if (card == null)
            throw new RuntimeException("Permission requested with unprepared request code " + internalPermissionId);
        return ContextCompat.checkSelfPermission(context, card.permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * This method will be used to actually attempt to do the stuff. If this method is called several times, then that's
     * just what will happen. No forced controls will happen inside the method, just the appropriate calls to methods
     * for making the appropriate actions
     *
     * @param internalPermissionId the ID that you will need in later calls and that correspond to the virtual card that you create here
     */
    public void requestPermission(int internalPermissionId) {

        // the permission card must exist
        Logger.d("doIfPermitted %d", internalPermissionId);
        PermissionRequest card = getRequest(internalPermissionId);
        if (card == null)
            throw new RuntimeException("Permission requested with unprepared request code " + internalPermissionId);

        // first question: is the permission already granted ?
        if (ContextCompat.checkSelfPermission(context, card.permission) != PackageManager.PERMISSION_GRANTED) {

            Logger.d("Permission not granted yet");

            // Since this particular permission was previously denied, do they want an explanation ?
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, card.permission)) {
                Logger.d("Should show rationale");

                // explain with a dialog, the permission is requested when it is dismissed
                String title = mDialogTitle;
                String message;
                message = card.rationale + "\n\n" + mPreRequestEndMessage;
                Bundle bundle = new Bundle();
                bundle.putInt(BUNDLE_PERMISSION_CODE, card.mPermissionRequestCode);
                new AlertDialog.Builder(context)
                    .setTitle(mDialogTitle)
                    .setMessage(message)
                    .setOnDismissListener(new ExtendedOnDismissListener(bundle))
                    .setPositiveButton(android.R.string.ok, null).show();


            } else {
                // no explanation needed, just trigger the system dialog box

                Logger.d("Requesting permissions");
                ActivityCompat.requestPermissions(
                    context, new String[]{card.permission}, card.mPermissionRequestCode);
            }

        } else {
            // the permission is already granted, we can do whatever the card says
            Logger.d("Permission granted, no need to ask");
            Logger.d("permission %d granted", internalPermissionId);
            if (card.mPermittedRunnable != null)
                card.mPermittedRunnable.run();
        }
    }


    // ------------------------------------------------------------------------
    // Internal handy method for "finding" the right permission card for its ID
    //
    public PermissionRequest getRequest(int internalPermissionId) {
        for (int i = 0, count = mPermissionRequests.size(); i < count; i++) {
            PermissionRequest card = mPermissionRequests.get(i);
            if (card.mPermissionRequestCode == internalPermissionId)
                return card;
        }
        return null;
    }


    // ------------------------------------------------------------------------
    // Result Handler
    //
    public boolean onRequestPermissionsResult(int internalPermissionId, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.d("handleResult %d", internalPermissionId);
        if (internalPermissionId == BUNDLE_REQUEST_PACK)
            return true;
        PermissionRequest card = getRequest(internalPermissionId);
        if (card == null)
            return false;

        boolean granted = false;
        for (int i = 0, count = permissions.length; i < count; i++) {
            if (permissions[i].equals(card.permission) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                granted = true;
        }
        if (granted) {
            Logger.d("result: granted");
            if (card.mPermittedRunnable != null)
                card.mPermittedRunnable.run();
        } else {
            Logger.d("result: denied");
            if (card.mDeniedRunnable != null)
                card.mDeniedRunnable.run();
        }
        return true;
    }


    // A rationale dialog of the host (a BundleDialog) carries the request in its bundle.
    @Override
    public void onDismiss(DialogInterface dialog) {
        new ExtendedOnDismissListener(((BundleDialog) dialog).bundle).onDismiss(dialog);
    }


    private class ExtendedOnDismissListener implements DialogInterface.OnDismissListener {

        Bundle mParams;


        public ExtendedOnDismissListener(Bundle params) {
            super();
            this.mParams = params;
        }


        @Override
        public void onDismiss(DialogInterface dialog) {
            int internalPermissionId = mParams.getInt(BUNDLE_PERMISSION_CODE, -1);

            // handling request to request EVERY stuff ?
            // We do this with this "special" path and a "special" code because this is handy
            // and as the special code is fully internal, no chance to run into conflicts
            if (internalPermissionId == BUNDLE_REQUEST_PACK) {
                int[] codes = mParams.getIntArray(BUNDLE_CODES);
                if (codes == null)
                    codes = new int[]{};
                String[] permissions = new String[codes.length];
                for (int i = 0, count = codes.length; i < count; i++) {
                    PermissionRequest card = getRequest(codes[i]);
                    if (card != null)   // if the code given does not match to a real card, we don't do anything
                        permissions[i] = card.permission;
                }
                ActivityCompat.requestPermissions(context, permissions, BUNDLE_REQUEST_PACK);

            } else {
                // just do the usual and expected stuff
                PermissionRequest card = getRequest(internalPermissionId);
                if (card != null)
                    ActivityCompat.requestPermissions(context, new String[]{card.permission}, card.mPermissionRequestCode);
            }
        }
    }

} // class PermissionManager
