/*
 * Installs a handler for uncaught exceptions, either process-wide or on the current thread, which
 * chains to whatever handler was installed before it. On a crash it logs the throwable, moves to
 * the main thread if needed, and writes the logger's text dump to crashlog.csv under the app's
 * storage root. It then hands that file to a mail helper, with a subject carrying the package name
 * and version and a body listing device details; only after that is the former handler called.
 * Registration does nothing when a CrashHandler is already in place.
 */
package net.dalmevia.android.libs.slogger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.libs.MailHelper2;
import net.dalmevia.android.libs.files.FileUtils;

/**
 * Register an uncaught exception handler that forges a mail after a crash, with a <tt>crashlog.csv</tt> file attached.
 * It will send the crashlog just before calling the former UncaughtExceptionHandler (from parameters).
 */
public class CrashCatcher {

    private static final String TAG = "CrashCatcher";

    /**
     * Register as the default UncaughtExceptionHandler.
     * Use <tt>registerThreadUncaughtExceptionHandler</tt> to register on a specific thread inside your code.
     *
     * @param context The app context.
     * @param logger  The BaseLogger that keep track of your crashing log.
     * @see #registerThreadUncaughtExceptionHandler(Context, BaseLogger)
     */
    public static void registerUncaughtExceptionHandler(Context context, BaseLogger logger) {
        Thread.UncaughtExceptionHandler currentUEH = Thread.getDefaultUncaughtExceptionHandler();

        // The instanceof check stops one CrashHandler from wrapping another, which would prepare
        // the report twice per crash. The previous default handler, possibly null, is kept for
        // chaining.
        if (!(currentUEH instanceof CrashHandler)) {
            CrashHandler caughtException = new CrashHandler(context, logger, Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(caughtException);
        }
    }

    /**
     * Register on the UncaughtExceptionHandler of the current thread
     *
     * @param context The app context.
     * @param logger  The BaseLogger that keep track of your crashing log.
     * @see #registerUncaughtExceptionHandler(Context, BaseLogger)
     */
    public static void registerThreadUncaughtExceptionHandler(Context context, BaseLogger logger) {
        // Thread.getUncaughtExceptionHandler() returns the thread group when no handler was set on
        // the thread, so the former handler here is normally non-null and the group's handling
        // still runs after the report.
        Thread.UncaughtExceptionHandler currentUEH = Thread.currentThread().getUncaughtExceptionHandler();

        if (!(currentUEH instanceof CrashHandler)) {
            CrashHandler caughtException = new CrashHandler(context, logger, currentUEH);
            Thread.currentThread().setUncaughtExceptionHandler(caughtException);
        }
    }

    /**
     * Posts the handling to the UI Thread when catching an exception from a separated thread.
     */
    public static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private static final String REPORT_MAIL_ADDRESS = "crash-reports@mail.example";
        private static final String REPORT_MAIL_SUBJECT = "Crash report";
        private static final String REPORT_MAIL_BODY = "Hello,\n"
                                                       + "This app crashed on my device.\n"
                                                       + "\n"
                                                       + "Fortunately it generated the attached error report before dying, and I know that:\n"
                                                       + " . you, nice people, will fix this very soon, thanks to the attached report;\n"
                                                       + " . you, nice people, won't use my email address in any context other than this only bug report.\n"
                                                       + "\n"
                                                       + "(Optionally) Here is a clue, or reproducible step-by-step to make this app crash:\n"
                                                       + "\n";
        private static final String MAIL_PICKER_TITLE = "Sending error report";
        private final Context mContext;
        BaseLogger mLogger;
        Thread.UncaughtExceptionHandler mFormerUEH;

        CrashHandler(Context context, BaseLogger logger, Thread.UncaughtExceptionHandler formerUEH) {
            mContext = context;
            mLogger = logger;
            mFormerUEH = formerUEH;
        }

        @Override
        public void uncaughtException(final Thread thread, final Throwable ex) {
            String exc_msg = ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage();
            Logger.e(ex, "(Uncaught exception)");
            // A crash off the main thread is posted to the main Looper, and uncaughtException
            // returns before the report is sent. The former handler runs only when that posted
            // task runs.
            if (thread != Looper.getMainLooper().getThread()) {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doIt(thread, ex);
                    }
                });
            } else {
                doIt(thread, ex);
            }
        }

        private void doIt(Thread thread, Throwable ex) {
            // The report is attempted first because the former handler may end the process.
            sendLogsByMail();
            if (mFormerUEH != null) {
                mFormerUEH.uncaughtException(thread, ex);
            }
        }

        private void sendLogsByMail() {
            // Any state other than MEDIA_MOUNTED, including read-only, skips the report entirely,
            // but the former handler still runs.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Log.println(Log.INFO, TAG, "Media not mounted, cannot generate the logs file");
                return;
            }

            // The dump comes from the logger's toString() and goes to the debug folder under the
            // storage root; a failed write stops the report before any mail is prepared.
            String csv_dump = this.mLogger.toString();
            String logs_file_path = GlobalSettings.getStorageRoot(mContext) + "/debug/" + "crashlog.csv";
            if (!FileUtils.writeFile(logs_file_path, csv_dump)) {
                Log.println(Log.INFO, TAG, "Error writing the logs file");
                return;
            }

            String pkgName = "";
            String pkgVersion = "";
            try {
                // If the package lookup fails, both strings stay empty and the subject reads
                // "Crash report ( v.)"; on success it reads, for example, "Crash report
                // (com.example.app v.1.2 (12))".
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                pkgName = mContext.getPackageName();
                pkgVersion = pInfo.versionName + " (" + pInfo.versionCode + ")";
            } catch (PackageManager.NameNotFoundException ignore) {
            }

            String mail_subject = String.format("%s (%s v.%s)", REPORT_MAIL_SUBJECT, pkgName, pkgVersion);
            // Appends device details to the fixed text; for example, with manufacturer M, model X1
            // and release 9, the lines read "Device:  M X1" and ". Android: 9".
            String mail_body = String.format("%s\n"
                                             + "Device:  %s %s\n"
                                             + ". Android: %s",
                    REPORT_MAIL_BODY,
                    Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);

            MailHelper2.sendEmail(mContext, MAIL_PICKER_TITLE, new String[]{REPORT_MAIL_ADDRESS}, mail_subject, mail_body, logs_file_path);
        }

    }
}
