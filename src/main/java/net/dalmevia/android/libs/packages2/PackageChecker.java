package net.dalmevia.android.libs.packages2;

import android.content.Context;
import android.content.pm.PackageManager;

import net.dalmevia.android.libs.logging.Logger2;

/**
 * An utility to inspect a package in the system 
 */
public final class PackageChecker {

    /**
     * Checks if a given package is installed.
     * 
     * @param packageName the name of the package to check for
     * @return true If the package is installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // The +1 here is undone on both paths: outdent() on success, and a -1 branch line on
        // failure.
        Logger2.debugIndented(+1, "Checking package installation: '%s'", packageName);
        try {
            // Only whether this lookup succeeds matters. The returned info is discarded.
            context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            Logger2.outdent();
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.debugIndented(-1, "Package '%s' not installed", packageName);
            return false;
        }
    }
}
