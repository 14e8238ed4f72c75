/*
 * Converts intents to and from intent-scheme URI strings and builds PendingIntents. Each one
 * starts an activity, sends a broadcast or starts a service, either directly or through a wrapper
 * broadcast that carries the real intent's type and URI as extras. The string overload parses with
 * genIntent and delegates, so an empty or unparsable URI leads to a null PendingIntent.
 */
package net.dalmevia.android.libs.intents;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URISyntaxException;

import net.dalmevia.android.libs.slogger.Logger;

/**
 * Collection of small functions to help with intents.
 * Zero state, all methods are static.
 */
public class IntentHelper {
	
	/**
	 * Relay codes are the direct codes plus this offset, so subtracting it recovers the direct
	 * type: 101 minus 100 gives 1, a broadcast.
	 */
	private static final int INTENT_RELAY_DELTA = 100;
	
	/** Intent starting nothing, will be ignored instead */
	public static final int INTENT_NONE = -1;
	
	/** Activity starting intent */
	public static final int INTENT_ACTIVITY = 0;
	
	/** Broadcast sending intent */
	public static final int INTENT_BROADCAST = 1;
	
	/** Service starting intent */
	public static final int INTENT_SERVICE = 2;
	
	/** Activity starting intent relayed through a broadcast message */
	public static final int INTENT_RELAY_ACTIVITY = INTENT_RELAY_DELTA + INTENT_ACTIVITY;
	
	/** Broadcast sending intent relayed through a broadcast message */
	public static final int INTENT_RELAY_BROADCAST = INTENT_RELAY_DELTA + INTENT_BROADCAST;
	
	/** Service starting intent relayed through a broadcast message */
	public static final int INTENT_RELAY_SERVICE = INTENT_RELAY_DELTA + INTENT_SERVICE;

	//----------------------------------------------------------------------------------------------------------------------------------
	
	@NonNull public static String intentToUri(@Nullable Intent intent) {
		// A null intent becomes an empty string, which genIntent turns back into null.
		return((intent == null) ? "" : intent.toUri(Intent.URI_INTENT_SCHEME));
	}
	
//----------------------------------------------------------------------------------------------------------------------------------
	
	public static Intent genIntent(String intentUri) {
		Intent intent = null;
		// Null or empty input skips parsing. A parse failure is logged, and null is returned
		// instead of throwing.
		if (intentUri != null && intentUri.length() > 0) {
			try { intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME); }
			catch (URISyntaxException e) { Logger.w(e, "Bad intent description uri %s", intentUri); }
		}
		return(intent);
	}
	
	@Nullable public static PendingIntent genPendingIntent(Context context, int intentType, Intent intent, int reqCode, String relayBroadcastMessage) {		
		PendingIntent pi = null;
		Logger.d("Generating pending intent, type:%d", intentType);
		// INTENT_NONE or a null intent returns null without asking the system for anything.
		if (intentType == INTENT_NONE) pi = null;
		else if (intent == null) pi = null;
		else switch (intentType) {
		case INTENT_BROADCAST:
			// With FLAG_UPDATE_CURRENT, a matching pending intent with the same reqCode is reused
			// and its extras are replaced; different reqCodes keep separate pending intents.
			pi = PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case INTENT_SERVICE:
			pi = PendingIntent.getService(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case INTENT_ACTIVITY:
			pi = PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case INTENT_RELAY_ACTIVITY:
		case INTENT_RELAY_BROADCAST:
		case INTENT_RELAY_SERVICE:
			{
				// The wrapped intent carries the direct code 0, 1 or 2, not the relay code.
				int intentTypeRelayed = intentType - INTENT_RELAY_DELTA;
				String intentToUri = intentToUri(intent);
				// The relay types need an action name, and a null one throws rather than returning
				// null.
				if (relayBroadcastMessage == null) throw new RuntimeException("Null broadcast message, cannot relay intent.");
				Intent intentEncloser = new Intent(relayBroadcastMessage);
				// A receiver for this action reads the INTENT_TYPE and INTENT_URI extras to
				// rebuild and dispatch the original intent.
				intentEncloser.putExtra("INTENT_TYPE", intentTypeRelayed);
				intentEncloser.putExtra("INTENT_URI", intentToUri);
				pi = PendingIntent.getBroadcast(context, reqCode, intentEncloser, PendingIntent.FLAG_UPDATE_CURRENT);
				Logger.d("  Relay pending intent, reqCode:%d, uri:%s", reqCode, intentToUri);
			}
			break;
		// Any unrecognised type code falls back to starting an activity.
		default:
			pi = PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		}
		return(pi);
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
	
	public static PendingIntent genPendingIntent(Context context, int intentType, String intentUri, int reqCode, String relayBroadcastMessage) {
		return genPendingIntent(context, intentType, genIntent(intentUri), reqCode, relayBroadcastMessage);
	}
	
//----------------------------------------------------------------------------------------------------------------------------------
	
}
