/*
 * Wraps package-manager lookups for installation checks and the running app's own package name.
 */
package net.dalmevia.android.libs.packages;

import android.content.Context;
import android.content.pm.PackageManager;

import net.dalmevia.android.libs.slogger.Logger;

// ============================================================================
//
/**
 * Collection of global library wrapper methods
 */
public class PackMan {


    public static boolean isPackageInstalled (Context context, String packagePath) {
        // the first argument of Logger.d is an indentation change
        Logger.d(1, "Checking package installation: '%s'", packagePath);
        // getPackageInfo throws NameNotFoundException for an absent package, so returning normally
        // means it is installed.
        try {
            context.getPackageManager().getPackageInfo(packagePath, PackageManager.GET_ACTIVITIES);
            // Both exits lower the indentation raised above, this one by unindent and the other by
            // -1, keeping the log balanced.
            Logger.unindent();
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(-1, "Package '%s' not installed", packagePath);
            return false;
        }
    }


    public static String getInstallPackageName(Context context) {
        return context.getPackageName();
    }

} // class PackMan
