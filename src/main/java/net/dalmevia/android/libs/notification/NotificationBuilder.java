/*
 * Describes a notification through plain public fields, keeping icons as resource names and
 * intents as URI strings, and turns that description into a Notification only in build(). build()
 * feeds the fields to a NotificationCompat builder and folds the sound, vibration and LED modes
 * into one defaults bitmask. It then asks IntentUtils for the content and three action
 * PendingIntents, and finally attaches the audio stream through a StreamTypeSetter chosen by API
 * level. The setters only rewrite fields and return the builder, so they can be chained in any
 * order before build().
 */
package net.dalmevia.android.libs.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import net.dalmevia.android.libs.intents2.IntentUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.libs.resources2.ResourceNames;

public final class NotificationBuilder
{

    /**
     * Vibration patterns in milliseconds. The first value is the delay before vibrating, then on
     * and off times alternate, so PATTERN_DOUBLE buzzes 120, pauses 100 and buzzes 220.
     */
    public final static  long[]   PATTERN_NONE     = {0};
    public final static  long[]   PATTERN_SHORT    = {0, 250};
    public final static  long[]   PATTERN_MEDIUM   = {0, 500};
    public final static  long[]   PATTERN_DOUBLE   = {0, 120, 100, 220};
    public final static  long[]   PATTERN_LONG     = {0, 120, 100, 220, 300, 120, 100, 220};

    public               boolean  silent           = false;
    public               boolean  muteVibration    = false;
    public               String   category         = Notification.CATEGORY_ALARM;
    /**
     * Passed straight to setPriority; 0 is the compat default priority.
     */
    public               int      priority         = 0;
    public               String   group            = "";
    public               boolean  groupSummary     = false;
    public               boolean  autoCancel       = false;
    public               boolean  ongoing          = false;
    /**
     * Resource name, looked up first as a drawable and then as a mipmap in build().
     */
    public               String   iconName         = "";
    /**
     * Level passed along with the small icon, for level-list drawables.
     */
    public               int      iconLevel;
    /**
     * Package-private. Only setIcon() clears it, and build() shows it whenever it is non-null.
     */
    @SuppressWarnings({"UnusedDeclaration", "CanBeFinal"})
    Bitmap   largeIcon;
    public               int      color;
    public               String   contentTitle     = "";
    public               String   contentText      = "";
    public               String   contentSubText   = "";
    /**
     * -1, 0 or 255 as handled in build(). soundStreamType applies only with 255.
     */
    public               int      soundType;
    public               String   soundUri         = "";
    public               int      soundStreamType;
    /**
     * 0 keeps the system vibration, -1 sets PATTERN_NONE, and 1 to 4 pick PATTERN_SHORT through
     * PATTERN_LONG.
     */
    public               int      vibrateMode;
    /**
     * 0 keeps the default lights, -1 turns them off, and 255 uses ledColor with ledOnMs on and
     * ledOffMs off.
     */
    public               int      ledMode;
    public               int      ledColor;
    public               int      ledOnMs;
    public               int      ledOffMs;
    public               boolean  onlyAlertOnce;
    public               boolean  localOnly;

    /**
     * Shared by the content intent and all three actions. It must be non-null if any of them uses
     * a relay type, or build() throws.
     */
    public               String   broadcastMessage = null; // only relay intents have extra broadcast msgs

    /**
     * Intent types are IntentHelper values read by IntentUtils.createPendingIntent. An empty URI
     * gives no PendingIntent.
     */
    public               int      contentIntentType;
    public               String   contentIntentUri  = "";
    public               int      contentIntentRequestCode;

    /**
     * Each action slot keeps a title, icon name, intent type, intent URI and request code. build()
     * adds a button only when the slot's PendingIntent is non-null.
     */
    public               String   action1Title      = "";
    public               String   action1Icon       = "";
    public               int      action1IntentType;
    public               String   action1IntentUri  = "";
    public               int      action1RequestCode;

    public               String   action2Title      = "";
    public               String   action2Icon       = "";
    public               int      action2IntentType;
    public               String   action2IntentUri  = "";
    public               int      action2RequestCode;

    public               String   action3Title      = "";
    public               String   action3Icon       = "";
    public               int      action3IntentType;
    public               String   action3IntentUri  = "";
    public               int      action3RequestCode;

    /**
     * Marked transient so Java serialization leaves out the context and the prefix derived from
     * it.
     */
    public transient     Context context;
    private transient    String  resourcePrefix;


    public NotificationBuilder(final Context ctx)
    {
        this.context        = ctx;
        this.resourcePrefix = "android.resource://" + ctx.getPackageName() + "/";
    }


    public final Notification build()
    {
        final Resources res = context.getResources();
        final String pkgName = context.getPackageName();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        //---------------- general specs ----------------
        // TomatoTimer sends the priority and the local-only flag to the watch as KEY_INT_PRIORITY
        // and KEY_BOO_LOCAL_ONLY.
        builder.setCategory(category);
        builder.setPriority(priority);
        builder.setGroup(group);
        builder.setGroupSummary(groupSummary);
        builder.setOngoing(ongoing);
        builder.setAutoCancel(autoCancel);
        builder.setLocalOnly(localOnly);
        builder.setOnlyAlertOnce(onlyAlertOnce);

        //---------------- Small Icon ----------------
        int iconResId = res.getIdentifier(iconName, "drawable", pkgName);
        // 0 means no drawable has that name, so the mipmap type is tried next. If that also fails,
        // 0 reaches setSmallIcon.
        if (iconResId == 0) {
            iconResId = res.getIdentifier(iconName, "mipmap", pkgName);
        }

        builder.setSmallIcon(iconResId, iconLevel);

        //---------------- Large icon ----------------
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        //---------------- Icon color ----------------
        builder.setColor(color);

        //---------------- Title & text ----------------

        builder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSubText(contentSubText);

        // The expanded form shows the whole contentText, with the sub text as its summary.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText).setSummaryText(contentSubText));

        // ----------------- Alert sounds -----------------
        // Notification stream and all defaults, unless the sound type below says otherwise.
        int streamType = AudioManager.STREAM_NOTIFICATION;
        // DEFAULT_ALL sets every default bit, and each section below clears its own bit when it
        // supplies a value. A set DEFAULT_SOUND, DEFAULT_VIBRATE or DEFAULT_LIGHTS bit makes the
        // system ignore the explicit sound, pattern or lights. Example: soundType -1, vibrateMode
        // 2 and ledMode 0 clear DEFAULT_SOUND and DEFAULT_VIBRATE and keep DEFAULT_LIGHTS, so the
        // 500 ms pattern plays silently while the lights follow the system.
        int defaults   = Notification.DEFAULT_ALL;

        // Any value other than -1, 0 and 255 matches no case and behaves like 0.
        switch (soundType) { // SoundType can be SOUND_OFF=-1, DEFAULT=0 or CUSTOM=255
            case -1:
                Logger2.debug("(buildNotif()) Sound OFF");
                builder.setSound(null);
                defaults &= ~Notification.DEFAULT_SOUND;
                break;
            case 0:
                Logger2.debug("(buildNotif()) Sound DEFAULT");
                break;
            case 255:
                Logger2.debug("(buildNotif()) Sound CUSTOM");

                //---------------- Alert Sound ----------------
                streamType = soundStreamType;
                // Only this case replaces the notification stream. soundUri must be non-null here,
                // since its length is read.
                if (soundUri.length() == 0) {
                    builder.setSound(null);      // no sound, no default.
                    defaults &= ~Notification.DEFAULT_SOUND;
                } else {
                    final Uri uri = Uri.parse(soundUri);
                    // The same stream also goes to the StreamTypeSetter after build().
                    builder.setSound(uri, streamType);
                    defaults &= ~Notification.DEFAULT_SOUND;
                }
                break;
        }
        Logger2.debug("(buildNotif()) Sound: type=%d, uri=%s, stream=%d", soundType, soundUri, soundStreamType);

        //---------------- Vibration ----------------

        switch (vibrateMode) {
            // DEFAULT_ALL already holds this bit, so 0 only restates it. Values outside -1..4 also
            // keep the system vibration.
            case 0:
                defaults |= Notification.DEFAULT_VIBRATE;
                break;
            case -1:
                defaults &= ~Notification.DEFAULT_VIBRATE;
                builder.setVibrate(PATTERN_NONE);
                break;
            case 1:
                defaults &= ~Notification.DEFAULT_VIBRATE;
                builder.setVibrate(PATTERN_SHORT);
                break;
            case 2:
                defaults &= ~Notification.DEFAULT_VIBRATE;
                builder.setVibrate(PATTERN_MEDIUM);
                break;
            case 3:
                defaults &= ~Notification.DEFAULT_VIBRATE;
                builder.setVibrate(PATTERN_DOUBLE);
                break;
            case 4:
                defaults &= ~Notification.DEFAULT_VIBRATE;
                builder.setVibrate(PATTERN_LONG);
                break;
        }

        //---------------- LED ----------------
        switch (ledMode) {
            // As with vibration, unknown modes leave DEFAULT_LIGHTS on.
            case 0:
                defaults |= Notification.DEFAULT_LIGHTS;
                break;
            case -1:
                defaults &= ~Notification.DEFAULT_LIGHTS;
                builder.setLights(0, 0, 0);
                break;
            case 255:
                defaults &= ~Notification.DEFAULT_LIGHTS;
                builder.setLights(ledColor, ledOnMs, ledOffMs);
                break;
        }

        //---------------- Content Action ----------------
        final PendingIntent pendingIntentObj = IntentUtils.createPendingIntent(context,
                contentIntentType,
                contentIntentUri,
                contentIntentRequestCode,
                broadcastMessage);

        // Without a PendingIntent, tapping the notification body fires nothing.
        if (pendingIntentObj != null) {
            builder.setContentIntent(pendingIntentObj);
        }

        //---------------- Action 1 ----------------

        final PendingIntent pendingIntent1Obj = IntentUtils.createPendingIntent(context,
                action1IntentType,
                action1IntentUri,
                action1RequestCode,
                broadcastMessage);

        // Actions are appended in slot order, so a skipped slot moves later buttons up.
        if (pendingIntent1Obj != null) {
            // Same drawable-then-mipmap lookup as the small icon.
            int iconId1 = res.getIdentifier(action1Icon, "drawable", pkgName);
            if (iconId1 == 0) {
                iconId1 = res.getIdentifier(action1Icon, "mipmap", pkgName);
            }
            builder.addAction(iconId1, action1Title, pendingIntent1Obj);
        }

        //---------------- Action 2 ----------------

        final PendingIntent pendingIntent2Obj = IntentUtils.createPendingIntent(context,
                action2IntentType,
                action2IntentUri,
                action2RequestCode,
                broadcastMessage);

        if (pendingIntent2Obj != null) {
            int iconId2 = res.getIdentifier(action2Icon, "drawable", pkgName);
            if (iconId2 == 0) {
                iconId2 = res.getIdentifier(action2Icon, "mipmap", pkgName);
            }
            builder.addAction(iconId2, action2Title, pendingIntent2Obj);
        }

        //---------------- Action 3 ----------------

        final PendingIntent pendingIntent3Obj = IntentUtils.createPendingIntent(context,
                action3IntentType,
                action3IntentUri,
                action3RequestCode,
                broadcastMessage);

        if (pendingIntent3Obj != null) {
            int iconId3 = res.getIdentifier(action3Icon, "drawable", pkgName);
            if (iconId3 == 0) {
                iconId3 = res.getIdentifier(action3Icon, "mipmap", pkgName);
            }
            builder.addAction(iconId3, action3Title, pendingIntent3Obj);
        }

        //---------------- Misc Defaults  ----------------

        builder.setDefaults(defaults);
        Logger2.debug("(buildNotif()) defaults:0x%08x, where DEF_SND:%d, DEF_LIT=%d, DEF_VIB=%d", defaults, Notification.DEFAULT_SOUND, Notification.DEFAULT_LIGHTS, Notification.DEFAULT_VIBRATE);

        final Notification notification = builder.build(); // this applies the above effects.
        final StreamTypeSetter setter;
        // AudioAttributes exist only from API 21; older systems read the stream type field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setter = new StreamTypeSetter.AudioAttributesStreamSetter(); // need this, cuz audio attrs missing in legacy
        } else {
            setter = new StreamTypeSetter.LegacyStreamSetter();
        }
        // streamType is the notification stream unless soundType 255 replaced it with
        // soundStreamType.
        setter.applyStreamType(notification, streamType);
        return notification;
    }


    public final NotificationBuilder disableAction(final int actionNumber)
    {
        // Slot numbers other than 1..3 change nothing. The stored type 100 goes through
        // IntentUtils.createPendingIntent at build time like any other type.
        switch (actionNumber) {
            case 1:
                action1IntentType = 100;
                break;
            case 2:
                action2IntentType = 100;
                break;
            case 3:
                action3IntentType = 100;
                break;
        }

        return this;
    }


    /**
     * Sets the icon for the notification. It should be in the drawable or mipmap folder
     * of the app project.
     *
     * @param iconResId resource ID of the icon.
     * @param iconLevel level to use for animated drawable icons.
     * @return the builder for chaining
     */
    public final NotificationBuilder setIcon(final int iconResId, final int iconLevel)
    {
        // Only a name is kept, and build() resolves it again with getIdentifier among this
        // package's drawables and mipmaps.
        iconName = ResourceNames.getResourceName(context.getResources(), iconResId);
        this.iconLevel = iconLevel;
        // Clearing largeIcon keeps an earlier bitmap from showing next to the new icon.
        largeIcon = null;

        return this;
    }


    /**
     * Sets the sound for the notification. A sound type of -1 turns the sound off,
     * 0 uses the default notification sound and 255 plays the given sound uri.
     *
     * @param soundType       -1 (off), 0 (default) or 255 (custom).
     * @param soundUri        The uri of the custom sound.
     * @param soundStreamType the stream type of the custom sound.
     * @return the builder for chaining
     */
    public final NotificationBuilder setSound(final int soundType, final String soundUri, final int soundStreamType)
    {
        this.soundType = soundType;
        this.soundUri = soundUri;
        this.soundStreamType = soundStreamType;
        return this;
    }


    /**
     * Sets numbered action for this notification. The icon must be in the drawable folder.
     *
     * @param actionNumber  The number, 1..3, of the action.
     * @param title         The title of the action.
     * @param iconResId     The resource id of the icon.
     * @param requestCode   The request code of the pending intent of this action, see PendingIntent.
     * @param intent        The intent, if you need one, or null.
     * @return              the builder for chaining
     */
    public final NotificationBuilder setAction(final int actionNumber, final String title, final int iconResId, final int requestCode, final Intent intent)
    {
        // This local shadows the iconName field, so the notification's small icon stays unchanged.
        final String iconName = ResourceNames.getResourceName(context.getResources(), iconResId);

        // Numbers outside 1..3 are ignored, though the icon name is still looked up first.
        switch (actionNumber) {
            case 1:
                action1Title      = title;
                action1Icon       = iconName;
                // Each slot gets intent type 0 and a URI from toUriString. A null intent yields
                // "", so build() adds no button for that slot.
                action1IntentType = 0;
                action1RequestCode     = requestCode;
                action1IntentUri  = IntentUtils.toUriString(intent);
                break;
            case 2:
                action2Title      = title;
                action2Icon       = iconName;
                action2IntentType = 0;
                action2RequestCode     = requestCode;
                action2IntentUri  = IntentUtils.toUriString(intent);
                break;
            case 3:
                action3Title      = title;
                action3Icon       = iconName;
                action3IntentType = 0;
                action3RequestCode     = requestCode;
                action3IntentUri  = IntentUtils.toUriString(intent);
                break;
        }

        return this;
    }

}
