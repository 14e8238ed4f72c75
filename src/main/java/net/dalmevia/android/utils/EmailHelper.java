/*
 * Opens an app chooser for sending an email with the given recipients, subject, body and optional
 * file attachment, returning false when no app can handle the request.
 */
package net.dalmevia.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public final class EmailHelper {

	public static boolean sendEmail(Context context, String pickerTitle, String[] email, String subject, String text, String pathToAttachment) {
		boolean success = true;
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser toward apps that handle email messages.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,   email);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,   subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,      text);
		if ( (pathToAttachment!=null) && (pathToAttachment.length()>0) )
		    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+pathToAttachment));
		
		Intent pickedEmailIntent = Intent.createChooser(emailIntent, pickerTitle);
		// NEW_TASK lets the chooser start from a non-Activity context such as a service or the
		// application context.
		pickedEmailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Only ActivityNotFoundException is caught; it is logged, shown as a toast and returned as
		// false, while other exceptions reach the caller.
		try {
		    context.startActivity(pickedEmailIntent);
		} catch (ActivityNotFoundException ex) {
		   Log.w("MailHelper", "No email client installed.", ex);
		   String errorMsg = "No email client installed.";
		   Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
		   success = false;
		}
		
		return success;
	}

}
