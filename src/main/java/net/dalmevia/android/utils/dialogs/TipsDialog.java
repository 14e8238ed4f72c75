package net.dalmevia.android.utils.dialogs;

import android.app.Activity;
import android.view.View;

import net.dalmevia.android.clockworktomato.R;

/**
 * Message dialog that browses through a list of tips with a previous and a
 * next button.
 */
public final class TipsDialog extends MessageDialog {
	
	/**
	 * Stores the tips to be displayed
	 */
	private String[] tips;

	/**
	 * stores the current tip index
	 */
	private int tipIndex;
	
	/**
	 * Builds a tips dialog showing the first tip
	 * 
	 * @param parent
	 *            the Activity that owns this dialog
	 * @param title
	 *            the title displayed in the dialog's upper strip.
	 * @param tips
	 *            the tips to display
	 */
	public TipsDialog(Activity parent, String title, String[] tips) {
		// tips must hold at least one entry, because tips[0] throws on an empty array. The message
		// format is "index/count", a blank line, then the tip.
		super(parent, title, "1/"+tips.length+"\n\n"+tips[0]);
		this.tips = tips;
		this.tipIndex = 0;
		setButtonType(ButtonType.OK);
		setLeftButtonResId(R.string.previous);
		// The Next label is set on the field and also written to the bundle.
		this.centerButtonResId = R.string.next;
		putInt("DBS_dialog_center_resid", this.centerButtonResId);
		setTitleColor(TitleColor.RED);
	}

	/**
	 * Callback on the left button
	 */
	View.OnClickListener prevListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Adding tips.length before subtracting keeps the value non-negative, so it wraps
			// backwards. With 5 tips, index 0 goes to 4.
			tipIndex = (tipIndex + tips.length - 1) % tips.length;
			message = (tipIndex+1)+"/"+tips.length+"\n\n"+tips[tipIndex];
			messageView.setText(message);
		}
	};

	/**
	 * Callback on the center button
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Wraps forwards. With 5 tips, index 4 goes to 0.
			tipIndex = (tipIndex + tips.length + 1) % tips.length;
			message = (tipIndex+1)+"/"+tips.length+"\n\n"+tips[tipIndex];
			messageView.setText(message);
		}
	};

	/**
	 * Save the dialog bundle
	 */
	@Override
	protected void saveValues() {
		super.saveValues();
		putStringArray("DTC_tips", this.tips);
		putInt("DTC_tip_index", this.tipIndex);
	}

	/**
	 * Loads the dialog state from the Bundle
	 */
	@Override
	protected void loadValues() {
		super.loadValues();

		// reset to empty value
		tips = getStringArray("DTC_tips", new String[]{""} );
		tipIndex = getInt("DTC_tip_index",0);
		message = (tipIndex+1)+"/"+tips.length+"\n\n"+tips[tipIndex];		
	}

	@Override
	protected void buildLayout() {
		// The buttons exist only after the base layout is built, so the listeners are attached
		// afterwards.
		super.buildLayout();
        View leftButton = superLayout.findViewById(R.id.idlg_btn_left);
        leftButton.setOnClickListener(prevListener);
        View centerButton = superLayout.findViewById(R.id.idlg_btn_center);
        centerButton.setOnClickListener(nextListener);		
	}
}
