/*
 * Collects notification settings into plain fields and turns them into an Android Notification.
 * Chained setters fill the fields, and buildNotif reads them all to configure a
 * NotificationCompat.Builder. It starts from every system default and clears each default that an
 * explicit sound, vibration or LED choice replaces. Icons are kept as resource names and intents
 * as URI strings, so toDataMap and fromDataMap can move the whole setup through a wearable DataMap
 * and rebuild it against another Context. notify builds the notification and posts it under an id,
 * and cancelNotification removes it by that same id.
 */
package net.dalmevia.android.libs.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.wearable.DataMap;

import net.dalmevia.android.libs.intents.IntentHelper;
import net.dalmevia.android.libs.resources.ResourceHelper;
import net.dalmevia.android.libs.slogger.Logger;

public class NotifBuilder
{
	/**
	 * Shared type codes read by the sound, vibration and LED switches in buildNotif; CUSTOM is
	 * matched only for sound and LED.
	 */
	static public final int DEFAULT = 0;
	static public final int OFF = -1;
	static public final int CUSTOM = 255;

	/**
	 * Vibration codes for vibe_type; VIBE_DEFAULT and VIBE_OFF equal DEFAULT and OFF, which is why
	 * the vibration switch can match them through the shared DEFAULT and OFF cases.
	 */
	static public final int VIBE_DEFAULT = 0;
	static public final int VIBE_OFF = -1;
	static public final int VIBE_SIMPLE_SHORT = 1;
	static public final int VIBE_SIMPLE_LONG = 2;
	static public final int VIBE_DONGDONG = 3;
	static public final int VIBE_TIDONG_TIDONG = 4;

	/**
	 * Patterns use the platform layout of an initial delay followed by alternating on and off
	 * times in milliseconds; a single 0 is a zero delay with no vibration at all.
	 */
	static public final long[] NO_VIBE = {0};
	/**
	 * Vibrates at once for 250 ms; the long variant below differs only in lasting 500 ms.
	 */
	static public final long[] SIMPLE_SHORT_VIBE = {0, 250};
	static public final long[] SIMPLE_LONG_VIBE = {0, 500};
	/**
	 * Two pulses: 120 ms on, 100 ms off, then 220 ms on.
	 */
	static public final long[] DONGDONG_VIBE = {0, 120, 100, 220};
	/**
	 * The two-pulse pattern played twice with a 300 ms pause between the repeats, for a total of
	 * 1180 ms.
	 */
	static public final long[] TIDONG_TIDONG_VIBE = {0, 120, 100, 220, 300, 120, 100, 220};


	/**
	 * DataMap keys; the STR, INT or BOO in each name matches the put and get calls used for it,
	 * and toDataMap and fromDataMap must use the same key and type for a value to survive the
	 * trip.
	 */
	static public final String KEY_STR_CATEGORY          = "KEY_STR_CATEGORY";
	static public final String KEY_INT_PRIORITY          = "KEY_INT_PRIORITY";
	static public final String KEY_STR_GROUP_KEY         = "KEY_STR_GROUP_KEY";
	static public final String KEY_BOO_GROUP_SUMMARY     = "KEY_BOO_GROUP_SUMMARY";
	static public final String KEY_BOO_ONGOING           = "KEY_BOO_ONGOING";
	static public final String KEY_BOO_AUTO_CANCEL       = "KEY_BOO_AUTO_CANCEL";
	static public final String KEY_BOO_LOCAL_ONLY        = "KEY_BOO_LOCAL_ONLY";
	static public final String KEY_BOO_ONLY_ALERT_ONCE   = "KEY_BOO_ONLY_ALERT_ONCE";
	static public final String KEY_STR_SMALL_ICON_RES_NAME = "KEY_STR_SMALL_ICON_RES_NAME";
	static public final String KEY_INT_SMALL_ICON_LEVEL  = "KEY_INT_SMALL_ICON_LEVEL";

	static public final String KEY_INT_COLOR_ACCENT      = "KEY_INT_COLOR_ACCENT";
	static public final String KEY_STR_TICKER            = "KEY_STR_TICKER";
	static public final String KEY_STR_TITLE             = "KEY_STR_TITLE";
	static public final String KEY_STR_TEXT              = "KEY_STR_TEXT";
	static public final String KEY_INT_SOUND_TYPE        = "KEY_INT_SOUND_TYPE";
	static public final String KEY_INT_SOUND_STREAM_TYPE = "KEY_INT_SOUND_STREAM_TYPE";
	static public final String KEY_STR_SOUND_URIPATH     = "KEY_STR_SOUND_URIPATH";
	static public final String KEY_INT_VIBE_TYPE         = "KEY_INT_VIBE_TYPE";
	static public final String KEY_INT_LED_TYPE          = "KEY_INT_LED_TYPE";
	static public final String KEY_INT_LED_COLOR         = "KEY_INT_LED_COLOR";
	static public final String KEY_INT_LED_ON_MILLIS     = "KEY_INT_LED_ON_MILLIS";
	static public final String KEY_INT_LED_OFF_MILLIS    = "KEY_INT_LED_OFF_MILLIS";
	static public final String KEY_STR_RELAY_BCAST_MSG   =  "KEY_STR_RELAY_BCAST_MSG";

	static public final String KEY_INT_CONTENT_INTENT_TYPE  = "KEY_INT_CONTENT_INTENT_TYPE";
	static public final String KEY_INT_CONTENT_INTENT_RCODE = "KEY_INT_CONTENT_INTENT_RCODE";
	static public final String KEY_STR_CONTENT_INTENT_URI   = "KEY_STR_CONTENT_INTENT_URI";
	static public final String KEY_STR_ACT1_TEXT         = "KEY_STR_ACT1_TEXT";
	static public final String KEY_STR_ACT1_ICON_NAME    = "KEY_STR_ACT1_ICON_NAME";
	static public final String KEY_INT_ACT1_INTENT_TYPE  = "KEY_INT_ACT1_INTENT_TYPE";
	static public final String KEY_INT_ACT1_INTENT_RCODE = "KEY_INT_ACT1_INTENT_RCODE";
	static public final String KEY_STR_ACT1_INTENT_URI   = "KEY_STR_ACT1_INTENT_URI";
	static public final String KEY_STR_ACT2_TEXT         = "KEY_STR_ACT2_TEXT";
	static public final String KEY_STR_ACT2_ICON_NAME    = "KEY_STR_ACT2_ICON_NAME";
	static public final String KEY_INT_ACT2_INTENT_TYPE  = "KEY_INT_ACT2_INTENT_TYPE";
	static public final String KEY_INT_ACT2_INTENT_RCODE = "KEY_INT_ACT2_INTENT_RCODE";
	static public final String KEY_STR_ACT2_INTENT_URI   = "KEY_STR_ACT2_INTENT_URI";
	static public final String KEY_STR_ACT3_TEXT         = "KEY_STR_ACT3_TEXT";
	static public final String KEY_STR_ACT3_ICON_NAME    = "KEY_STR_ACT3_ICON_NAME";
	static public final String KEY_INT_ACT3_INTENT_TYPE  = "KEY_INT_ACT3_INTENT_TYPE";
	static public final String KEY_INT_ACT3_INTENT_RCODE = "KEY_INT_ACT3_INTENT_RCODE";
	static public final String KEY_STR_ACT3_INTENT_URI   = "KEY_STR_ACT3_INTENT_URI";

	static public final String KEY_INT_NOTIF_ID          = "KEY_INT_NOTIF_ID";



	public boolean mMuteSound = false;
	public boolean mMuteVibration = false;

	/**
	 * Transient, so Java serialization skips the Context and the base resource URI; fromDataMap
	 * rebuilds them from a Context it is given.
	 */
	private transient Context  mContext;
	private transient String   mBaseResourceUri;

	/**
	 * Defaults for a builder made with new; fromDataMap substitutes its own fallbacks for absent
	 * keys, such as the status category and low priority.
	 */
	String category = Notification.CATEGORY_ALARM; // good default, to be overidden by caller
	int priority = NotificationCompat.PRIORITY_DEFAULT;	// 0, which is the intended default
	String  group_key = "";
	boolean is_group_summary = false;				// affects position in the stack
	boolean auto_cancel = false;
	boolean is_ongoing  = false;					// affects dismiss ability
	/**
	 * Stored as a name rather than an id, and turned back into an id in buildNotif by looking it
	 * up against the current package.
	 */
	String small_icon_res_name = "";                // a resource name
	int small_icon_level = 0;
	Bitmap large_icon;
	int color_accent;                               // the accent color
	boolean only_alert_once = false;                // avoid multiple alerts if notification is updated
	boolean local_only = false;                     // non-local means on wearables as well
	String ticker = "";                             // status bar text
	String title = "";                              // sender
	String text = "";                               // body
	/**
	 * Left at 0 (DEFAULT) unless set, so an unconfigured builder keeps the system sound, vibration
	 * and lights.
	 */
	int sound_type;
	String sound_uri_path = "";
	int sound_stream_stype;
	int vibe_type;
	int led_type;
	int led_color;
	int led_on_millis;
	int led_off_millis;

	/**
	 * Passed along with the type, URI and request code each time buildNotif asks IntentHelper for
	 * a PendingIntent.
	 */
	String relay_broadcast_message = null;          // passed along to every generated PendingIntent
	int content_intent_type;
	int content_intent_reqCode;
	String content_intent_uri = "";

	String act1_text = "";
	String act1_icon_name = "";                     // a resource name
	int act1_intent_type;
	int act1_intent_reqCode;
	String act1_intent_uri = "";
	String act2_text = "";
	String act2_icon_name = "";
	int act2_intent_type;
	int act2_intent_reqCode;
	String act2_intent_uri = "";
	String act3_text = "";
	String act3_icon_name = "";
	int act3_intent_type;
	int act3_intent_reqCode;
	String act3_intent_uri = "";

	/**
	 * Prefixes every resource sound URI made by the resource-id setSound overload with this
	 * package.
	 */
	public NotifBuilder(Context context)
	{
		mContext = context;
		mBaseResourceUri = "android.resource://" + context.getPackageName() + "/";
	}

	/**
	 * Reads the fields in a fixed order: flags, small icon, colour, texts and expanded style, then
	 * sound, vibration and LED, then the content intent and up to three actions. The default mask
	 * is applied last and the audio stream is set on the finished Notification. The method builds
	 * a fresh notification on every call and does not change the builder's fields.
	 */
	public Notification buildNotif()
	{
		Resources res = mContext.getResources();
		String pck = mContext.getPackageName();
		// The stream remains the notification stream unless the sound type is CUSTOM.
		int id, defaults, sound_stream = AudioManager.STREAM_NOTIFICATION;

		NotificationCompat.Builder b = new NotificationCompat.Builder(mContext);
		b.setCategory(this.category).setPriority(this.priority);

		b.setGroup(group_key);
		b.setGroupSummary(is_group_summary);

		b.setOngoing(is_ongoing);
		b.setAutoCancel(auto_cancel);
		b.setLocalOnly(local_only);
		b.setOnlyAlertOnce(only_alert_once);

		// Looks in drawable first and tries mipmap only when that lookup returns 0; the same
		// two-step lookup resolves each action icon below.
		id = ResourceHelper.getResourceIdFromTypeAndName(res, pck, "drawable", small_icon_res_name);
		if (id == 0) id = ResourceHelper.getResourceIdFromTypeAndName(res, pck, "mipmap", small_icon_res_name);
		b.setSmallIcon(id, small_icon_level);

		if (large_icon != null) b.setLargeIcon(large_icon);

		b.setColor(color_accent);

		// start from all defaults, then clear those that are explicitly set
		defaults = Notification.DEFAULT_ALL;
		// The ticker, title and text go to the collapsed view here, and the big-text style repeats
		// title and text so the expanded view can show the whole body.
		b.setTicker(ticker).setContentTitle(title).setContentText(text);

		NotificationCompat.BigTextStyle big_text_style = new NotificationCompat.BigTextStyle();
		big_text_style.setBigContentTitle(title).bigText(text);
		b.setStyle(big_text_style);

		// A sound_type other than OFF, DEFAULT or CUSTOM matches no case, so DEFAULT_SOUND remains
		// set from DEFAULT_ALL and the system sound plays.
		switch (sound_type)
		{
			case OFF:
				Logger.d("(buildNotif()) Sound OFF");
				defaults &= ~Notification.DEFAULT_SOUND;
				b.setSound(null);
				break;
			case DEFAULT:
				Logger.d("(buildNotif()) Sound DEFAULT");
				defaults |= Notification.DEFAULT_SOUND;
				break;
			case CUSTOM:
				Logger.d("(buildNotif()) Sound CUSTOM");
				// Only the CUSTOM case takes the caller's stream, which the AudioChannelSetter
				// call after build also receives.
				sound_stream = sound_stream_stype;
				defaults &= ~Notification.DEFAULT_SOUND;
				// An empty path in CUSTOM mode gives silence, the same result as OFF; otherwise
				// the stored string is parsed back into a Uri.
				if (sound_uri_path.length() == 0) b.setSound(null);
				else b.setSound(Uri.parse(sound_uri_path), sound_stream_stype);
				break;
		}

		// Logs the stored stream field, which can differ from the stream actually used when the
		// type is not CUSTOM.
		Logger.d("(buildNotif()) Sound: type=%d, uri=%s, stream=%d", sound_type, sound_uri_path, sound_stream_stype);

		// Every explicit pattern clears DEFAULT_VIBRATE so the system pattern does not take
		// precedence; for example, sound OFF plus VIBE_SIMPLE_SHORT leaves ~0 & ~1 & ~2, so of the
		// three defaults only DEFAULT_LIGHTS stays set.
		switch (vibe_type)
		{
			case OFF:
				defaults &= ~Notification.DEFAULT_VIBRATE;
				b.setVibrate(NO_VIBE);
				break;
			case DEFAULT:
				defaults |= Notification.DEFAULT_VIBRATE;
				break;
			case VIBE_SIMPLE_SHORT:
				defaults &= ~Notification.DEFAULT_VIBRATE;
				b.setVibrate(SIMPLE_SHORT_VIBE);
				break;
			case VIBE_SIMPLE_LONG:
				defaults &= ~Notification.DEFAULT_VIBRATE;
				b.setVibrate(SIMPLE_LONG_VIBE);
				break;
			case VIBE_DONGDONG:
				defaults &= ~Notification.DEFAULT_VIBRATE;
				b.setVibrate(DONGDONG_VIBE);
				break;
			case VIBE_TIDONG_TIDONG:
				defaults &= ~Notification.DEFAULT_VIBRATE;
				b.setVibrate(TIDONG_TIDONG_VIBE);
				break;
		}

		// OFF clears the lights bit and sets colour and both durations to 0; CUSTOM passes colour
		// and on and off milliseconds unchanged, for example white with 1000 on and 19000 off, the
		// fallback used by fromDataMap.
		switch (led_type)
		{
			case OFF:
				defaults &= ~Notification.DEFAULT_LIGHTS;
				b.setLights(0, 0, 0);
				break;
			case DEFAULT:
				defaults |= Notification.DEFAULT_LIGHTS;
				break;
			case CUSTOM:
				defaults &= ~Notification.DEFAULT_LIGHTS;
				b.setLights(led_color, led_on_millis, led_off_millis);
				break;
		}

		// A null result from IntentHelper leaves the notification without a tap action.
		PendingIntent intent = IntentHelper.genPendingIntent(mContext, content_intent_type, content_intent_uri, content_intent_reqCode, relay_broadcast_message);
		if (intent != null)
			b.setContentIntent(intent);

		// Each action is added only when its PendingIntent is non-null, so unused slots add
		// nothing and the actions keep slot order 1, 2, 3 among those present.
		intent = IntentHelper.genPendingIntent(mContext, act1_intent_type, act1_intent_uri, act1_intent_reqCode, relay_broadcast_message);
		if (intent != null)
		{
			id = ResourceHelper.getResourceIdFromTypeAndName(res, pck, "drawable", act1_icon_name);
			if (id == 0) id = ResourceHelper.getResourceIdFromTypeAndName(res, pck, "mipmap", act1_icon_name);
			b.addAction(id, act1_text, intent);
		}

		intent = IntentHelper.genPendingIntent(mContext, act2_intent_type, act2_intent_uri, act2_intent_reqCode, relay_broadcast_message);
		if (intent != null)
		{
			id = ResourceHelper.getResourceIdFromTypeAndName(res, pck, "drawable", act2_icon_name);
			if (id == 0) id = ResourceHelper.getResourceIdFromTypeAndName(res, pck, "mipmap", act2_icon_name);
			b.addAction(id, act2_text, intent);
		}

		intent = IntentHelper.genPendingIntent(mContext, act3_intent_type, act3_intent_uri, act3_intent_reqCode, relay_broadcast_message);
		if (intent != null)
		{
			id = ResourceHelper.getResourceIdFromTypeAndName(res, pck, "drawable", act3_icon_name);
			if (id == 0) id = ResourceHelper.getResourceIdFromTypeAndName(res, pck, "mipmap", act3_icon_name);
			b.addAction(id, act3_text, intent);
		}

		// Applied once after all three switches, so the mask holds the combined effect of every
		// choice rather than one choice at a time.
		b.setDefaults(defaults);
		Logger.d("(buildNotif()) defaults:0x%08x, where DEF_SND:%d, DEF_LIT=%d, DEF_VIB=%d", defaults, Notification.DEFAULT_SOUND, Notification.DEFAULT_LIGHTS, Notification.DEFAULT_VIBRATE);

		Notification notif = b.build();

		// Runs after build because it works on the finished Notification, passing the stream
		// chosen in the sound switch.
		AudioChannelSetter ach = AudioChannelSetter.getAudioChannelSetter();
		ach.setAudioChannel(notif, sound_stream);

		return notif;
	}

	/**
	 * Stores the two flags on the public fields and returns nothing, so it cannot be chained.
	 */
	public void keepMuteFlags(boolean isSilent, boolean muteVibration)
	{
		mMuteSound = isSilent;
		mMuteVibration = muteVibration;
	}

	//==================================================================================================
	// FIELD SETTERS
	//
	public NotifBuilder setOngoing(boolean ongoing)
	{
		// Like the setters after it, this only records the value and returns this for chaining;
		// nothing reaches the notification until buildNotif runs.
		this.is_ongoing = ongoing;
		return this;
	}

	public NotifBuilder setAutoCancel(boolean cancel)
	{
		this.auto_cancel = cancel;
		return this;
	}

	public NotifBuilder setOnlyAlertOnce(boolean once)
	{
		this.only_alert_once = once;
		return this;
	}

	public NotifBuilder setLocalOnly(boolean local_only)
	{
		this.local_only = local_only;
		return this;
	}

	public NotifBuilder setCategory(String category)
	{
		this.category = category;
		return this;
	}

	public NotifBuilder setPriority(int priority)
	{
		this.priority = priority;
		return this;
	}

	public NotifBuilder setGroup(String group_key, boolean is_summary)
	{
		this.group_key = group_key;
		this.is_group_summary = is_summary;
		return this;
	}

	/**
	 * The id is converted to its name at once through the current Resources, and buildNotif
	 * converts it back; the large icon bitmap is kept by reference.
	 */
	public NotifBuilder setIcons(int small_icon_res_id, int small_icon_level, Bitmap large_icon)
	{
		String name = ResourceHelper.getResourceNameFromId(mContext.getResources(), small_icon_res_id);
		this.small_icon_res_name = name;
		this.small_icon_level = small_icon_level;
		this.large_icon = large_icon;
		return this;
	}

	public NotifBuilder setAccentColor(int accent_color)
	{
		this.color_accent = accent_color;
		return this;
	}

	public NotifBuilder setTexts(String ticker, String title, String text)
	{
		this.ticker = ticker;
		this.title = title;
		this.text = text;
		return this;
	}

	/**
	 * Stores the path as given; with type CUSTOM, an empty string means silence.
	 */
	public NotifBuilder setSound(int type, String uri_path, int sound_stream)
	{
		this.sound_type = type;
		this.sound_uri_path = uri_path;
		this.sound_stream_stype = sound_stream;
		return this;
	}

	public NotifBuilder setSound(int type, int res_id, int sound_stream)
	{
		this.sound_type = type;
		this.sound_uri_path = mBaseResourceUri + res_id;
		this.sound_stream_stype = sound_stream;
		return this;
	}

	public NotifBuilder setSound(int type, Uri uri, int sound_stream)
	{
		this.sound_type = type;
		// The whole URI is kept as a string, scheme and authority included.
		this.sound_uri_path = uri.toString();
		this.sound_stream_stype = sound_stream;
		return this;
	}

	public NotifBuilder setVibration(int vibrate_type)
	{
		this.vibe_type = vibrate_type;
		return this;
	}

	public NotifBuilder setLED(int type, int color, int on_millis, int off_millis)
	{
		this.led_type = type;
		this.led_color = color;
		this.led_on_millis = on_millis;
		this.led_off_millis = off_millis;
		return this;
	}

	/**
	 * Affects every PendingIntent made by later buildNotif calls; it returns void, unlike the
	 * other setters, so it ends a chain.
	 */
	public void setRelayBroadcastMessage(String messsage)
	{
		this.relay_broadcast_message = messsage;
	}

	/**
	 * The Intent is turned into a URI string at once, so later changes to the Intent object are
	 * not seen by buildNotif.
	 */
	public NotifBuilder setContentIntent(int intent_type, int request_code, Intent intent)
	{
		this.content_intent_type = intent_type;
		this.content_intent_reqCode = request_code;
		this.content_intent_uri = IntentHelper.intentToUri(intent);
		return this;
	}

	/**
	 * Changes only the type, keeping the request code and URI from an earlier setContentIntent
	 * call.
	 */
	public NotifBuilder setContentIntentType(int intent_type)
	{
		this.content_intent_type = intent_type;
		return this;
	}

	//==================================================
	// NOTE: legal values for 'n' are 1,2,3
	//
	public NotifBuilder setActionIntent(int n, String text, int icon_res_id, int intent_type, int request_code, Intent intent)
	{
		// The icon name is looked up before the switch, so an n outside 1 to 3 still performs the
		// lookup but changes no slot and returns this.
		String name = ResourceHelper.getResourceNameFromId(mContext.getResources(), icon_res_id);
		switch (n)
		{
			case 1:
				this.act1_text = text;
				this.act1_icon_name = name;
				this.act1_intent_type = intent_type;
				this.act1_intent_reqCode = request_code;
				this.act1_intent_uri = IntentHelper.intentToUri(intent);
				break;

			case 2:
				this.act2_text = text;
				this.act2_icon_name = name;
				this.act2_intent_type = intent_type;
				this.act2_intent_reqCode = request_code;
				this.act2_intent_uri = IntentHelper.intentToUri(intent);
				break;


			case 3:
				this.act3_text = text;
				this.act3_icon_name = name;
				this.act3_intent_type = intent_type;
				this.act3_intent_reqCode = request_code;
				this.act3_intent_uri = IntentHelper.intentToUri(intent);
				break;
		}

		return this;
	}

	/**
	 * Replaces only the type of slot n, keeping its text, icon, request code and URI; an n outside
	 * 1 to 3 is ignored.
	 */
	public NotifBuilder setActionIntentType(int n, int intent_type)
	{
		switch (n)
		{
			case 1:
				this.act1_intent_type = intent_type;
				break;

			case 2:
				this.act2_intent_type = intent_type;
				break;

			case 3:
				this.act3_intent_type = intent_type;
				break;
		}

		return this;
	}

	//======================================================================================
	// DATA MAP SWFITCHER
	//
	public DataMap toDataMap()
	{
		// Writes every field buildNotif reads except the large icon bitmap; the mute flags and the
		// Context are not written either.
		DataMap map = new DataMap();

		map.putString(KEY_STR_CATEGORY, category);
		map.putInt(KEY_INT_PRIORITY, priority);

		map.putString(KEY_STR_GROUP_KEY, group_key);
		map.putBoolean(KEY_BOO_GROUP_SUMMARY, is_group_summary);

		map.putBoolean(KEY_BOO_ONGOING, is_ongoing);
		map.putBoolean(KEY_BOO_AUTO_CANCEL, auto_cancel);
		map.putBoolean(KEY_BOO_LOCAL_ONLY, local_only);
		map.putBoolean(KEY_BOO_ONLY_ALERT_ONCE, only_alert_once);

		map.putString(KEY_STR_SMALL_ICON_RES_NAME, small_icon_res_name);
		map.putInt(KEY_INT_SMALL_ICON_LEVEL, small_icon_level);
		map.putInt(KEY_INT_COLOR_ACCENT, color_accent);

		map.putString(KEY_STR_TICKER, ticker);
		map.putString(KEY_STR_TITLE, title);
		map.putString(KEY_STR_TEXT, text);

		map.putInt(KEY_INT_SOUND_TYPE, sound_type);
		map.putInt(KEY_INT_SOUND_STREAM_TYPE, sound_stream_stype);
		map.putString(KEY_STR_SOUND_URIPATH, sound_uri_path);

		map.putInt(KEY_INT_VIBE_TYPE, vibe_type);

		map.putInt(KEY_INT_LED_TYPE, led_type);
		map.putInt(KEY_INT_LED_COLOR, led_color);
		map.putInt(KEY_INT_LED_ON_MILLIS, led_on_millis);
		map.putInt(KEY_INT_LED_OFF_MILLIS, led_off_millis);

		// Written even when null, in which case fromDataMap reads it back with a null fallback.
		map.putString(KEY_STR_RELAY_BCAST_MSG, relay_broadcast_message);

		map.putInt(KEY_INT_CONTENT_INTENT_TYPE, content_intent_type);
		map.putInt(KEY_INT_CONTENT_INTENT_RCODE, content_intent_reqCode);
		map.putString(KEY_STR_CONTENT_INTENT_URI, content_intent_uri);

		map.putString(KEY_STR_ACT1_TEXT, act1_text);
		map.putString(KEY_STR_ACT1_ICON_NAME, act1_icon_name);
		map.putInt(KEY_INT_ACT1_INTENT_TYPE, act1_intent_type);
		map.putInt(KEY_INT_ACT1_INTENT_RCODE, act1_intent_reqCode);
		map.putString(KEY_STR_ACT1_INTENT_URI, act1_intent_uri);

		map.putString(KEY_STR_ACT2_TEXT, act2_text);
		map.putString(KEY_STR_ACT2_ICON_NAME, act2_icon_name);
		map.putInt(KEY_INT_ACT2_INTENT_TYPE, act2_intent_type);
		map.putInt(KEY_INT_ACT2_INTENT_RCODE, act2_intent_reqCode);
		map.putString(KEY_STR_ACT2_INTENT_URI, act2_intent_uri);

		map.putString(KEY_STR_ACT3_TEXT, act3_text);
		map.putString(KEY_STR_ACT3_ICON_NAME, act3_icon_name);
		map.putInt(KEY_INT_ACT3_INTENT_TYPE, act3_intent_type);
		map.putInt(KEY_INT_ACT3_INTENT_RCODE, act3_intent_reqCode);
		map.putString(KEY_STR_ACT3_INTENT_URI, act3_intent_uri);

		return map;
	}


	/**
	 * Starts from a new builder for the given Context and overwrites each field from the map,
	 * using the fallback values listed here when a key is absent. The icon names and the accent
	 * colour are read without an explicit fallback.
	 */
	static public NotifBuilder fromDataMap(Context context, DataMap map)
	{
		NotifBuilder not = new NotifBuilder(context);

		// These fallbacks differ from the field initializers: status and low priority here,
		// against alarm and default priority for a builder made with new.
		not.category          = map.getString(KEY_STR_CATEGORY, Notification.CATEGORY_STATUS);
		not.priority          = map.getInt(KEY_INT_PRIORITY, NotificationCompat.PRIORITY_LOW);
		not.group_key         = map.getString(KEY_STR_GROUP_KEY, "");

		not.is_group_summary  = map.getBoolean(KEY_BOO_GROUP_SUMMARY, false);
		not.is_ongoing        = map.getBoolean(KEY_BOO_ONGOING, false);
		not.auto_cancel       = map.getBoolean(KEY_BOO_AUTO_CANCEL, false);
		not.local_only        = map.getBoolean(KEY_BOO_LOCAL_ONLY, false);
		not.only_alert_once   = map.getBoolean(KEY_BOO_ONLY_ALERT_ONCE, false);

		not.small_icon_res_name = map.getString(KEY_STR_SMALL_ICON_RES_NAME);
		not.small_icon_level  = map.getInt(KEY_INT_SMALL_ICON_LEVEL, 0);
		not.color_accent      = map.getInt(KEY_INT_COLOR_ACCENT);

		not.ticker            = map.getString(KEY_STR_TICKER, "");
		not.title             = map.getString(KEY_STR_TITLE, "");
		not.text              = map.getString(KEY_STR_TEXT, "");

		not.sound_type            = map.getInt(KEY_INT_SOUND_TYPE, DEFAULT);
		// A missing stream falls back to the notification stream, matching what buildNotif uses
		// for non-CUSTOM sound.
		not.sound_stream_stype    = map.getInt(KEY_INT_SOUND_STREAM_TYPE, AudioManager.STREAM_NOTIFICATION);
		not.sound_uri_path        = map.getString(KEY_STR_SOUND_URIPATH, "");

		not.vibe_type             = map.getInt(KEY_INT_VIBE_TYPE, DEFAULT);

		not.led_type              = map.getInt(KEY_INT_LED_TYPE, DEFAULT);
		// When a map lacks LED values, CUSTOM LED mode gets white light, 1000 ms on and 19000 ms
		// off.
		not.led_color             = map.getInt(KEY_INT_LED_COLOR, Color.WHITE);
		not.led_on_millis         = map.getInt(KEY_INT_LED_ON_MILLIS, 1000);
		not.led_off_millis        = map.getInt(KEY_INT_LED_OFF_MILLIS, 19000);

		not.relay_broadcast_message = map.getString(KEY_STR_RELAY_BCAST_MSG, null);

		not.content_intent_type   = map.getInt(KEY_INT_CONTENT_INTENT_TYPE, 0);
		not.content_intent_reqCode = map.getInt(KEY_INT_CONTENT_INTENT_RCODE, 0);
		not.content_intent_uri   = map.getString(KEY_STR_CONTENT_INTENT_URI, "");

		not.act1_text          = map.getString(KEY_STR_ACT1_TEXT, "");
		not.act1_icon_name     = map.getString(KEY_STR_ACT1_ICON_NAME);
		not.act1_intent_type   = map.getInt(KEY_INT_ACT1_INTENT_TYPE, 0);
		not.act1_intent_reqCode = map.getInt(KEY_INT_ACT1_INTENT_RCODE, 0);
		not.act1_intent_uri   = map.getString(KEY_STR_ACT1_INTENT_URI, "");

		not.act2_text          = map.getString(KEY_STR_ACT2_TEXT, "");
		not.act2_icon_name     = map.getString(KEY_STR_ACT2_ICON_NAME);
		not.act2_intent_type   = map.getInt(KEY_INT_ACT2_INTENT_TYPE, 0);
		not.act2_intent_reqCode = map.getInt(KEY_INT_ACT2_INTENT_RCODE, 0);
		not.act2_intent_uri   = map.getString(KEY_STR_ACT2_INTENT_URI, "");

		not.act3_text          = map.getString(KEY_STR_ACT3_TEXT, "");
		not.act3_icon_name     = map.getString(KEY_STR_ACT3_ICON_NAME);
		not.act3_intent_type   = map.getInt(KEY_INT_ACT3_INTENT_TYPE, 0);
		not.act3_intent_reqCode = map.getInt(KEY_INT_ACT3_INTENT_RCODE, 0);
		not.act3_intent_uri   = map.getString(KEY_STR_ACT3_INTENT_URI, "");

		return not;
	}


	/**
	 * Calls buildNotif each time, so the current fields are read at the moment of posting; posting
	 * again with the same id replaces the earlier notification.
	 */
	public void notify(int notif_id)
	{
		// Opens an indented log block that the unindent call after posting closes.
		Logger.d(1, "notify id:%d", notif_id);
		NotificationManager notif_mgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notif_mgr.notify(notif_id, buildNotif());
		Logger.unindent();
	}

	//====================================================
	//
	public void cancelNotification(int notif_id)
	{
		// Cancels through the compat manager, while notify posts through the platform one; both
		// refer to the same notification id.
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
		notificationManager.cancel(notif_id);
	}
}
