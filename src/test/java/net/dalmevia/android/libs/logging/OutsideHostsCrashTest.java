/*
 * Checks the crash path. The default uncaught-exception handler must be
 * CrashReporter.CrashHandler. Called with an exception, it writes the earlier log lines and the
 * exception text to a CSV file on external storage, then starts a chooser around a mail intent
 * with that file attached.
 */
package net.dalmevia.android.libs.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The crash report: the handler the app installs writes the log file and offers it by mail. */
@RunWith(RobolectricTestRunner.class)
public class OutsideHostsCrashTest {

    @Test
    public void uncaughtExceptionWritesTheLogFileAndOffersItByMail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashReporter.CrashHandler);   // installed by AppData at start

        // External storage is marked mounted because the crash log goes to the external storage
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Logger2.info("opening the clock screen");
        // The handler is called directly instead of throwing, so the test thread survives to check
        // the results.
        handler.uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("boom"));

        File log = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/debug/crashlog.csv");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("opening the clock screen"));
        assertTrue(text, text.contains("boom"));

        // The chooser is the next activity the application started. It wraps an ACTION_SEND intent
        // whose stream is the log file.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Crash report (" + app.getPackageName()));
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
