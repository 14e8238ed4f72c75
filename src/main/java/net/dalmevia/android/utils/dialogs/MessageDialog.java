/*
 * Shows a plain text message with the standard buttons. The private constructor sets the defaults
 * (red title, dimmed screen, OK button), and the public one adds title and message.
 * createContentView builds the view in code, and saveValues and loadValues keep the message and
 * the centering flag under matching keys.
 */
package net.dalmevia.android.utils.dialogs;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Simple message dialog with the standard buttons
 */
public class MessageDialog extends ButtonDialog {
	
	// The message text
	protected String message;
	// Centered on horiz axis?
	public boolean centered2;
	
	// Content widgets
	protected TextView messageView;
	
	private MessageDialog(final Activity activity)
	{
		super(activity);
		
		// Defaults for this subclass.
		setTitleColor(TitleColor.RED);
        enableDimScreen();
        setFinishOnOutsideTouch(false);
        disableFinishOnInsideTouch();
        setButtonType(ButtonType.OK);
	}
	
	public MessageDialog(final Activity activity, final String aTitle, final String aMessage)
	{
		this(activity);
		
		// Set title
		setTitle(aTitle);
		
		// TextView properties
		message = aMessage;
		putString("DSM_message_text", message);
	}

	@Override protected final View createContentView(final FrameLayout parent)
	{
		setPadding(16, 16, 16, 16);
		
		messageView = new TextView(activity);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// centered2 is a public field read only here, so it takes effect only if set before the
		// content view is built.
		if (centered2)
			messageView.setGravity(Gravity.CENTER);
		messageView.setText(message);

		// The text always sits in a ScrollView, so long messages scroll rather than grow the
		// dialog.
		ScrollView sv = new ScrollView(activity);
		sv.addView(messageView);
		
		return sv;
	}
	
	@Override protected void saveValues()
	{
		super.saveValues();
		
		putString("DSM_message_text", message);
		putBoolean("DSM_message_centered_horiz", centered2);
	}
	
	@Override protected void loadValues()
	{
		super.loadValues();
		message = getString("DSM_message_text", "");
		// With no stored flag the text is not centered.
		centered2 = getBoolean("DSM_message_centered_horiz", false);
	}
}
