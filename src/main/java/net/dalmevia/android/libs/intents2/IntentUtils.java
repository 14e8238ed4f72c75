/*
 * Turns intent descriptions, stored as intent-scheme URI strings, into PendingIntents for
 * activities, broadcasts or services, and turns Intents back into such strings. Relay types do not
 * target the described intent directly. They wrap its URI and a type offset in a broadcast whose
 * action is the caller's message, under the INTENT_TYPE and INTENT_URI keys that
 * WearIntentListener also reads from its data maps.
 */
package net.dalmevia.android.libs.intents2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.net.URISyntaxException;

import net.dalmevia.android.libs.intents.IntentHelper;
import net.dalmevia.android.libs.logging.Logger2;

public final class IntentUtils
{

    /**
     * Path segment that WearIntentListener requires after its prefix before it acts on a data
     * item.
     */
    public static final String SUBURI_INTENT_DATA = "SUBURI_INTENT_DATA";

    public static final String INTENT_TYPE = "INTENT_TYPE";
    public static final String INTENT_URI  = "INTENT_URI";


    public static PendingIntent createPendingIntent(final Context ctx,
                                                    final int     intentType,
                                                    final String  intentUri,
                                                    final int     requestCode,
                                                    final String  broadcastMessage)
    {
        final Intent fullIntent = parseIntent(intentUri);
        // Stays null when the type is INTENT_NONE or the URI is empty or cannot be parsed, so
        // callers skip that action.
        PendingIntent pi = null; // null = no action

        Logger2.debug("Generating pending intent, type:%d", intentType);
        if (intentType != IntentHelper.INTENT_NONE && fullIntent != null) {
            switch (intentType) {
                // Every type not matched by a case below becomes an activity PendingIntent.
                default:
                    // FLAG_UPDATE_CURRENT reuses a matching pending intent but replaces its
                    // extras. Matching ignores extras, so relay broadcasts that share one action
                    // stay separate only through distinct request codes.
                    pi = PendingIntent.getActivity(ctx, requestCode, fullIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case IntentHelper.INTENT_BROADCAST:
                    pi = PendingIntent.getBroadcast(ctx, requestCode, fullIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case IntentHelper.INTENT_SERVICE:
                    pi = PendingIntent.getService(ctx, requestCode, fullIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case IntentHelper.INTENT_RELAY_ACTIVITY:
                case IntentHelper.INTENT_RELAY_BROADCAST:
                case IntentHelper.INTENT_RELAY_SERVICE: {
                    final int activityOrBroadcast = intentType - IntentHelper.INTENT_RELAY_ACTIVITY; // so dif. relayed types remain transparent
                    final String uri = IntentUtils.toUriString(fullIntent);
                    // Only relay types need broadcastMessage. A null one throws here, which aborts
                    // the caller's whole NotificationBuilder.build().
                    if (broadcastMessage == null) {
                        throw new RuntimeException("Null broadcast message, cannot relay intent.");
                    }
                    final Intent intent = new Intent(broadcastMessage);
                    intent.putExtra(INTENT_TYPE, activityOrBroadcast);
                    intent.putExtra(INTENT_URI, uri);
                    pi = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Logger2.debug("  Relay pending intent, reqCode:%d, uri:%s", requestCode, uri);
                    break;
                }
            }
        }

        return pi;
    }


    public static Intent parseIntent(final String intentUri)
    {
        Intent fullIntent = null;
        if (intentUri != null && intentUri.length() > 0) {
            try {
                fullIntent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                Logger2.warn(ex, "Bad intent description uri %s", intentUri);
            }
        }
        return fullIntent;
    }


    public static String toUriString(final Intent intent)
    {
        // A null intent gives "", which parseIntent turns back into null, so no PendingIntent is
        // created for it.
        return intent == null ? "" : intent.toUri(Intent.URI_INTENT_SCHEME);
    }

}
