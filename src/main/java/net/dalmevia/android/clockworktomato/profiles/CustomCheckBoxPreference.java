/*
 * Checkbox preference whose summary may wrap up to 20 lines: each constructor passes its arguments
 * to the matching CheckBoxPreference constructor, and onBindView raises the summary TextView's
 * line limit after the standard binding.
 */
package net.dalmevia.android.clockworktomato.profiles;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomCheckBoxPreference extends CheckBoxPreference {
	public CustomCheckBoxPreference(Context ctx) {
		super(ctx);
	}

	public CustomCheckBoxPreference(Context ctx, AttributeSet attr) {
		super(ctx, attr);
	}

	public CustomCheckBoxPreference(Context ctx, AttributeSet attr, int defStyle) {
		super(ctx, attr, defStyle);
	}

	/**
	 * The four-argument super constructor exists only from Lollipop on, hence the target API
	 * annotation.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomCheckBoxPreference(Context ctx, AttributeSet attr,
			int defStyle, int defStyle2) {
		super(ctx, attr, defStyle, defStyle2);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		if (summary != null) {
			summary.setMaxLines(20);
		}
	}
}
