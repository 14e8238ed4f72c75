package net.dalmevia.android.utils.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.libs.logging.Logger2;

/**
 * A simple clone of a TimePickerDialog, but with possible timer lengths larger
 * than 24H. Allows from 3s to 99h59min59sec timers
 */
public final class TimePickerDialog2 extends ButtonDialog {

	/**
	 * The total number of seconds representing the current value of the dialog
	 */
	private int totalSeconds;

	/**
	 * The Hour fields (as EditText)
	 */
	private EditText hourEdit;

	/**
	 * The Minute fields (as EditText)
	 */
	private EditText minuteEdit;

	/**
	 * The Second fields (as EditText)
	 */
	private EditText secondEdit;

	/**
	 * The OnFocusChangeListener for the three fields
	 */
	private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Logger2.debug("EditText changed focus: " + hasFocus);
			// On focus loss, the fields are read, clamped and rewritten in normalised form. For
			// example, 00:75:00 becomes 4500 s and is shown as 01:15:00.
			if (hasFocus == false) {
				readTimeFromFields();
				updateFields();
			}
		}
	};

	/**
	 * The OnClickListener for the six arrows
	 */
	private final View.OnClickListener arrowClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ivHourUp:
				// Fields are read first so a value typed but not yet confirmed is the base for the
				// step. The result is clamped by updateFields, so 00:00:05 minus a minute gives
				// 00:00:03 and 99:30:00 plus an hour gives 99:59:59.
				readTimeFromFields();
				totalSeconds += 3600;
				updateFields();
				break;
			case R.id.ivMinUp:
				readTimeFromFields();
				totalSeconds += 60;
				updateFields();
				break;
			case R.id.ivSecUp:
				readTimeFromFields();
				totalSeconds += 1;
				updateFields();
				break;
			case R.id.ivHourDn:
				readTimeFromFields();
				totalSeconds += -3600;
				updateFields();
				break;
			case R.id.ivMinDn:
				readTimeFromFields();
				totalSeconds += -60;
				updateFields();
				break;
			case R.id.ivSecDn:
				readTimeFromFields();
				totalSeconds += -1;
				updateFields();
				break;
			}
		}
	};

	/**
	 * Builds a new dialog.
	 * 
	 * @param parent
	 *            the Activity that owns this dialog
	 * @param title
	 *            the title displayed in the dialog's upper strip.
	 * @param seconds
	 *            the initial timer length in seconds.
	 */
	public TimePickerDialog2(Activity parent, String title, int seconds) {
		this(parent);

		// fill the fields
		setTitle(title);
		totalSeconds = seconds;
		// Stored unclamped; clamping happens when the fields are first filled.
		putInt("DTP_timerlength", totalSeconds);
	}

	/**
	 * Basic constructor
	 * 
	 * @param activity
	 *            the Activity launching the Dialog
	 */
	private TimePickerDialog2(Activity activity) {
		super(activity);

		setTitleColor(TitleColor.RED);
		enableDimScreen();
		setCentered(false);
		setFinishOnOutsideTouch(false);
		disableFinishOnInsideTouch();
		setButtonType(ButtonDialog.ButtonType.CANCEL_OK);
	}

	/**
	 * Utility method to update the value of an EditText field with a numeric
	 * value
	 * 
	 * @param editText
	 *            the EditText field to modify
	 * @param value
	 *            the numeric text value to set
	 */
	private static void setFieldValue(EditText editText, int value) {
		// Pads to at least two digits, so 7 becomes "07". Longer values are not truncated.
		String s = String.valueOf(value);
		while (s.length() < 2)
			s = "0" + s;
		Editable text = editText.getText();
		text.replace(0, text.length(), s);
	}

	/**
	 * Checks the content of the three component fields and updates the total
	 * value
	 */
	private void readTimeFromFields() {
		// An empty field counts as 0. Any non-digit text makes Integer.valueOf throw
		// NumberFormatException.
		String h = hourEdit.getText().toString();
		if (h.length() == 0)
			h = "0";
		String m = minuteEdit.getText().toString();
		if (m.length() == 0)
			m = "0";
		String s = secondEdit.getText().toString();
		if (s.length() == 0)
			s = "0";
		totalSeconds = 3600 * Integer.valueOf(h) + 60 * Integer.valueOf(m)
				+ Integer.valueOf(s);
		clampTotalSeconds();
	}

	/**
	 * Updates total seconds, so it is always within 3..359999
	 */
	private void clampTotalSeconds() {
		// The upper bound 359999 is 99*3600 + 59*60 + 59, i.e. 99:59:59. The lower bound is 3 s.
		if (totalSeconds >= 359999 + 1)
			totalSeconds = 359999;
		if (totalSeconds < 3)
			totalSeconds = 3;
	}

	/**
	 * Updates field values from the total value
	 */
	private void updateFields() {
		clampTotalSeconds();
		// For example, 3725 s gives h=1, m=(3725-3600)/60=2 and s=5.
		int h = totalSeconds / 3600;
		int m = (totalSeconds - (3600 * h)) / 60;
		int s = totalSeconds % 60;
		setFieldValue(hourEdit, h);
		setFieldValue(minuteEdit, m);
		setFieldValue(secondEdit, s);
	}

	/**
	 * Creates the content view for the Dialog. The keyboard is hardcoded for
	 * clock
	 * 
	 * @param root
	 *            the parent ViewGroup
	 * @return the View to insert in the dialog
	 */
	@Override
	protected View createContentView(FrameLayout root) {
		// setup the content
		final TableLayout dialogView = (TableLayout) getLayoutInflater()
				.inflate(R.layout.idlg_timepicker, root, false);

		// plug edit views
		hourEdit = (EditText) dialogView.findViewById(R.id.etHour);
		minuteEdit = (EditText) dialogView.findViewById(R.id.etMin);
		secondEdit = (EditText) dialogView.findViewById(R.id.etSec);

		// put current data
		updateFields();

		// add focus change listeners
		hourEdit.setOnFocusChangeListener(focusListener);
		minuteEdit.setOnFocusChangeListener(focusListener);
		secondEdit.setOnFocusChangeListener(focusListener);

		// set the focus to minute field
		minuteEdit.requestFocus();
		// The soft keyboard is forced visible for direct typing into the focused minute field.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// set listeners for arrows
		dialogView.findViewById(R.id.ivHourUp)
				.setOnClickListener(arrowClickListener);
		dialogView.findViewById(R.id.ivHourDn)
				.setOnClickListener(arrowClickListener);
		dialogView.findViewById(R.id.ivMinUp)
				.setOnClickListener(arrowClickListener);
		dialogView.findViewById(R.id.ivMinDn)
				.setOnClickListener(arrowClickListener);
		dialogView.findViewById(R.id.ivSecUp)
				.setOnClickListener(arrowClickListener);
		dialogView.findViewById(R.id.ivSecDn)
				.setOnClickListener(arrowClickListener);

		return dialogView;
	}

	/**
	 * Saves the dialog state into the Bundle
	 */
	@Override
	protected void saveValues() {
		super.saveValues();
		// Reading first keeps a value still being typed in a focused field.
		readTimeFromFields(); // read the edited fields into the number value
		putInt("DTP_timerlength", totalSeconds);
	}

	/**
	 * Loads the dialog state from the Bundle
	 */
	@Override
	protected void loadValues() {
		super.loadValues();
		// Defaults to 3, the minimum allowed length.
		this.totalSeconds = getInt("DTP_timerlength", 3);
	}

	/**
	 * Hides the dialog programmatically. Hides the keyboard too.
	 */
	@Override
	public void dismiss() {
		// The keyboard is hidden before super.dismiss, while the window is still attached.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.dismiss();
	}

	/**
	 * Shows the dialog and the keyboard
	 */
	@Override
	public void show() {
		super.show();
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

}
