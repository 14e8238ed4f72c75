/*
 * Gives the shared wear intent listener this app's notification path prefix.
 */
package net.dalmevia.android.clockworktomato.wear;

import net.dalmevia.android.libs.notification.WearIntentListener;

public class IntentSpawner extends WearIntentListener {
    @Override
    public final String getPathPrefix() {
        return "CWT_NOTIFICATION";
    }
}
