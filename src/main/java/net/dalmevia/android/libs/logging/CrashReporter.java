/*
 * Catches uncaught throwables, logs them through Logger2, and turns the supplied logger's text
 * into a crash report. The handler first logs the throwable, then runs reportCrash on the main
 * thread. reportCrash writes the logger's toString output to crashlog.csv under the app's
 * external-storage data directory and, if the write succeeds, starts an e-mail with that file
 * attached through MailHelper2. Last, it hands the throwable to the wrapped handler, if there is
 * one.
 */
package net.dalmevia.android.libs.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.dalmevia.android.libs.MailHelper2;
import net.dalmevia.android.libs.files.FileUtils;

/** Utility classes to gracefully crash an application.
 * 
 */
public final class CrashReporter {

    /**
     * This handler will intercept the uncaught exception, gracefully
     * log the details, and then pass it to the original handler.
     *
     */
    public static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Context context;
        LogBase logger;
        /**
         * May be null, in which case reportCrash ends after its reporting steps and no other
         * handler receives the throwable.
         */
        Thread.UncaughtExceptionHandler defaultHandler;

        /** Creates the CrashHandler that will report the error.
         */
        public CrashHandler(Context context, LogBase logger, Thread.UncaughtExceptionHandler defaultHandler) {
            this.context = context;
            this.logger = logger;
            this.defaultHandler = defaultHandler;
        }

        /** Writes the log file and sends it by e-mail as an error report.
         */
        private void reportCrash(Thread t, Throwable e) {
            // The file is written only when external storage reports MEDIA_MOUNTED; otherwise just
            // an info line reaches the Android log, and the chaining below still runs.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Log.println(Log.INFO, "CrashCatcher", "Media not mounted, cannot generate the logs file");
            } else {
                // The file content is whatever logger.toString returns; for a BufferedLog that is
                // its CSV-like dump of retained entries, oldest first.
                String data = logger.toString();
                StringBuilder fileName = new StringBuilder();
                fileName.append(Environment.getExternalStorageDirectory());
                fileName.append("/Android/data/").append(context.getPackageName());
                fileName.append("/debug/");
                fileName.append("crashlog.csv");
                String path = fileName.toString();
                // The e-mail step runs only when writeFile reports success.
                if (!FileUtils.writeFile(path, data)) {
                    Log.println(Log.INFO, "CrashCatcher", "Error writing the logs file");
                } else {
                    String pkgName = "";
                    String version = "";
                    // If the lookup throws, pkgName and version stay empty, so the subject becomes
                    // "Crash report ( v.)".
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                                        context.getPackageName(), 0);
                        pkgName = context.getPackageName();
                        // For example, versionName "1.2" with versionCode 12 gives "1.2 (12)".
                        version = packageInfo.versionName + " (" + packageInfo.versionCode
                                        + ")";
                    } catch (PackageManager.NameNotFoundException e1) {
                    }

                    String subject = String.format("%s (%s v.%s)", "Crash report",
                                    pkgName, version);
                    String body = String.format("%s\nDevice:  %s %s\n. Android: %s",
                                    "Hello,\nThis app crashed on my device.\n\nFortunately it generated the attached error report before dying, and I know that:\n . you, nice people, will fix this very soon, thanks to the attached report;\n . you, nice people, won't use my email address in any context other than this only bug report.\n\n(Optionally) Here is a clue, or reproducible step-by-step to make this app crash:\n\n",
                                    Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);

                    String[] developerAddresses = { "crash.reports@mail.example", };
                    MailHelper2.sendEmail(context,
                                    "Sending error report",
                                    developerAddresses, subject,
                                    body, path);
                }
            }

            // Reached on every path above, after reporting, so the wrapped handler still gets the
            // original thread and throwable.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public final void uncaughtException(final Thread t, final Throwable e) {
            if (e.getCause() == null) {
                e.getMessage();
            } else {
                e.getCause().getMessage();
            }
            // Logged before reporting so that a logger registered with Logger2 already holds the
            // throwable and its cause's stack trace when its text is dumped to the file.
            Logger2.error(e, "(Uncaught exception)");

            // Reporting always runs on the main thread: directly when the crash happened there,
            // otherwise posted to the main looper.
            if (t == Looper.getMainLooper().getThread()) {
                reportCrash(t,e);
            } else {
                // post the actual call to the main thread, to make sure error
                // reporting takes place there
                Handler mH = new Handler(Looper.getMainLooper());
                // The crashing thread returns from uncaughtException right after posting;
                // reporting and the chained handler run later, when the main looper processes this
                // runnable.
                mH.post(new Runnable() {
                    public void run() {
                        reportCrash(t, e);
                    }
                });
            }
        }
    }
}
