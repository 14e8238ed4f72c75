/*
 * Opens the system chooser for an email send intent with recipients, subject, body and an optional
 * file attachment, and reports whether any app could be launched. When no app can handle it, the
 * user sees a toast and the method returns false instead of throwing.
 */
package net.dalmevia.android.libs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public final class MailHelper2
{



    public static boolean sendEmail(final Context ctx,
                                    final String  title,
                                    final String[]to,
                                    final String  subject,
                                    final String  body,
                                    final String  attachmentPath)
    {
        final Intent email = new Intent(android.content.Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        email.putExtra(android.content.Intent.EXTRA_TEXT, body);

        if (attachmentPath != null && attachmentPath.length() > 0) {
            final Uri uri = Uri.parse("file://" + attachmentPath);
            email.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        }

        Intent launchIntent = Intent.createChooser(email, title);
        // NEW_TASK lets the chooser start from a context that is not an Activity, such as a
        // service or the application context.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean result = true;
        try {
            ctx.startActivity(launchIntent);
        } catch (ActivityNotFoundException ex) {
            Log.w("MailHelper", "No email client installed.", ex);
            String msg = "No email client installed.";
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }
}
