/*
 * Lets a fragment hand a button dialog to its host activity, which must be a DialogHostActivity or
 * the cast throws.
 */
package net.dalmevia.android.clockworktomato.ui.fragments;

import android.support.v4.app.Fragment;

import net.dalmevia.android.clockworktomato.ui.activities.DialogHostActivity;
import net.dalmevia.android.utils.dialogs.ButtonDialog;

public class BaseFragment extends Fragment {
	
	public final void forwardToActivity(ButtonDialog dialog) {
		DialogHostActivity asActivity = (DialogHostActivity) getActivity();
		asActivity.showDialog(dialog);
	}
}
