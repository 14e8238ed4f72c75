/*
 * Launch step that runs before MotherActivity. When ProfileUpgrader reports that an upgrade is
 * needed, it registers permission requests and explains any missing storage permissions in a
 * dialog. Once those are handled or already granted, it runs the upgrader under an indeterminate
 * progress dialog, which reports back through onProgress, onError and onComplete. finishUpgrade
 * closes the progress dialog, then on success applies the chosen locale and opens MotherActivity;
 * it finishes this activity in both cases. Without an upgrade it loads the configuration and goes
 * straight to finishUpgrade.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.upgrade.ProfileUpgrader;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.dialogs.ButtonDialog;
import net.dalmevia.android.utils.dialogs.ImageMessageDialog;
import net.dalmevia.android.utils.dialogs.MessageDialog;
import net.dalmevia.android.utils.permissions.PermissionManager;
import net.dalmevia.android.utils.permissions.PermissionRequest;

public class StartActivity extends AppCompatActivity implements ProfileUpgrader.UpgradeListener {

    /**
     * Created only on the upgrade path in onCreate.
     */
    PermissionManager permissions;
    //
    ProgressDialog progressDialog;

    private void finishUpgrade(boolean success) {
        Logger2.debugIndented(1, "onUpgradeFinished continue:" + success);
        // close progress dialog
        try {
            // Dismissal is guarded and wrapped because the dialog may already be closed, as after
            // onError, or never created, as on the no-upgrade path.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            Logger2.warn(e, "Error when trying to close the progress dialog");
        }
        progressDialog = null;

        if (success) {
            // ---------- localization updates
            Resources res = getResources();
            Configuration conf = res.getConfiguration();

            // pick locale
            boolean useEnglish = ProfilePrefs.BoolPref.mForceEnglish.value;
            Locale systemLocale = Resources.getSystem().getConfiguration().locale;
            // The force-English flag overrides the system locale.
            Locale chosenLocale = useEnglish ? Locale.ENGLISH : systemLocale;
            // force locale if needed
            if (conf.locale != chosenLocale) {
                Locale.setDefault(chosenLocale);
                conf.locale = chosenLocale;
                res.updateConfiguration(conf, res.getDisplayMetrics());
            }

            // ---------- (end localization updates)

            Intent intent = new Intent(StartActivity.this, MotherActivity.class);
            // CLEAR_TOP closes activities above an existing MotherActivity in the task instead of
            // stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            StartActivity.this.startActivity(intent);
        }
        Logger2.debugIndented(-1, "(onUpgradeFinished)");
        // This activity finishes after success and after failure; on failure nothing else is
        // started.
        finish();
    }

    private void startUpgrade() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        ProfileUpgrader updater = new ProfileUpgrader(permissions);

        // Whether code 2, write storage, is granted decides forceSoundCheck.
        final boolean checkSound = permissions.isGranted(2);
        if (this == null) {
            throw new RuntimeException("Listener is null");
        }
        // The listener is set before execute so the progress, error and completion callbacks reach
        // this activity.
        updater.listener = this;
        updater.forceSoundCheck = checkSound;
        updater.execute();
    }

    @Override
    public final void onProgress(String step) {
        Logger2.debug(step);
        // Relies on startUpgrade having created progressDialog before the upgrader runs.
        progressDialog.setMessage(step);
    }

    @Override
    public final void onError(String errorMessage) {
        progressDialog.dismiss();
        final MessageDialog dialog = new MessageDialog(this, "Error", errorMessage);
        dialog.listener = new ButtonDialog.ActionListener() {

            @Override
            public final void onDialogAction(ButtonDialog dialog) {
            }

            @Override
            public final void onDialogActionWithData(ButtonDialog dialog, Bundle data) {
                // Closing the error message ends the activity through finishUpgrade(false) without
                // opening MotherActivity; the plain action callback above does nothing.
                finishUpgrade(false);
            }
        };
        dialog.setButtonType(ButtonDialog.ButtonType.OK);
        dialog.show();
    }

    @Override
    public final void onComplete() {
        finishUpgrade(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("onCreate");
        progressDialog = null;

        if (ProfileUpgrader.isUpgradeNeeded()) {
            permissions = new PermissionManager(this);

            // register permissions from required number
            permissions.register(1,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.permission_scan_storage_for_sounds),
                    null, null
            );

            permissions.register(2,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.permission_write_storage_for_sounds),
                    null, null
            );

            permissions.register(10,
                    Manifest.permission.READ_PHONE_STATE,
                    getString(R.string.permission_read_phone_state) ,
                    null, null
            );

            // collect the missing permissions and explain them before requesting
            PermissionManager manager = this.permissions;
            // Only codes 1 and 2 are checked here; code 10 is registered but not requested in this
            // step.
            int[] requestedCodes = { 1, 2 };
            String rationale = manager.context.getString(R.string.permission_rationale_init);
            List<String> missingPermissions = new ArrayList<>();
            List<Integer> missingCodes = new ArrayList<>();
            for (int i = 0; i < requestedCodes.length; i++) {
                int code = requestedCodes[i];
                PermissionRequest request = manager.getRequest(code);
                if (request != null && ContextCompat.checkSelfPermission(manager.context, request.permission) != PackageManager.PERMISSION_GRANTED) {
                    // Each missing permission adds a bullet paragraph: with both missing, the text
                    // is the base rationale followed by two bulleted reasons.
                    rationale = rationale + "\n\n\u2022 " + request.rationale;
                    missingPermissions.add(request.permission);
                    missingCodes.add(Integer.valueOf(code));
                }
            }
            if (missingPermissions.size() > 0) {
                // Copies the boxed codes into an int array for the dialog bundle; with only write
                // storage missing it is {2}.
                int[] codes = new int[missingCodes.size()];
                int size = missingCodes.size();
                for (int i = 0; i < size; i++) {
                    codes[i] = missingCodes.get(i);
                }
                String title = manager.context.getString(R.string.permission_rationale_title);
                int color = manager.context.getResources().getColor(R.color.colorPrimary);
                ImageMessageDialog rationaleDialog = new ImageMessageDialog(manager.context, title, rationale);
                // The dialog carries code 255 and the missing codes, and its dismissal goes to the
                // permission manager. A result with code 255 then starts the upgrade in
                // onRequestPermissionsResult.
                rationaleDialog.setTitleColor(color).setColorScheme(ButtonDialog.ColorScheme.DRKGRAY).hideIcon()
                        .alignTextLeft().setMessagePadding(16, 24, 16, 0).setButtonType(ButtonDialog.ButtonType.OK)
                        .setCompact().setScrollable(true).putInt("BUNDLE_PERMISSION_CODE", 255)
                        .putIntArray("BUNDLE_CODES", codes).setOnDismissListener(manager);
                rationaleDialog.show();
            }

            // With every requested permission already granted, no dialog is shown and the upgrade
            // starts at once.
            if (missingPermissions.size() == 0)
                startUpgrade();
        } else {
            // the locale step reads the profile's mForceEnglish, so the profile must be loaded
            AppData.loadConfiguration(this);
            finishUpgrade(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int permCode, String[] permissions, int[] grantResults) {
        Logger2.debug("onRequestResult code:%d", permCode);

        // activity specific
        if (permCode == 255) {
                startUpgrade();
        // generic handling
        }  else if (!this.permissions.onRequestPermissionsResult(permCode, permissions, grantResults)) {
            Logger2.debug("  code:%d not handled, calling parent method.", permCode);
            super.onRequestPermissionsResult(permCode, permissions, grantResults);
        }
    }

}
