package net.dalmevia.android.libs.services2;

import android.app.ActivityManager;
import android.content.Context;

import net.dalmevia.android.libs.logging.Logger2;

/**
 * An utility to inspect a service in the system 
 */
public final class ServiceChecker {

    /**
     * Check if a given service is running.
     * 
     * @param serviceName the name of the service to check for
     * @return true If the service is running.
     */
    public static boolean isServiceRunning2(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isRunning = false;
        // Integer.MAX_VALUE asks for every running service rather than a capped count.
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches the full class name exactly, so serviceName must be fully qualified. A
            // simple name never matches.
            if (serviceName.equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        Logger2.debug("isServiceRunning() %s: %b ", serviceName, isRunning);
        return isRunning;
    }
}
