/*
 * Holds a dialog's settings in one Bundle that survives instance-state saving: the put methods
 * write to it and return the dialog for chaining, and the get methods read it back with defaults.
 * On save, saveValues first lets the subclass flush its fields, then the bundle is nested under
 * one key of the returned state. On create with a saved state, the bundle is taken back and
 * loadValues refills the fields.
 */
package net.dalmevia.android.utils.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

public abstract class BundleDialog extends Dialog
{
	/**
	 * Replaced, not merged, when onCreate restores a saved state.
	 */
	public Bundle bundle = new Bundle();

	public BundleDialog(Activity activity)
	{
		super(activity);
	}

	public final BundleDialog putInt(String key, int value)
	{
		bundle.putInt(key, value);
		return this;
	}

	public final BundleDialog putBundle(String key, Bundle value)
	{
		bundle.putBundle(key, value);
		return this;
	}

	public final BundleDialog putString(String key, String value)
	{
		bundle.putString(key, value);
		return this;
	}

	public final BundleDialog putBoolean(String key, boolean value)
	{
		bundle.putBoolean(key, value);
		return this;
	}
	
	public final BundleDialog putIntArray(String key, int[] value)
	{
		bundle.putIntArray(key, value);
		return this;
	}
	
	public final BundleDialog putStringArray(String key, String[] value)
	{
		bundle.putStringArray(key, value);
		return this;
	}
	
	protected abstract void saveValues();
	
	public final int getInt(String key, int defValue)
	{
		return bundle.getInt(key, defValue);
	}

	public final String getString(String key, String defValue)
	{
		// Tests the key set instead of passing defValue, so a key stored with a null value returns
		// null rather than the default.
		return bundle.keySet().contains(key) ? bundle.getString(key) : defValue;
	}
	
	protected abstract void loadValues();
	
	public final boolean getBoolean(String key, boolean defValue)
	{
		return bundle.getBoolean(key, defValue);
	}
	
	public final int[] getIntArray(String key, int[] defValue)
	{
		return bundle.keySet().contains(key) ? bundle.getIntArray(key) : defValue;
	}
	
	public final String[] getStringArray(String key, String[] defValue)
	{
		return bundle.keySet().contains(key) ? bundle.getStringArray(key) : defValue;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null)
		{
			// State produced by onSaveInstanceState carries the bundle under bundleDialogBundle;
			// any other saved state is used as the bundle itself.
			if(savedInstanceState == null)
				bundle = new Bundle();
			else if(savedInstanceState.keySet().contains("bundleDialogBundle"))
				bundle = savedInstanceState.getBundle("bundleDialogBundle");
			else
				bundle = savedInstanceState;
			
			loadValues();
		}
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle retBundle = super.onSaveInstanceState();
		if(retBundle == null)
			retBundle = new Bundle();

		saveValues();
		retBundle.putBundle("bundleDialogBundle", bundle);
		return retBundle;
	}
}
