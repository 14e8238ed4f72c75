/*
 * Hosts the settings fragment in one container and publishes the live activity through the static
 * instance field, which is set on creation and cleared on destruction.
 */
package net.dalmevia.android.clockworktomato.profiles;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.dalmevia.android.clockworktomato.R;

/**
 * Encloser Activity for front-facing Settings UI.
 */

public class PreferencesActivity extends FragmentActivity {

    /**
     * Holds the most recently created activity, or null once it is destroyed.
     */
    public static PreferencesActivity instance;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.preferences_encloser);
        // Adds the fragment only on a fresh start, because after recreation the fragment manager
        // restores the existing one and adding again would stack a second copy.
        if (null == savedInstanceState) {
            getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentcontainer, new PreferencesFragment())
                .commit();
        }
    }

    @Override
    protected void onDestroy () {
        // Clears the field only if it still refers to this activity, since a newer one may already
        // have replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

}
