/*
 * Stand-in for the third-party "PreferenceFragment for support fragments" library
 * (android.support.v4.preference.PreferenceFragment), which no registry serves under this name
 * (the fork on Maven Central, com.github.machinarius:preferencefragment, lives in another package
 * and needs support-v4 18.0.0). Only the members PreferencesFragment calls. Like the library, it reaches
 * the hidden members of the platform's android.preference.PreferenceManager by reflection, and
 * shows the inflated preferences in the fragment's list.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment
{
  private static final int FIRST_REQUEST_CODE = 100;

  private PreferenceManager preferenceManager;
  private ListView list;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {
      Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
      c.setAccessible(true);
      preferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
    }
    catch( Exception e )
    {
      throw new RuntimeException("PreferenceManager(Activity,int) not reachable", e);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The library inflates its own layout holding the list. This stub returns a bare ListView with
    // the platform list id.
    list = new ListView(inflater.getContext());
    list.setId(android.R.id.list);
    return list;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // The library binds here only once preferences have been set, and restores saved preference
    // state from the bundle. This stub binds whenever a screen exists and restores nothing.
    bindPreferences();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    call("dispatchActivityStop", new Class<?>[0]);
  }

  @Override
  public void onDestroyView()
  {
    list = null;
    super.onDestroyView();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    call("dispatchActivityDestroy", new Class<?>[0]);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    call("dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
  }

  public PreferenceManager getPreferenceManager()
  {
    return preferenceManager;
  }

  public PreferenceScreen getPreferenceScreen()
  {
    return (PreferenceScreen) call("getPreferenceScreen", new Class<?>[0]);
  }

  public void addPreferencesFromResource(int preferencesResId)
  {
    if( preferenceManager == null )
    {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    PreferenceScreen screen = (PreferenceScreen) call("inflateFromResource",
        new Class<?>[]{android.content.Context.class, int.class, PreferenceScreen.class},
        getActivity(), preferencesResId, getPreferenceScreen());
    Object changed = call("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
    if( Boolean.TRUE.equals(changed) && screen != null )
    {
      // The library posts this binding to its handler, so it runs later on the main thread. This
      // stub binds at once, inside the call.
      bindPreferences();
    }
  }

  public Preference findPreference(CharSequence key)
  {
    return (preferenceManager == null) ? null : preferenceManager.findPreference(key);
  }

  public ListView getListView()
  {
    return list;
  }

  private void bindPreferences()
  {
    PreferenceScreen screen = getPreferenceScreen();
    if( screen != null && list != null )
    {
      screen.bind(list);
    }
  }

  private Object call(String name, Class<?>[] types, Object... args)
  {
    if( preferenceManager == null )
    {
      return null;
    }
    try
    {
      Method m = PreferenceManager.class.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(preferenceManager, args);
    }
    catch( Exception e )
    {
      throw new RuntimeException("PreferenceManager." + name + " not reachable", e);
    }
  }
}
