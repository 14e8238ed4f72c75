/*
 * Opens the watch design screen when both listed packages are installed and the store page
 * otherwise, then finishes at once so Back does not return here.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.libs.packages2.PackageChecker;

public class PrefsWatchStarterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("onCreate");

        Intent intent;
        if ( PackageChecker.isPackageInstalled(this,"com.google.android.wearable.app")
            && PackageChecker.isPackageInstalled(this,"net.dalmevia.android.cwtwear") )
            intent = new Intent(this, PrefsWatchDesignActivity.class);
        else
            intent = new Intent(this, PrefsWatchToTheStoreActivity.class);
        startActivity(intent);
        finish();
    }

}
