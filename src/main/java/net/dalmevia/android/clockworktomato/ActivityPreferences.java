/*
 * Builds the settings screen for the active profile and keeps it in step with the timer state held
 * in AppData and ProfileSettings. onCreate picks the shared-preferences file, switching to another
 * profile when the current one still holds only defaults, then inflates the preference XML, fills
 * the summaries and wires the listeners. Most listeners refresh a summary, launch an external
 * picker, or push a changed value into the running PomodoroTimer. Picker results come back through
 * onActivityResult, keyed by the same integer request codes that the click listeners pass out.
 * While resumed, the activity listens for shared-preference changes to refresh summaries, the
 * auto-continue enable state and the forced language; onStop unregisters it and saves the timer.
 */
package net.dalmevia.android.clockworktomato;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Locale;

import net.dalmevia.android.clockworktomato.colorpicker.ColorPickerPreference;
import net.dalmevia.android.clockworktomato.externals.ExternalLauncher;

//--------------------------------------------------------------------------------------------------
/**
 * settings/preferences activity
 */
public class ActivityPreferences extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
    //----------------------------------------------------------------------------------------------
    /** local context */
    private Context activityContext;


    
    //----------------------------------------------------------------------------------------------
    /**
     * construct and return a formatted app version string
     */
    private String getVersionLabel() {
        // Stays empty when the package lookup fails, so the info category summary and the mail
        // subject then carry no version text; for versionName 2.1 and versionCode 42 the result is
        // "2.1 (42)".
        String versionLabel = "";
        try {
            String packageName = getPackageName();
            PackageInfo pinfo = getPackageManager().getPackageInfo(packageName, 0);
            versionLabel = pinfo.versionName + " (" + pinfo.versionCode + ")";
        } 
        catch (NameNotFoundException e) {
            // non-existent version information, but leave the application running...
        }
        return versionLabel;
    }
    


    //----------------------------------------------------------------------------------------------
    /**
     * launch a supported External activity
     */
    private void runExternalAction(int activityId)
    {
        // A new launcher is built on each click; the ids passed in are the same numbers that
        // onActivityResult switches on for the mTasker preferences, for example 256 for
        // mTaskerPomodoroStart.
        new ExternalLauncher(this).launch(activityId);
    }
    

    
    //----------------------------------------------------------------------------------------------
    /** the current overriding locale */
    private Locale currentLocale = null;


    
    //----------------------------------------------------------------------------------------------
    /**
     * responds to "rate this app" button click
     */
    final void openPlayStore()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher"));
            // NO_HISTORY keeps the store screen off the back stack once the user leaves it, and
            // CLEAR_WHEN_TASK_RESET drops it when the task is reset from the launcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
        }
        catch (Exception ex) {
            // Any exception, such as startActivity finding no app for the market URI, is logged
            // and shown as a short toast, and the settings screen stays open.
            net.dalmevia.utils.Log.error("ActivityPreferences", "Google Play Store application is not present ?", ex);
            Toast.makeText(activityContext, "Google Play Store is not available.", Toast.LENGTH_SHORT).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * responds to "open internet link/browser" click
     */
    final void openTranslationPage()
    {
        // Opens the project page in whatever app handles http links.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://crowdin.net/project/clockwork-tomato")));
    }

    //----------------------------------------------------------------------------------------------
    /**
     * prepare and send an e-mail with device info, app version and a nice greeting in the body
     */
    final void sendFeedbackMail()
    {
        Resources res = getResources();
        // The body holds the greeting start, then manufacturer and model, then the Android
        // release, then the greeting end, each on its own line.
        String body = String.format("%s\n. Device:  %s %s\n. Android: %s\n%s",
                res.getString(R.string.sendMailBodyStart),
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
                res.getString(R.string.sendMailBodyEnd));

        Intent pickerIntent = new Intent(Intent.ACTION_SENDTO);
        // The subject is the app name plus the version label, for example "<app name> 2.1 (42)",
        // and the body follows as a second query parameter of the mailto URI.
        String mail = "mailto:developer@mail.example?subject=" 
                                + res.getString(R.string.app_name) + " " + getVersionLabel()
                                + "&body=" + body;
        // spaces are escaped by hand before parsing
        pickerIntent.setData(Uri.parse(mail.replace(" ", "%20")));

        // A chooser is shown on each send so the user picks the mail app, with the sendMailPicker
        // string as its title.
        Intent chooser = Intent.createChooser(pickerIntent, res.getString(R.string.sendMailPicker));
        startActivity(chooser);
    }


    
    //----------------------------------------------------------------------------------------------
    /**
     * update the summary of a List preference with the current value label
     */
    @SuppressWarnings("deprecation")
    private void updateListSummary(Preference p)
    {
        if (p != null) {
            // The cast needs a list preference; onCreate passes only list keys here, and
            // onSharedPreferenceChanged checks instanceof first.
            ListPreference listPref = (ListPreference)p;
            
            // getEntry gives the label shown for the stored value, not the stored value itself.
            String strValue = (String)listPref.getEntry();
            // This is a case-sensitive prefix match, so mTictacPercent gets the explanatory second
            // line while mTicTacDuringPom does not match.
            if (p.getKey().startsWith("mTictac")) {
                strValue += "\n" + getResources().getString(R.string.prefsTictacPercentExplained);
            }
            // The first-hour entry instead gets its explanation above the value, separated by a
            // blank line.
            if (p.getKey().equals("mFirstHourOfDay")) {
                strValue = getResources().getString(R.string.prefsLogsFirstHourOfDaySummary)
                         + "\n\n" + strValue;
            }

            p.setSummary(strValue);
        }        
    }


    
    //----------------------------------------------------------------------------------------------
    /**
     * update the summary of a timer length preference with the current value string representation
     */
    @SuppressLint("DefaultLocale")
    @SuppressWarnings("deprecation")
    private void updateTimerLengthSummary(Preference p)
    {
        if (p != null) {
            SharedPreferences preferences = p.getSharedPreferences();
            // A missing key yields 3, and the value is then clamped to 3..359999 before
            // formatting, so a stored 400000 shows as 359999 and a stored 0 shows as 3.
            int lengthMsec = preferences.getInt(p.getKey(), 3);
            if (lengthMsec >= 360000) {
                lengthMsec = 359999;
            }
            if (lengthMsec < 3) {
                lengthMsec = 3;
            }
            
            // TimerLenPreference is also the type that onSharedPreferenceChanged checks before it
            // calls this method.
            String strTimer = TimerLenPreference.formatLength(lengthMsec);
            // Pre-end alert lengths get the explanatory text after the formatted length.
            if (p.getKey().startsWith("mPreEndAlert")) {
                strTimer = String.format("%s %s", strTimer
                                                , getResources().getString(R.string.prefsPreEndAlertLengthSummary));
            }
            p.setSummary(strTimer);
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * update the summary of a widget margin preference with the current value
     */
    @SuppressWarnings("deprecation")
    private void updateWidgetMarginSummary(Preference p)
    {
        if (p != null) {
            SharedPreferences preferences = p.getSharedPreferences();
            
            // Margins are stored as strings, "0" when absent, and parsed with the same
            // parsePercent that setWidgetMargin uses on input.
            String sPct = preferences.getString(p.getKey(), "0");
            int pct = ProfileSettings.parsePercent(sPct);
            
            // The percentage comes from the stored preference, so after setWidgetMargin it shows
            // the clamped value that was committed.
            String strValue = activityContext.getString(R.string.prefsWidgetMarginSummary)
                            + " " + String.valueOf(pct) + "%\n"
                            + activityContext.getString(R.string.prefsWidgetMarginSummary2);
            p.setSummary(strValue);
        }
    }

    
    //----------------------------------------------------------------------------------------------
    /**
     * set the Widget margin from a text entry String, clamped in between 0 and 50%
     */
    private void setWidgetMargin(Preference p, String sPct)
    {
        SharedPreferences pref = p.getSharedPreferences();
        // The cast needs the margin preference to be an edit-text preference.
        EditTextPreference pText = (EditTextPreference)p;

        // The result is clamped to 0..50: entering 75 stores "50" and entering -5 stores "0".
        int pct = ProfileSettings.parsePercent(sPct);
        if (pct < 0) pct = 0;
        if (pct > 50) pct = 50;

        sPct = String.valueOf(pct);
        
        Editor edit = pref.edit();
        // The clamped value is written here because the change listener returns false, which keeps
        // the framework from saving the raw text; commit writes synchronously before the summary
        // is read.
        edit.putString(p.getKey(), sPct).commit();
        // The edit field is reset to the clamped text, so reopening the dialog shows the stored
        // value.
        pText.setText(sPct);

        updateWidgetMarginSummary(p);
    }
    
    
    //----------------------------------------------------------------------------------------------
    /**
     * store a new tic-tac percentage and refresh a running Pomodoro when tic-tac is active during it
     */
    final void applyTicTacPercent(Preference p, String sPct)
    {
        TimerMode mode = AppData.timerMode;
        TimerState state = AppData.timerState;
        boolean isPom = (mode == TimerMode.POMODORO);

        // The restart decision is made before the new percent is stored: only a Pomodoro that is
        // not stopped, with mTicTacDuringPom on, is touched.
        boolean restart = (p.getSharedPreferences().getBoolean("mTicTacDuringPom", false)
                            && state != TimerState.STOPPED
                            && isPom);

        int pct = ProfileSettings.parsePercent(sPct);
        // The percent goes both to the in-memory AppData copy and to the profile.
        AppData.ticTacPercent = pct;
        // ProfileSettings.edit opens an edit, setTicTacPercent records the percent into it and
        // applyEdits(editor) finishes it; the braces only group the setter.
        final SharedPreferences.Editor editor = ProfileSettings.edit();
        {
            ProfileSettings.setTicTacPercent(pct);
        }
        ProfileSettings.applyEdits(editor);

        PomodoroTimer timer = AppData.getTimer();
        // For a qualifying running or paused Pomodoro, pauseTimer(true, true) is called once the
        // new percent is in place.
        if (restart) {
            timer.pauseTimer(true, true);
        }
    }
    

    //----------------------------------------------------------------------------------------------
    /**
     * update the summary of a text-based (Tasker) preference with the action name
     */
    @SuppressWarnings("deprecation")
    private void updateTaskerSummary(Preference p)
    {
        if (p != null) {
            SharedPreferences preferences = p.getSharedPreferences();
            
            String value = preferences.getString(p.getKey(), "");
            // An empty stored string, which is also what a cancelled picker leaves behind, shows
            // the placeholder text instead of a blank summary.
            if (value.equals("") == true) {
                String emptyText = getResources().getString(R.string.prefsTaskerEmptyTaskName);
                p.setSummary(emptyText);
            }
            else {
                p.setSummary(value);
            }
        }
    }


    
    //----------------------------------------------------------------------------------------------
    /**
     * update the summary of the sound preference with the short description (name)
     */
    @SuppressWarnings("deprecation")
    private void updateSoundSummary(Preference p)
    {
        if (p != null) {
            SharedPreferences preferences = p.getSharedPreferences();
            // The stored value is a sound URI string, empty when none was chosen; availability is
            // checked before looking up the title, so a sound that can't be found shows the
            // no-sound text.
            String uri = preferences.getString(p.getKey(), "");
            if (net.dalmevia.utils.SoundUtils.isSoundAvailable(activityContext, uri)) {
                String title = net.dalmevia.utils.SoundUtils.getSoundTitle(activityContext, uri);
                p.setSummary(title);
            }
            else {
                p.setSummary(getResources().getString(R.string.prefsNoSound));
            }
        }
    }

    

    //----------------------------------------------------------------------------------------------
    /** start the external sound/ringtone picker */
    private void launchRingtonePicker(int action, String title)
    {
        // The default notification sound is the preselection for any code other than the four
        // handled below.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Each request code reads the AppData field that onActivityResult writes for that same
        // code, so the picker opens on the sound chosen last time.
        switch (action) {
        case 8208:  uri = Uri.parse(AppData.soundPomodoroEnd);  break;
        case 8209:  uri = Uri.parse(AppData.soundBreakEnd);  break;
        case 8224:  uri = Uri.parse(AppData.soundPomodoroPreEnd);  break;
        case 8225:  uri = Uri.parse(AppData.soundBreakPreEnd);  break;
        }

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        // The action doubles as the request code; onActivityResult switches on it to find the
        // preference and the AppData field to update.
        startActivityForResult(intent, action);
    }




    //----------------------------------------------------------------------------------------------
    /**
     * refresh the widget preference controls from the current profile settings
     */
    private void updateWidgetPreferences(Preference p)
    {
        // Each widget control is set from its matching ProfileSettings getter; every key must
        // exist in the preference XML, since findPreference returns null for an unknown key.
        ColorPickerPreference wcPref = (ColorPickerPreference)findPreference("mWidgetColorLeft");
        wcPref.setColor(ProfileSettings.getWidgetColorLeft());
        
        wcPref = (ColorPickerPreference)findPreference("mWidgetColorRight");
        wcPref.setColor(ProfileSettings.getWidgetColorRight());
        
        CheckBoxPreference cbPref = (CheckBoxPreference)findPreference("mWidgetShowFrame");
        cbPref.setChecked(ProfileSettings.isWidgetShowFrame());

        cbPref = (CheckBoxPreference)findPreference("mWidgetShowReflect");
        cbPref.setChecked(ProfileSettings.isWidgetShowReflect());

        cbPref = (CheckBoxPreference)findPreference("mWidgetShowShadows");
        cbPref.setChecked(ProfileSettings.isWidgetShowShadows());

        cbPref = (CheckBoxPreference)findPreference("mWidgetShow1mn");
        cbPref.setChecked(ProfileSettings.isWidgetShow1mn());
        
        cbPref = (CheckBoxPreference)findPreference("mWidgetShow5mn");
        cbPref.setChecked(ProfileSettings.isWidgetShow5mn());
        
        cbPref = (CheckBoxPreference)findPreference("mWidgetShow15mn");
        cbPref.setChecked(ProfileSettings.isWidgetShow15mn());
        
        cbPref = (CheckBoxPreference)findPreference("mWidgetShowBuoys");
        cbPref.setChecked(ProfileSettings.isWidgetShowBuoys());
    }


    
    //----------------------------------------------------------------------------------------------
    /** enable/disable the auto-continue option depending on current state of SinglePomodoro */
    private void updateAutoContinueState()
    {
        CheckBoxPreference singleCB   = (CheckBoxPreference)findPreference("mSinglePomodoro");
        CheckBoxPreference continueCB = (CheckBoxPreference)findPreference("mAutoContinue");
        // Auto-continue is enabled only while single-Pomodoro is unchecked; this runs at the end
        // of onCreate and after every shared-preference change.
        continueCB.setEnabled(!singleCB.isChecked());
    }

    

    //----------------------------------------------------------------------------------------------
    /**
     * persist the static timer state when leaving the settings
     */
    @SuppressWarnings("deprecation")
    private void clearTimerState()
    {
        // persistAll is static and runs from onStop after the current timer has been saved and
        // released.
        PomodoroTimer.persistAll();
    }
    
    
    //----------------------------------------------------------------------------------------------
    /**
     * apply a change of the tic-tac-during-Pomodoro option to the current timer
     */
    final void applyTicTacDuringPomodoro(Preference p)
    {
        // The change listener runs before the preference stores its new value, so this read gives
        // the setting as it was before the click.
        boolean ticTac = p.getSharedPreferences().getBoolean(p.getKey(), false);
        boolean restart = !ticTac;

        TimerMode mode = AppData.timerMode;
        TimerState state = AppData.timerState;
        boolean isPom = (mode == TimerMode.POMODORO);

        PomodoroTimer timer = AppData.getTimer();
        // Only Pomodoro mode is affected. When running or paused, a read value of false leads to
        // pauseTimer(true, true), and true to a reset and then startTimer(true, true); when
        // stopped, the timer is only reset.
        if (isPom) {
            if (state != TimerState.STOPPED) {
                if (restart) {
                    timer.pauseTimer(true, true);
                } else {
                    timer.resetTimer();
                    timer.startTimer(true, true);
                }
            } else {
                timer.resetTimer();
            }
        }
    }
    
    
    

    //----------------------------------------------------------------------------------------------
    /**
     * handle the results of the Tasker task pickers and of the ringtone pickers
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        Preference pText = null;
        Preference pPick = null;
        String value = "";
        
        // Codes from runExternalAction select an mTasker preference and codes from
        // launchRingtonePicker select a sound preference; any other code leaves both null and
        // nothing is written.
        switch (requestCode) {
            case 256:  pText = findPreference("mTaskerPomodoroStart");   value = "";  break;
            case 257:  pText = findPreference("mTaskerPomodoroExtend");  value = "";  break;
            case 258:  pText = findPreference("mTaskerPomodoroEnd");     value = "";  break;
            case 512:  pText = findPreference("mTaskerBreakStart");      value = "";  break;
            case 513:  pText = findPreference("mTaskerBreakExtend");     value = "";  break;
            case 514:  pText = findPreference("mTaskerBreakEnd");        value = "";  break;
            case 768:  pText = findPreference("mTaskerLongBreakStart");   value = "";  break;
            case 769:  pText = findPreference("mTaskerLongBreakExtend");  value = "";  break;
            case 770:  pText = findPreference("mTaskerLongBreakEnd");     value = "";  break;
            case 1024: pText = findPreference("mTaskerSessionStart");   value = "";  break;
            case 1025: pText = findPreference("mTaskerSessionEnd");     value = "";  break;
            
            case 8208: pPick = findPreference("mSoundPomodoroEnd");     break;
            case 8209: pPick = findPreference("mSoundBreakEnd");        break;
            case 8224: pPick = findPreference("mSoundPomodoroPreEnd");  break;
            case 8225: pPick = findPreference("mSoundBreakPreEnd");     break;
        }
        
        // An mTasker result is always written: value stays empty unless the result is OK, so
        // cancelling the picker clears the stored task name.
        if (pText != null) {
            if (resultCode == RESULT_OK) {
                // On OK the picked task comes from the result intent's data string.
                value = (data == null) ? "" : data.getDataString();
            }
            SharedPreferences sp = pText.getSharedPreferences();
            String pRef = pText.getKey();
            Editor edit = sp.edit();
            // commit writes synchronously, so updateTaskerSummary just after it reads the new
            // value.
            edit.putString(pRef, value).commit();
            updateTaskerSummary(pText);
        }
        
        // Sound results are applied only on OK, so a cancelled picker keeps the previous sound.
        if (pPick != null && resultCode == RESULT_OK) {
            Uri uri = (data == null)
                    ? null
                    : (Uri)data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null data intent or a missing picked-URI extra is stored as an empty string, which
            // updateSoundSummary shows as no sound.
            String strUri = (uri != null) ? uri.toString() : "";

            // AppData is updated as well, so the next picker launched with the same code
            // preselects this sound.
            switch (requestCode) {
            case 8208:  AppData.soundPomodoroEnd = strUri;  break;
            case 8209:  AppData.soundBreakEnd = strUri;  break;
            case 8224:  AppData.soundPomodoroPreEnd = strUri;  break;
            case 8225:  AppData.soundBreakPreEnd = strUri;  break;
            }

            SharedPreferences sp = pPick.getSharedPreferences();
            String pRef = pPick.getKey();
            Editor edit = sp.edit();
            edit.putString(pRef, strUri);
            edit.commit();
            
            // update the preference with the new sound name
            updateSoundSummary(pPick);
        }       
    }
    
    

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        String activeProfileName = ProfileSettings.getActiveProfileName();

        PreferenceManager pm = getPreferenceManager();
        // With an empty profile name the default shared-preferences file stays in use and only a
        // toast warns about it.
        if (!activeProfileName.equals("")) {
            pm.setSharedPreferencesName(activeProfileName);
        }
        else {
            Toast.makeText(this, "The active profile name is EMPTY !!!!", Toast.LENGTH_LONG).show();
        }

        String existingProfile = pm.getSharedPreferencesName();
        SharedPreferences sp = pm.getSharedPreferences();

        // When a key is absent, the length falls back to -1 and both colors fall back to the same
        // color value.
        int pcol = sp.getInt("mLengthPomodoro", -1);
        int lcol = sp.getInt("mColorClockLeft", 0xFF6F5998);
        int rcol = sp.getInt("mWidgetColorLeft", 0xFF6F5998);
        // The profile counts as untouched when the Pomodoro length is 3 or less (an absent key
        // gives -1) and both colors equal that fallback value.
        if (pcol <= 3 && lcol == 0xFF6F5998 && rcol == 0xFF6F5998) {
            // the profile still holds only defaults
            int answer = ProfileSettings.findProfileIndex(existingProfile);
            // An index of 0 or less is raised to 1, so the profile at index 1 is used whenever the
            // lookup gives nothing higher.
            if (answer < 1) answer = 1;

            // reload the active profile settings from the selected profile
            String newActiveProfile = ProfileSettings.profileNames[answer];
            // The active profile and AppData are reloaded before the preference file is switched,
            // so the summaries and listeners below see the selected profile.
            ProfileSettings.setActiveProfile(newActiveProfile);
            AppData.reloadSettings();
            
            // switch the preferences over to the selected profile
            pm.setSharedPreferencesName(newActiveProfile);
        }
        
        // This has to follow the final choice of file name, because the inflated preferences bind
        // to that file.
        addPreferencesFromResource(R.xml.preferences);
        
        String minuteUpdate = getResources().getString(R.string.playStoreLastMinuteUpdate);
        // The recent-changes note is added to the summary only when the last-minute text is not
        // empty.
        if (minuteUpdate.length() > 0) {
            minuteUpdate += "\n\n" + getResources().getString(R.string.playStoreRecentChanges);
            findPreference("infos_recent_changes").setSummary(minuteUpdate);
        }
        
        findPreference("cat_infos").setSummary("v." + getVersionLabel());

        // These set the initial summaries; later, list and timer-length summaries are refreshed
        // through onSharedPreferenceChanged, while the mTasker, sound and margin summaries are
        // refreshed by their own handlers.
        updateListSummary(findPreference("mSoundChoice"));
        updateListSummary(findPreference("mTictacPercent"));
        updateListSummary(findPreference("mFrequencyLongBreak"));
        updateListSummary(findPreference("mFirstDayOfWeek"));
        updateListSummary(findPreference("mFirstHourOfDay"));

        updateTimerLengthSummary(findPreference("mPreEndAlertLength"));

        updateTimerLengthSummary(findPreference("mLengthPomodoro"));
        updateTimerLengthSummary(findPreference("mLengthBreak"));
        updateTimerLengthSummary(findPreference("mLengthLongBreak"));
        updateTimerLengthSummary(findPreference("mLengthExtended"));
        
        updateWidgetMarginSummary(findPreference("mWidgetMargin"));

        updateSoundSummary(findPreference("mSoundPomodoroEnd"));
        updateSoundSummary(findPreference("mSoundBreakEnd"));
        updateSoundSummary(findPreference("mSoundPomodoroPreEnd"));
        updateSoundSummary(findPreference("mSoundBreakPreEnd"));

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

        // Returning true lets the framework store the new check state after
        // applyTicTacDuringPomodoro has run.
        findPreference("mTicTacDuringPom").setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                applyTicTacDuringPomodoro(p);
                return true;
            }
        });

        findPreference("mTictacPercent").setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                String val = newValue.toString();
                if (val != null) {
                    applyTicTacPercent(p, val);
                }
                return true;
            }
        });

        // Click listeners that return false let the preference go on with its normal click
        // handling after the action.
        findPreference("rate_app").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                openPlayStore();
                return false;
            }
        });

        findPreference("copyClockToWidget").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                updateWidgetPreferences(p);
                return false;
            }
        });

        // Returns false so the framework does not store the raw text; setWidgetMargin has already
        // stored the clamped value.
        findPreference("mWidgetMargin").setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                // update the widget summary values (it scrolls, might be not visible)
                String val = newValue.toString();
                setWidgetMargin(p, val);
                return false;
            }
        });


        // Each sound entry opens the ringtone picker with its own request code and title, and
        // returning true marks the click as handled.
        findPreference("mSoundPomodoroEnd").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                launchRingtonePicker(8208
                                   , getString(R.string.prefsSoundEndPomodoroTitle));
                return true;
            }
        });

        findPreference("mSoundBreakEnd").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                launchRingtonePicker(8209
                                   , getString(R.string.prefsSoundEndBreakTitle));
                return true;
            }
        });

        findPreference("mSoundPomodoroPreEnd").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                launchRingtonePicker(8224
                                   , getString(R.string.prefsSoundPreEndPomodoroTitle));
                return true;
            }
        });

        findPreference("mSoundBreakPreEnd").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                launchRingtonePicker(8225
                                   , getString(R.string.prefsSoundPreEndBreakTitle));
                return true;
            }
        });

        // The mTasker entries pass request codes in groups, 256-258, 512-514, 768-770 and
        // 1024-1025, which match the cases in onActivityResult.
        findPreference("mTaskerPomodoroStart").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                runExternalAction(256);
                return true;
            }
        });

        findPreference("mTaskerPomodoroExtend").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                runExternalAction(257);
                return true;
            }
        });

        findPreference("mTaskerPomodoroEnd").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                runExternalAction(258);
                return true;
            }
        });

        findPreference("mTaskerBreakStart").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                runExternalAction(512);
                return true;
            }
        });

        findPreference("mTaskerBreakExtend").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                runExternalAction(513);
                return true;
            }
        });

        findPreference("mTaskerBreakEnd").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                runExternalAction(514);
                return true;
            }
        });

        findPreference("mTaskerLongBreakStart").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                runExternalAction(768);
                return true;
            }
        });

        findPreference("mTaskerLongBreakExtend").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                runExternalAction(769);
                return true;
            }
        });

        findPreference("mTaskerLongBreakEnd").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                runExternalAction(770);
                return true;
            }
        });

        findPreference("mTaskerSessionStart").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                runExternalAction(1024);
                return true;
            }
        });

        findPreference("mTaskerSessionEnd").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                runExternalAction(1025);
                return true;
            }
        });

        findPreference("send_mail").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                sendFeedbackMail();
                return false;
            }
        });

        findPreference("link_to_translation").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p) {
                openTranslationPage();
                return false;
            }
        });

        // Sets the auto-continue enable state from the single-Pomodoro value just loaded.
        updateAutoContinueState();
    }
    
    

    @Override
    protected void onResume() {
        super.onResume();
        
        // Checked on each resume, so a forced-language change made elsewhere takes effect; this
        // call may finish and relaunch the activity.
        applyForcedLanguage();

        // Registered here and unregistered in onStop and restartActivity, so changes are observed
        // only while the screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    
    
    //----------------------------------------------------------------------------------------------
    /**
     * enable/disable English-forced language
     */
    private void applyForcedLanguage()
    {
        CheckBoxPreference p = (CheckBoxPreference)findPreference("mForceEnglish");
        SharedPreferences sp = p.getSharedPreferences();

        // When forced, the language switches to English unless the configuration is already
        // English; when not forced, it switches back to the system language unless it already
        // matches. When nothing differs there is no restart, which keeps the restart from looping.
        boolean force = sp.getBoolean("mForceEnglish", false);

        Resources resources = getBaseContext().getResources();
        Configuration config = resources.getConfiguration();
        if (force) {
            // Only the language part is compared, so an English configuration with any country
            // counts as English.
            if (!config.locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                currentLocale = Locale.ENGLISH;
                Locale.setDefault(currentLocale);

                config.locale = currentLocale;
                resources.updateConfiguration(config,
                                              getBaseContext().getResources().getDisplayMetrics());
                // The screen is rebuilt so that every title and summary loads in the new language.
                restartActivity();
            }
        }
        else {
            // Resources.getSystem gives the device-wide configuration, which the override applied
            // to this app's resources does not change.
            Locale systemLocale = Resources.getSystem().getConfiguration().locale;
            String locale = systemLocale.getLanguage();
            if (!config.locale.getLanguage().equals(locale)) {
                // Only the language is kept, so a system locale that has a country becomes a
                // language-only locale.
                currentLocale = new Locale(locale);
                Locale.setDefault(currentLocale);

                config.locale = currentLocale;
                resources.updateConfiguration(config,
                                              getBaseContext().getResources().getDisplayMetrics());
                restartActivity();
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    /**
     * restart the current preference activity, for any reason whatsoever, including language change
     */
    private void restartActivity()
    {
        // Unregistering first stops this finishing instance from getting more changes; the new
        // instance registers its own listener in onResume.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        finish();
        startActivity(new Intent(this, ActivityPreferences.class));
    }


    //----------------------------------------------------------------------------------------------
    /**
     * react to any changes on the preferences by refreshing summaries and dependent states
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // findPreference returns null for a key with no preference on this screen, and both
        // instanceof tests are then false.
        Preference p = findPreference(key);
        if (p instanceof ListPreference) {
            updateListSummary(p);
        }
        if (p instanceof TimerLenPreference) {
            updateTimerLengthSummary(p);
        }
        
        // These run for every key, so toggling mForceEnglish while the screen is open restarts the
        // activity through applyForcedLanguage.
        updateAutoContinueState();

        applyForcedLanguage();
    }

    
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // The timer is saved and released before clearTimerState runs the static persistAll.
        PomodoroTimer timer = AppData.getTimer();
        timer.saveTimer();
        timer.release();
        clearTimerState();
    }

    //**********************************************************************************************
}
