package net.dalmevia.android.clockworktomato.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.util.Locale;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.externals.TaskerClient;
import net.dalmevia.android.clockworktomato.externals.TaskerIntent;
import net.dalmevia.android.clockworktomato.backup.FileUtils;
import net.dalmevia.android.clockworktomato.model.Palette;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.ui.activities.PreferencesActivity;
import net.dalmevia.android.clockworktomato.ui.activities.PrefsPurchaseActivity;
import net.dalmevia.android.clockworktomato.ui.activities.PrefsTimersActivity;
import net.dalmevia.android.clockworktomato.widget.TomatoWidget;
import net.dalmevia.android.libs.NumberUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.libs.market.MarketLinks;
import net.dalmevia.android.utils.AndroidCompat;
import net.dalmevia.android.utils.EmailHelper;
import net.dalmevia.android.utils.dialogs.ButtonDialog;

/**
 * The single option panel for handling preferences.
 */
public final class PreferencesFragment extends android.support.v4.preference.PreferenceFragment implements
    SharedPreferences.OnSharedPreferenceChangeListener,
    Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener,
    ButtonDialog.ActionListener
{
  /** Reference to our activity */
  private PreferencesActivity activity;
  
  /** Reference to our constantly updated PreferenceScreen */
  private PreferenceScreen preferenceScreen = null;
  
  // keys of the preferences handled by onPreferenceClick(); the index is used there. LIST MUST NOT BE NULL !
  private static final String[] PREF_KEYS = {
    // infos category
    "infos_recent_changes",
    "send_mail",
    "link_to_translation",
    "rate_app",

    // all trigger prefs
    "mOfftimeProfileName",

    // pomodoro trigger prefs
    "mTaskerPomodoroStart",
    "mTaskerPomodoroExtend",
    "mTaskerPomodoroEnd",

    // break trigger prefs
    "mTaskerBreakStart",
    "mTaskerBreakExtend",
    "mTaskerBreakEnd",

    // long break trigger prefs
    "mTaskerLongBreakStart",
    "mTaskerLongBreakExtend",
    "mTaskerLongBreakEnd",

    // session trigger prefs
    "mTaskerSessionStart",
    "mTaskerSessionEnd",
    
    // expansion pack
    "group_exp_pack",
  };

  /** Handler that runs and cancels refreshIconRunnable. */
  private final android.os.Handler iconHandler = new android.os.Handler();

  /** Sets the active profile icon on the first list entry, retrying until the list is ready. */
  Runnable refreshIconRunnable = new Runnable() {
      @Override
      public void run()
      {
          // Without premium, initPreferences removes the profile settings group, so no profile
          // icon is applied.
          if( false == net.dalmevia.android.clockworktomato.profiles.GlobalSettings.isPremiumAvailable() )
          {
              return;
          }

          // fishy way to update the current icon, but it sort of works.
          try 
          {
              // The first list row may not exist yet. The runnable reposts itself every 100 ms
              // until it does, with no limit on attempts.
              if( null == getListView() ||
                      null == getListView().getChildAt(0) )
              {
                  // list not ready yet, retry in 100ms
                  iconHandler.postDelayed(this, 100);
                  return;
              }

              android.widget.ImageView iv = (android.widget.ImageView)
                      getListView().getChildAt(0).findViewById(android.R.id.icon);

              if( iv != null )
              {
                  iv.setImageResource(	net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref.mProfileIconResId.value );

                  android.graphics.drawable.Drawable d = activity.getResources().getDrawable(R.drawable.pref_profile_icon_bg);

                  net.dalmevia.android.utils.AndroidCompat.createBackgroundSetter().apply(iv, d); 
              }
          }
          catch( Exception e )
          {
              // Any failure during the lookup or the cast is treated like a list that is not
              // ready, and is retried after 100 ms.
              iconHandler.postDelayed(this, 100);
              return;
          }
      }
  };  
  
  ////
  
  private void restartActivity()
  {
  	Logger2.debug("*- RestartActivity -*");
  	
  	// The listener is dropped before finishing because its callback calls applyForcedLocale, which
  	// could start another restart from the closing instance.
  	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  	getActivity().finish();
  	startActivity(new Intent(activity, PreferencesActivity.class));
  }
  
  /**
   * Apply the forced English option of the application. This will enforce a Locale
   * where the language is mandatory English if the corresponding preference is checked.
   */
  private void applyForcedLocale()
  {
    CheckBoxPreference prefForce = (CheckBoxPreference) findPreference("mForceEnglish");
    boolean forcedEnglish = prefForce.getSharedPreferences().getBoolean("mForceEnglish", false);
            
    Resources res         = activity.getResources();
    Configuration config2 = res.getConfiguration();
    
    if( forcedEnglish )
    {
      // Only a differing language triggers the restart. Both resume and every preference change
      // call this method, so without the check each call would restart the activity again.
      if( false == config2.locale.getLanguage().equals(Locale.ENGLISH.getLanguage()) )
      {
        Locale.setDefault(Locale.ENGLISH);
        config2.locale = Locale.ENGLISH;
        res.updateConfiguration(config2, activity.getResources().getDisplayMetrics());
        
    	  restartActivity();
      }
    }
    else
    {
      // revert to true system default (and NOT the english, i.e. the one from the default resource)
      String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
      
      // Only language codes are compared, so a country change alone never restarts. The target
      // comes from Resources.getSystem() because Locale.setDefault may already have overwritten
      // the process default.
      if( false == config2.locale.getLanguage().equals(lang) )
      {
        Locale localeSys = new Locale(lang);
        Locale.setDefault(localeSys);
        config2.locale = localeSys;
        res.updateConfiguration(config2, activity.getResources().getDisplayMetrics());

  	    restartActivity();
      }
    }
  }
  
  
  private void updateMarginSummary(Preference pref)
  {
    if( pref != null )
    {
      android.content.SharedPreferences prefs = pref.getSharedPreferences();
      
      // The margin is stored as a string, and a missing key reads as "0". For example, a stored
      // "12" gives a first summary line ending in " 12%".
      int value    = NumberUtils.parseIntSafe(prefs.getString(pref.getKey(), "0"));
      String s     = activity.getString(R.string.prefsWidgetMarginSummary) + " " + String.valueOf(value) + "%";
              
      s += "\n" + activity.getString(R.string.prefsWidgetMarginSummary2);
            
      pref.setSummary(s);
    }
  }

  private void removePreferenceByKey(String prefKey)
  {
      Preference p = findPreference(prefKey);

      // The screen is looked up once and cached. If none is available the removal is skipped, and
      // an unknown key is ignored.
      if( null == preferenceScreen )
      {
          preferenceScreen = getPreferenceScreen();
          if( null == preferenceScreen )
              return;
      }
      
      if( p != null )
      {
          preferenceScreen.removePreference(p);
      }
  }
  
  private void startTaskerTaskChooser(int requestCode)
  {
	  Logger2.debugIndented(1, "chooseTaskerTask", new Object[0]);
  
  	TaskerClient client = new TaskerClient(this);

    Logger2.debugIndented(1, "chooseAvailableTask () eventType:" + requestCode, new Object[0]);

    // If the client is not available, nothing is launched and the stored task is left unchanged.
    if( client.isAvailable() )
    {
      if( null != client.activity )
      {
        Logger2.debug("calling Activity.startActivityForResult()");
        client.activity.startActivityForResult(TaskerIntent.getTaskSelectIntent(), requestCode);
      }
      else if( null != client.fragment )
      {
        Logger2.debug("calling Fragment.startActivityForResult()");
        client.fragment.startActivityForResult(TaskerIntent.getTaskSelectIntent(), requestCode);
      }
      else
      {
        Logger2.debug("calling NOTHING !");
      }
    } 
  
    Logger2.outdent();
    Logger2.outdent();
  }

  private static void updateTextSummary(Preference pref)
  {
    if( pref != null )
    {
      pref.setSummary(((EditTextPreference)pref).getText());
    }
  }  
  
  /**
   * Utility to automatically update the summary of a ListPreference
   *  with its current entry.
   */
  private void updateListSummary(Preference pref)
  {
    if( pref != null )
    {
      // Precondition: pref must be a ListPreference, or the cast throws.
      String e = (String) ((ListPreference)pref).getEntry();
      
      // Only the first-hour-of-day list gets an explanation above its entry, separated by a blank
      // line.
      if( pref.getKey().equals("mFirstHourOfDay") )
      {
        e = getString(R.string.prefsLogsFirstHourOfDaySummary) + "\n\n" + e;
      }
      
      pref.setSummary(e);
    }
  }
  
  /** Utility to update display of Tasker triggers preferences.
   * An empty stored value means that no task is set. */
  private void updateTaskerSummary(Preference pref)
  {
    if( pref != null )
    {
      android.content.SharedPreferences prefs = pref.getSharedPreferences();

      String value = prefs.getString(pref.getKey(), "");
    
      if( value.equals("") )
      {
        pref.setSummary(getString(R.string.prefsTaskerEmptyTaskName));
      }
      else
      {
        pref.setSummary(value);
      }
    }
  }
  
  private void initPreferences()
  {
      Logger2.debugIndented(1, "init_preferences ()", new Object[0]);
      
      
      /*
       *  Prepare per-profile preferences containers
       */
      
      if( false == GlobalSettings.isPremiumAvailable() )
      {
    	  // Exactly one side is removed: the profile and task list groups without premium, or the
    	  // purchase entry with it.
    	  removePreferenceByKey( "group_profilesettings" );
    	  removePreferenceByKey( "group_tasklist" );
      }
      else
      {
    	  removePreferenceByKey( "group_exp_pack" );
      }
    
      /*
       *  INFOS CATEGORY
       */
      String s = getString(R.string.lastminuteupdate);
      // An empty update string leaves the recent-changes summary untouched.
      if( s.length() > 0 )
      {
        s += "\n\n" + getString(R.string.playStoreRecentChanges);
        
        Preference pref = findPreference("infos_recent_changes");
        pref.setSummary(s);
      }
      
      
      /*
       *  add application version to description label
       */
      s = findPreference("infos_description").getSummary().toString() + "\nv." + getAppVersion();
      findPreference("infos_description").setSummary(s);
      
      
      /*
       *  PER-PROFILE
       */
      
      // update ListSummary for all prefs using an Android ListPreference widget
      updateListSummary(findPreference("mSoundChoice"));
      updateListSummary(findPreference("mTictacPercent"));
      updateListSummary(findPreference("mFrequencyLongBreak"));
      updateListSummary(findPreference("mFirstDayOfWeek") );
      updateListSummary(findPreference("mFirstHourOfDay") );
      
      // update MarginSummary & set the preference change listener since we'll want to manage the
      // data by ourselves.
      updateMarginSummary( findPreference("mWidgetMargin") );
      updateTextSummary(findPreference("mTasklistFilename"));
      
      
      findPreference("mWidgetMargin").setOnPreferenceChangeListener(this);
      findPreference("mAlternateSoundPlayer").setOnPreferenceChangeListener(this);
      
      updateTaskerSummary(findPreference("mTaskerPomodoroStart"));
      updateTaskerSummary(findPreference("mTaskerPomodoroExtend"));
      updateTaskerSummary(findPreference("mTaskerPomodoroEnd"));

      updateTaskerSummary(findPreference("mTaskerBreakStart"));
      updateTaskerSummary(findPreference("mTaskerBreakExtend"));
      updateTaskerSummary(findPreference("mTaskerBreakEnd"));
      
      updateTaskerSummary(findPreference("mTaskerLongBreakStart"));
      updateTaskerSummary(findPreference("mTaskerLongBreakExtend"));
      updateTaskerSummary(findPreference("mTaskerLongBreakEnd"));

      updateTaskerSummary(findPreference("mTaskerSessionStart"));
      updateTaskerSummary(findPreference("mTaskerSessionEnd"));
      
      /*
       *  click listeners
       */
      
      /* set our click listener on all preferences requiring it. */
      for( String prefKey : PREF_KEYS )
      {
        Preference pref = findPreference(prefKey);
        // Keys with no matching preference are skipped rather than failing.
        if( pref != null )
        {
          pref.setOnPreferenceClickListener(this);
        }
      }
      
      Logger2.outdent();
  }
  
  /**
   * @return version name&code as a string composite
   */
  private String getAppVersion()
  {
    String version = "";
    
    try 
    {
      PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

      version = pi.versionName 
              + " (" + pi.versionCode + ")";
    }
    catch (PackageManager.NameNotFoundException e) 
    {
    }

    return version;
  }  
  
  
  /** Handles the results of the purchase screen and of the Tasker task selector. */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
	Logger2.debugIndented(1, "onActivityResult req.code:%d res.code:%d", new Object[]{requestCode, resultCode});
	  
    super.onActivityResult(requestCode, resultCode, intent);

    // 1919 is the request code used when opening PrefsPurchaseActivity. Only a successful result
    // restarts the screen, so initPreferences runs again and picks the groups for the new premium
    // state.
    if( requestCode == 1919 )
    {
      Logger2.debugIndented(-1, "Returned from PurchaseActivity", new Object[0]);
      
      if( Activity.RESULT_OK == resultCode )
      {
        Logger2.debug("Result OK");
        
        restartActivity();
      }
    }
    else 
    {
      /* ugliness to be improved sometime. Handles the results from Tasker for the
       * preference panel (this one). 
       */
      Preference pref = null;

      // Each code must match the one passed to startTaskerTaskChooser from onPreferenceClick. An
      // unknown code leaves pref null, and nothing is stored.
      switch(requestCode)
      {
        // override preference key when starting pomodoro session
        case 256:
          pref = findPreference("mTaskerPomodoroStart");
          break;
          
        case 257:
          pref = findPreference("mTaskerPomodoroExtend");
          break;

        case 258:
          pref = findPreference("mTaskerPomodoroEnd");
          break;

        // override preference key when starting break session
        case 512:
          pref = findPreference("mTaskerBreakStart");
          break;
          
        case 513:
          pref = findPreference("mTaskerBreakExtend");
          break;

        case 514:
          pref = findPreference("mTaskerBreakEnd");
          break;
          
        // override preference key when starting long break session
        case 768:
          pref = findPreference("mTaskerLongBreakStart");
          break;
          
        case 769:
          pref = findPreference("mTaskerLongBreakExtend");
          break;

        case 770:
          pref = findPreference("mTaskerLongBreakEnd");
          break;
          
        // override preference key when starting session
        case 1024:
          pref = findPreference("mTaskerSessionStart");
          break;

        // override preference key when ending session
        case 1025:
          pref = findPreference("mTaskerSessionEnd");
          break;
          
        // this should never happen, but still handle default case for safety.
        default:
          break;
      }
      
      if( null != pref )
      {
        String taskName = "";
        // Any result other than RESULT_OK, including a cancelled chooser, stores the empty string.
        // That clears the task and shows the placeholder summary.
        if( resultCode == Activity.RESULT_OK )
        {
          taskName = (intent == null) ? "" : intent.getDataString();
        }
        
        Logger2.debug("Tasker selector result: "+taskName);
        
        android.content.SharedPreferences prefs = pref.getSharedPreferences();
        // commit() writes synchronously, so updateTaskerSummary reads the new value straight
        // after.
        prefs.edit().putString(pref.getKey(), taskName).commit();
        
        updateTaskerSummary(pref);
      }
      
      Logger2.outdent();
    }
  }
  
  /*
   * --- Android UI
   */
	
	/** Fragment creation: binds the preferences to the active profile. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        Logger2.debugIndented(1, "onCreate", new Object[0]);
        
	    super.onCreate(savedInstanceState);
	    
	    activity = (PreferencesActivity) getActivity(); 
	   
	    String profileName = GlobalSettings.getActiveProfileName();
	    
	    Logger2.debug("Loading profile name: " + profileName);
	    
	    // An empty active profile name falls back to the default profile. That choice is also
	    // saved globally, so later reads agree.
	    if( profileName.equals("") )
	    {
	    	GlobalSettings.setActiveProfileName( ProfileManager.defaultProfileName );
	    	profileName = ProfileManager.defaultProfileName;
	    }
	    
	    // ensure that we are now tied to the preference file of the active profile
	    getPreferenceManager().setSharedPreferencesName(profileName);
	    
	    // This must come after setSharedPreferencesName. Read earlier, the listener and
	    // ProfilePrefs would be bound to a different file.
	    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
	    prefs.registerOnSharedPreferenceChangeListener(this);
	    
	    ProfilePrefs.setPrefs(prefs);
	    // ProfilePrefs is pointed at the active profile's file and reloaded, so its values match
	    // what this screen edits.
	    ProfilePrefs.loadAll();
	    
	    if( getPreferenceManager() == null )
	    {
	      throw new RuntimeException("This should be called after super.onCreate.");
	    }
	    
	    // inflate the preference screen; the list binding follows with the fragment's view
	    addPreferencesFromResource(R.xml.preferences);
	    
	    // Now load all our content
	    initPreferences();
	    
	    Logger2.outdent();
	}
	
	@Override
	public void onDialogAction(ButtonDialog alertDialog)
	{
	  switch( alertDialog.tag )
	  {
	    default:
	      break;
	  }
	}
	
	@Override
	public void onDialogActionWithData(ButtonDialog alertDialog, Bundle results)
	{
	  switch( alertDialog.tag )
	  {
	    default:
	      break;
	  }
	}

	/** Fragment resume: applies the locale option and refreshes the profile icon. */
	@Override
	public void onResume()
	{
	  super.onResume();
	  
	  Logger2.debugIndented(1, "onResume", new Object[0]);
	  
	  getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    
    // This runs on every resume, so the forced-English option is rechecked each time. It restarts
    // the activity only when the language differs.
    applyForcedLocale();
	  
    /* 
     * Fishy way of updating the icon, but there does not seem
     * to be any standard way of doing this.
     */
    // The icon is set later from refreshIconRunnable, which keeps retrying until the first row
    // exists.
    iconHandler.postDelayed(refreshIconRunnable, 100);
  
    Logger2.outdent();
	}
	
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    Logger2.debug("onPreferenceChange()");
    
    String key       = preference.getKey();
    boolean result   = false;
    
    // The margin is saved through ProfilePrefs, and the text shown is read back from the saved
    // value. Whatever setAndSave keeps is what the field displays.
    if( key.equals("mWidgetMargin") )
    {
      int value = NumberUtils.parseIntSafe((String) newValue);
      
      ProfilePrefs.IntPref.mWidgetMargin.setAndSave(  value );
      String s = String.valueOf( ProfilePrefs.IntPref.mWidgetMargin.value );

      ((EditTextPreference)preference).setText(s);
      
      updateMarginSummary(preference);
      
      result = false;
    }
    else if( key.equals("mAlternateSoundPlayer") )
    {
      // The ticking volume is reapplied with the current percentage so the change of sound player
      // takes effect at once. Returning true lets the checkbox keep its new state.
      int percent = ProfilePrefs.IntPref.mTictacPercent.value;
      
      ProfilePrefs.BoolPref.mAlternateSoundPlayer.value = (Boolean) newValue;
      
      PrefsTimersActivity.setTickingVolume2(null, percent);
      
      result = true;
    }
    
    // Only the two keys given this listener in initPreferences reach here. Any other key would
    // have its change rejected by returning false.
    return result;	
  }
  
  @Override
  public boolean onPreferenceClick(Preference preference)
  {
    /* use a prefs key list to identify our click-prefs
     * else things will get really messy really quickly.
     */
    
    int idx = -1;
    String clicked_prefkey = null;
    
    if( preference != null )
    {
      clicked_prefkey = preference.getKey();
      
      for( int i = 0, iend = PREF_KEYS.length; i < iend; ++i )
      {
        if( PREF_KEYS[i].equals(clicked_prefkey) )
        {
          idx = i;
          break;
        }
      }
    }
    
    // The cases are indexes into PREF_KEYS, not request codes. "send_mail" sits at index 1 and
    // "group_exp_pack" at 16, so inserting or reordering a key in that list silently rewires every
    // click below. A null preference or a key not in the list keeps idx at -1 and falls to
    // default.
    switch( idx )
    {
      // get market
      case 3:
      {
        String marketUri = MarketLinks.getMarketUrl(getContext(), 1, "example-dev");
        Logger2.info("PlayStore URI:%s", marketUri);
        
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        startActivity(marketIntent);
        break;
      }

      // send e-mail
      case 1:
      {
        Logger2.debug("Send E-Mail");
        
        Resources res = getResources();
        
        // application log
        String body = ((AppData) getActivity().getApplication()).reporter.toString();
        
        // write the log to external storage so that it can be attached
        String filePath = Environment.getExternalStorageDirectory() + "/Android/data/" + activity.getPackageName();
        // The application log goes only into this file. The mail body is rebuilt below with device
        // details, so the log reaches sendEmail only through the file name.
        String fileName = filePath + "/debug/debug.csv";
        if( false == FileUtils.writeUTF8TextFile(fileName, body) )
        {
          Logger2.debug("Error writing the logs file %s", fileName);
          // A failed write passes an empty file name to sendEmail.
          fileName = "";
        }
        
        String chooserTitle = res.getString(R.string.sendMailPicker);
        String subject = res.getString(R.string.app_name) + " " + getAppVersion();

        body = String.format("%s\n. Device:  %s %s\n. Android: %s\n%s",
                  res.getString(R.string.sendMailBodyStart),
                  android.os.Build.MANUFACTURER,
                  android.os.Build.MODEL,
                  android.os.Build.VERSION.RELEASE,
                  res.getString(R.string.sendMailBodyEnd));
       
        EmailHelper.sendEmail(activity, chooserTitle, new String[]{"developer@mail.example"}, subject, body, fileName);
        break;
      }

      // go to translation page
      case 2:
      {
        Intent gotoCrowdin = new Intent(Intent.ACTION_VIEW,  
        		Uri.parse("http://crowdin.net/project/clockwork-tomato"));
        activity.startActivity(gotoCrowdin);
        break;
      }
      
      // tasker triggers
      case 5:
        // Request codes pair with the switch in the result handler. The high part picks the phase
        // (256 pomodoro, 512 break, 768 long break, 1024 session) and the low part picks the event
        // (+0 start, +1 extend, +2 end). The session has only start and end, at 1024 and 1025.
        // Both places must change together.
        startTaskerTaskChooser(256);
        break;
      case 6:
        startTaskerTaskChooser(257);
        break;
      case 7:
        startTaskerTaskChooser(258);
        break;
        
      case 8:
        startTaskerTaskChooser(512);
        break;
      case 9:
        startTaskerTaskChooser(513);
        break;
      case 10:
        startTaskerTaskChooser(514);
        break;
        
      case 11:
        startTaskerTaskChooser(768);
        break;
      case 12:
        startTaskerTaskChooser(769);
        break;
      case 13:
        startTaskerTaskChooser(770);
        break;
        
      case 14:
        startTaskerTaskChooser(1024);
        break;
      case 15:
        startTaskerTaskChooser(1025);
        break;

      // off-time profile: nothing to do here
      case 4:
        break;
      
      case 0:
      {
        long d = GlobalSettings.getLastDataBackupDate();
        
        String s = "-";
        // -1 means no backup event has been recorded, and the toast shows "-".
        if( d != -1 )
          s = DateUtils.formatDate(d);
        
        s = String.format("Last BackupAgent event: %s", s);
        
        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
        
        Logger2.debug(s);
        break;
      }
      
      case 16:
      {
      	Intent i = new Intent(activity, PrefsPurchaseActivity.class);
      	// 1919 is checked in the result handler, which restarts the screen after a successful
      	// purchase.
      	startActivityForResult(i, 1919);
      	break;
      }
      
      // none
      default:
        // Returning false leaves clicks on unlisted keys to the default handling.
        return false;
    }
    
    return true;
  }
  
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key )
	{
    Logger2.debug("onSharedPreferenceChanged()");
    
    // The key may belong to a preference not on this screen. Then neither branch runs, and only
    // the locale is rechecked.
    Preference pref = findPreference(key);
    if( pref instanceof ListPreference ) 
    {
      updateListSummary(pref);
    }
    else if( pref instanceof EditTextPreference ) 
    {
    	// characters not allowed in file names
    	final char badChars[] = {'?', '*', '/', '\\', ':', '<', '>', '"', '+', '|'};
    	EditTextPreference edtPref = (EditTextPreference)pref;

    	String oldText = edtPref.getText();
    	String newText = oldText;
    	
    	for(char c : badChars)
    	{
    		// Each forbidden character becomes '_', so "my/list?.txt" becomes "my_list_.txt". This
    		// applies to every EditTextPreference, not only file names.
    		newText = newText.replace(c, '_');
    	}
    	
    	if( false == newText.equals(edtPref.getText()) )
    	{
    		Toast.makeText(getActivity(), R.string.invalidFilename, Toast.LENGTH_LONG).show();
    	}
    	
      // Writing the cleaned text back saves it and can fire this callback again. That pass finds
      // nothing to replace, so no second toast appears.
      edtPref.setText(newText);
      updateTextSummary(pref);
    }
    
    // This runs after every change, so ticking mForceEnglish switches the language immediately.
    applyForcedLocale();
	}
	
	/** Fragment pause: reloads the profile settings and updates timers and widget. */
	@Override
	public void onPause()
	{
	  super.onPause();
	
	  Logger2.debugIndented(1, "onPause", new Object[0]);
	  
	  iconHandler.removeCallbacks(refreshIconRunnable);
	  
	  getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

	  // Edits went straight to the profile's SharedPreferences, so ProfilePrefs is reloaded before
	  // the timers and the widget read its values.
	  ProfilePrefs.loadAll();
	  Palette.UNUSED.color = ProfilePrefs.IntPref.mColorSimpleLogs.value;
	  
	  TomatoTimer t = AppData.getEngine();
	  TomatoTimer.updateTimers();
	  // The timers are refreshed and range-checked against the reloaded settings before the widget
	  // is told to redraw.
	  t.checkTimerRanges();
	  
	  TomatoWidget.sendUpdateBroadcast();
	  
    Logger2.outdent();
	}
}
