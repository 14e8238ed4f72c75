/*
 * Gathers the running timer state from AppData and the watch display settings from the current
 * profile into a Wearable DataMap. It serializes the map to JSON with Gson and sends the text in
 * an explicit Intent with action "fullconfig" to a relay service in a companion package. Timer
 * fields go in first, then the preference-based colors, sizes and switches. The preference values
 * are read only after making sure profile preferences are loaded. If serialization fails or the
 * companion package is absent, nothing is sent. The log indentation opened at the start is closed
 * on every exit path.
 */
package net.dalmevia.android.clockworktomato.wear2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.google.gson.Gson;

import java.io.StringWriter;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.libs.packages2.PackageChecker;

public final class WearBroadcaster {
	/**
	 * Each key string becomes an entry name in the map and so in the JSON. Its INT, LON or BOO
	 * prefix matches the put method used with it.
	 */
	private static final String KEY_INT_RUNNINGSTATE = "KEY_INT_RUNNINGSTATE";
	private static final String KEY_INT_CURRENTTYPE = "KEY_INT_CURRENTTYPE";
	private static final String KEY_INT_NEXTTYPE = "KEY_INT_NEXTTYPE";
	private static final String KEY_LON_CURRSTARTTIME = "KEY_LON_CURRSTARTTIME";
	private static final String KEY_LON_CURRENDTIME = "KEY_LON_CURRENDTIME";
	private static final String KEY_LON_NEXTSTARTTIME = "KEY_LON_NEXTSTARTTIME";
	private static final String KEY_LON_NEXTENDTIME = "KEY_LON_NEXTENDTIME";
	private static final String KEY_INT_CURRTIMERCOLOR = "KEY_INT_CURRTIMERCOLOR";
	private static final String KEY_INT_NEXTTIMERCOLOR = "KEY_INT_NEXTTIMERCOLOR";
	
	private static final String KEY_INT_COL_WALL = "KEY_INT_COL_WALL";
	private static final String KEY_INT_COL_GRAD_LEFT = "KEY_INT_COL_GRAD_LEFT";
	private static final String KEY_INT_COL_GRAD_RIGHT = "KEY_INT_COL_GRAD_RIGHT";
	private static final String KEY_INT_COL_POMODORO = "KEY_INT_COL_POMODORO";
	private static final String KEY_INT_COL_BREAK = "KEY_INT_COL_BREAK";
	private static final String KEY_INT_COL_LONGBREAK = "KEY_INT_COL_LONGBREAK";
	
	private static final String KEY_INT_ROUNDNESS = "KEY_INT_ROUNDNESS";
	private static final String KEY_INT_MARGINPERCENT = "KEY_INT_MARGINPERCENT";
	private static final String KEY_INT_GRADROTATION = "KEY_INT_GRADROTATION";
	
	private static final String KEY_BOO_OUTERFRAME = "KEY_BOO_OUTERFRAME";
	private static final String KEY_BOO_NEXTTIMER = "KEY_BOO_NEXTTIMER";
	private static final String KEY_BOO_BUOYS = "KEY_BOO_BUOYS";
	private static final String KEY_BOO_MARKS1 = "KEY_BOO_MARKS1";
	private static final String KEY_BOO_MARKS5 = "KEY_BOO_MARKS5";
	private static final String KEY_BOO_MARKS15 = "KEY_BOO_MARKS15";
	private static final String KEY_BOO_REFLECT = "KEY_BOO_REFLECT";
	private static final String KEY_BOO_SHADOWS = "KEY_BOO_SHADOWS";
		
	private static final String KEY_BOO_SECONDHAND = "KEY_BOO_SECONDHAND";
	private static final String KEY_BOO_COUNTDOWN = "KEY_BOO_COUNTDOWN";

	/** Serializes the timer state and watch settings to json and hands them to the wear relay service. */
	public static void broadcastState2(Context context) {
		// Both start null; jsonData stays null only if serialization does not complete.
		DataMap datamap = null;
    	String jsonData = null;

    	Logger2.debugIndented(1, "(^) broadcastState()");
    	datamap = new DataMap();
    	// The state and type values are sent as their int value fields, not as enum names.
    	datamap.putInt(KEY_INT_RUNNINGSTATE, AppData.runningState.value);
    	datamap.putInt(KEY_INT_CURRENTTYPE,  AppData.currentType.value);
    	datamap.putInt(KEY_INT_NEXTTYPE,     AppData.nextType.value);
    	datamap.putLong(KEY_LON_CURRSTARTTIME,AppData.currentStartTime);
    	datamap.putLong(KEY_LON_CURRENDTIME,  AppData.currentEndTime);
    	datamap.putLong(KEY_LON_NEXTSTARTTIME,AppData.nextStartTime);
    	datamap.putLong(KEY_LON_NEXTENDTIME,  AppData.nextEndTime);

  	    // The same argument, 2, is passed for both the current and the upcoming color.
  	    datamap.putInt(KEY_INT_CURRTIMERCOLOR, AppData.getColorForCurrentType(2)  );
  	    datamap.putInt(KEY_INT_NEXTTIMERCOLOR, AppData.getColorForUpcomingType(2)  );
  	    
  	    // make sure the profile preferences are loaded before reading them
  	    if(ProfilePrefs.getPrefs()==null) {
  	    	// When no profile preferences exist, the flag is cleared and configuration is reloaded
  	    	// from the application context before any preference is read below.
  	    	AppData.configLoaded=false;
  	    	AppData.loadConfiguration(AppData.getAppContext());
  	    }
  	    
  	    // Each line fetches the current prefs again. Int preferences use load and boolean
  	    // preferences use readValue.
  	    datamap.putInt(KEY_INT_COL_WALL,         IntPref.mColorWall.load(ProfilePrefs.getCurrentPrefs())         );
   	    datamap.putInt(KEY_INT_COL_GRAD_LEFT,    IntPref.mColorWatchLeft.load(ProfilePrefs.getCurrentPrefs())    );
  	    datamap.putInt(KEY_INT_COL_GRAD_RIGHT,   IntPref.mColorWatchRight.load(ProfilePrefs.getCurrentPrefs())   );  	    
  	    datamap.putInt(KEY_INT_COL_POMODORO,     IntPref.mColorWatchPomodoro.load(ProfilePrefs.getCurrentPrefs()) );
 	    datamap.putInt(KEY_INT_COL_BREAK,        IntPref.mColorWatchBreak.load(ProfilePrefs.getCurrentPrefs())    );
 	    datamap.putInt(KEY_INT_COL_LONGBREAK,    IntPref.mColorWatchLongBreak.load(ProfilePrefs.getCurrentPrefs()));
 	    
   	    datamap.putInt(KEY_INT_ROUNDNESS,		IntPref.mWatchRoundRatio.load(ProfilePrefs.getCurrentPrefs()));
   	    datamap.putInt(KEY_INT_GRADROTATION,		IntPref.mWatchGradRotation.load(ProfilePrefs.getCurrentPrefs()));
   	    datamap.putInt(KEY_INT_MARGINPERCENT,    IntPref.mWidgetMargin.load(ProfilePrefs.getCurrentPrefs()));

   	    // These two keys were already written above; putting them again replaces the earlier
   	    // values in the map.
   	    datamap.putInt(KEY_INT_CURRTIMERCOLOR, AppData.getColorForCurrentType(2)  );
  	    datamap.putInt(KEY_INT_NEXTTIMERCOLOR, AppData.getColorForUpcomingType(2)  );
 	    datamap.putBoolean(KEY_BOO_BUOYS,        BoolPref.mWatchShowBuoys.readValue(ProfilePrefs.getCurrentPrefs())    );
 	    datamap.putBoolean(KEY_BOO_COUNTDOWN,        BoolPref.mWatchShowCountdown.readValue(ProfilePrefs.getCurrentPrefs())    );

	    datamap.putBoolean(KEY_BOO_MARKS1,           BoolPref.mWatchShow1mn.readValue(ProfilePrefs.getCurrentPrefs())    );
	    datamap.putBoolean(KEY_BOO_MARKS5,           BoolPref.mWatchShow5mn.readValue(ProfilePrefs.getCurrentPrefs())    );	     
	    datamap.putBoolean(KEY_BOO_MARKS15,          BoolPref.mWatchShow15mn.readValue(ProfilePrefs.getCurrentPrefs())   );

	    datamap.putBoolean(KEY_BOO_NEXTTIMER,        BoolPref.mWatchShowNextTimer.readValue(ProfilePrefs.getCurrentPrefs())   );
	    datamap.putBoolean(KEY_BOO_OUTERFRAME,        BoolPref.mWatchShowFrame.readValue(ProfilePrefs.getCurrentPrefs())   ); 
	    datamap.putBoolean(KEY_BOO_REFLECT,                   BoolPref.mWatchShowReflect.readValue(ProfilePrefs.getCurrentPrefs())   );
	    datamap.putBoolean(KEY_BOO_SECONDHAND,          BoolPref.mWatchShowSecondHand.readValue(ProfilePrefs.getCurrentPrefs())   );	    
 	    datamap.putBoolean(KEY_BOO_SHADOWS,           BoolPref.mWatchShowShadows.readValue(ProfilePrefs.getCurrentPrefs())   );

      	try {
	  	    // Gson has no dedicated adapter for DataMap here, so the JSON mirrors the fields Gson
	  	    // finds by reflection on the map's runtime class.
	  	    Gson gson = new Gson();
	    	Class<?> datamapclass = datamap.getClass();	
	    	StringWriter sw = new StringWriter();
	    	gson.toJson(datamap, datamapclass, sw);
	    	jsonData = sw.toString();
      	} catch(Exception ex) {
    		// On any serialization error the method logs, closes its log indent and returns
    		// without starting the service.
    		Logger2.warn(ex, "Converting DataMap to json");
    		Logger2.outdent();
    		return;
    	}
    	
      	// Logging only; the service and action named here match the Intent built below.
      	Logger2.debug("fireService %s (%s)", 
      			"net.dalmevia.android.cwtwear.CwtRelayService",
      			"fullconfig");
      	if(jsonData!=null) {
      		Logger2.debug("content: %s",jsonData);
      	}

    	// The install check comes first, so startService is only attempted when the companion
    	// package exists.
    	if(!PackageChecker.isPackageInstalled(context, "net.dalmevia.android.cwtwear")) {
    		Logger2.debug("Service not installed, aborting.");
    	} else {
	    	final Intent intent = new Intent() ;
	    	intent.setAction("fullconfig") ;
	        // An explicit component pins delivery to the relay service in that package, whatever
	        // other apps declare.
	        intent.setComponent(new ComponentName("net.dalmevia.android.cwtwear", "net.dalmevia.android.cwtwear.CwtRelayService")) ;
	    	// EXTRA_CONTENT carries the whole JSON text as one string.
	    	if(jsonData!=null) {
	    		intent.putExtra("EXTRA_CONTENT", jsonData) ;
	    	}
	    	context.startService( intent) ;
    	}

    	// Closes the indent opened at the start on the normal path; the error path closes it
    	// before its own return.
    	Logger2.outdent();
	}



}
