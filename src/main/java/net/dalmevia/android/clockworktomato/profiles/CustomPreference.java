/*
 * Plain preference with the same summary handling as CustomCheckBoxPreference: constructors pass
 * through to Preference and onBindView lets the summary wrap up to 20 lines.
 */
package net.dalmevia.android.clockworktomato.profiles;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomPreference extends Preference {
	public CustomPreference(Context ctx) {
		super(ctx);
	}

	public CustomPreference(Context ctx, AttributeSet attr) {
		super(ctx, attr);
	}

	public CustomPreference(Context ctx, AttributeSet attr, int defStyle) {
		super(ctx, attr, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomPreference(Context ctx, AttributeSet attr, int defStyle,
			int defStyle2) {
		super(ctx, attr, defStyle, defStyle2);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		// Layouts without a summary view are left unchanged.
		if (summary != null) {
			summary.setMaxLines(20);
		}
	}
}
