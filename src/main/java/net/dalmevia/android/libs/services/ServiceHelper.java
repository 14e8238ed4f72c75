/*
 * Checks whether a service class appears among the running services, and starts a service in
 * another installed package by explicit component, optionally adding an action and a JSON string
 * extra under EXTRA_CONTENT.
 */
package net.dalmevia.android.libs.services;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import net.dalmevia.android.libs.packages.PackMan;
import net.dalmevia.android.libs.slogger.Logger;

public class ServiceHelper {
    public static final String EXTRA_CONTENT = "EXTRA_CONTENT";

    public static boolean isServiceRunning(Context context, String full_service_class_name) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean running = false;
        // Integer.MAX_VALUE asks for every running service the system reports. Matching compares
        // only the fully qualified class name, so the package that hosts the service is not
        // checked.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (full_service_class_name.equals(service.service.getClassName())) {
                running = true;
                break;
            }
        }
        Logger.d("isServiceRunning() %s: %b ", full_service_class_name, running);
        return running;
    }

    public static boolean fireService(@NonNull Context context, @NonNull String dst_package_name,
                                      @NonNull String dst_class_name, String action, String jsoned_content) {
        Logger.d("fireService %s (%s)", dst_class_name, action);
        if (jsoned_content != null) {
            Logger.d("content: %s", jsoned_content);
        }
        // Returns false without starting anything when the target package is absent. A later true
        // only means the start request was issued, not that the service actually ran.
        if (!PackMan.isPackageInstalled(context, dst_package_name)) {
            Logger.d("Service not installed, aborting.");
            return false;
        }

        Intent intent = new Intent();

        if (action != null) {
            intent.setAction(action);
        }
        intent.setComponent(new ComponentName(dst_package_name, dst_class_name));

        if (jsoned_content != null) {
            intent.putExtra(EXTRA_CONTENT, jsoned_content);
        }

        /* Do start */
        context.startService(intent);
        return true;
    }
}
