/*
 * Base for dialogs made of a coloured title bar, a content area supplied by the subclass through
 * createContentView, and up to three buttons labelled from string resources. Chained setters
 * update a field and mostly mirror it into the inherited bundle; saveValues writes every field and
 * loadValues reads them back, so a recreated dialog is laid out the same way. onCreate first lets
 * BundleDialog restore state, then buildLayout inflates the frame and applies the fields, and then
 * the window is made transparent, optionally dimmed and positioned. Button clicks and back press
 * save values and dismiss; all but the center button then call the ActionListener.
 */
package net.dalmevia.android.utils.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.utils.AndroidCompat;

public abstract class ButtonDialog extends BundleDialog
{
	/**
	 * One instance shared by the class; ColorPickerDialog uses it to put a generated drawable on a
	 * button.
	 */
	static final AndroidCompat.BackgroundSetter backgroundSetter = AndroidCompat.createBackgroundSetter();

	/**
	 * onDialogAction comes from the left button and from back press; onDialogActionWithData comes
	 * from the right button, or from an inside tap when that is enabled, and receives the dialog's
	 * bundle after saveValues has run.
	 */
	public interface ActionListener
	{
		public abstract void onDialogAction(ButtonDialog buttonDialog);
		public abstract void onDialogActionWithData(ButtonDialog buttonDialog, Bundle bundle);
	}
	
	/**
	 * The bundle stores the ordinal, not the colour, so reordering these constants changes what
	 * saved state decodes to.
	 */
	public enum TitleColor
	{
		PURPLE(0xFF311B92), BLUE(0xFF01579B), LBLUE(0xFF0288D1), GREEN(0xFF1B5E20),
		ORANGE(0xFFF57F17), RED(0xFFF44336), BLUGRAY(0xFF607D8B), WHITE(0xFFFFFFFF),
		LITGRAY(0xFFEEEEEE), MEDGRAY(0xFF777777), DRKGRAY(0xFF444444), BLACK(0xFF000000);
		private final int argb;
		private TitleColor(int argb)
		{
			this.argb = argb;
		}
	}
	
	/**
	 * Text colour of the buttons, ARGB.
	 */
	public enum ColorScheme
	{
		DRKGRAY(0xFF444444);
		private final int argb;
		private ColorScheme(int argb)
		{
			this.argb = argb;
		}
	}
	
	public static int unsetValue = -1;
	/**
	 * buildLayout hides any button whose resource id equals this value.
	 */
	public static int unsetResId = -1;
	public int tag = 0;
	public ActionListener listener;
	Activity activity;
	String title = "";
	boolean titleVisible = true;
	TitleColor initialTitleColor = TitleColor.RED;
	TitleColor initialButtonColor = TitleColor.WHITE;
	TitleColor titleColor = TitleColor.DRKGRAY;
	/**
	 * Background of the window layout unless contentColor is changed; also the restore fallback in
	 * loadValues.
	 */
	static public int defaultContentColor = -526345;
	/**
	 * Each constant gives the label resources of the left, center and right buttons, and
	 * unsetResId hides that button: CANCEL_OK shows Cancel on the left and OK on the right with no
	 * center button. CUSTOM2 and CUSTOM3 hide all three unless ids are set afterwards, as
	 * setLeftButtonResId does for the left one.
	 */
	public enum ButtonType
	{ 
		NONE(0, unsetResId, unsetResId, unsetResId), CUSTOM2(1, unsetResId, unsetResId, unsetResId),
		CUSTOM3(2, unsetResId, unsetResId, unsetResId), OK(3, unsetResId, unsetResId, android.R.string.ok),
		CANCEL(4, android.R.string.cancel, unsetResId, unsetResId),
		CANCEL_OK(5, android.R.string.cancel, unsetResId, android.R.string.ok);
		private final int code;
		final int leftResId;
		final int centerResId;
		final int rightResId;
		private ButtonType(int code, int leftResId, int centerResId, int rightResId)
		{
			this.code = code;
			this.leftResId = leftResId;
			this.centerResId = centerResId;
			this.rightResId = rightResId;
		}
	}
	/**
	 * Defaults to NONE, so a dialog without setButtonType shows no button row; the three ids below
	 * copy its ids when the instance is created.
	 */
	ButtonType buttonType = ButtonType.NONE;
	int leftButtonResId = buttonType.leftResId;
	int centerButtonResId = buttonType.centerResId;
	int rightButtonResId = buttonType.rightResId;
	boolean centered = true;
	/**
	 * Passed to setCanceledOnTouchOutside at the end of buildLayout.
	 */
	boolean finishOnOutsideTouch = true;
	/**
	 * When true, a tap on the frame acts like the right button.
	 */
	boolean finishOnInsideTouch = false;
	/**
	 * When false, onCreate clears FLAG_DIM_BEHIND from the window.
	 */
	boolean dimScreen = false;
	int contentColor = defaultContentColor;
	/**
	 * Content padding in pixels, already converted from dp by setPadding; saved and restored as
	 * pixels.
	 */
	int paddingLeft;
	int paddingRight;
	int paddingTop;
	int paddingBottom;
	/**
	 * Makes the button row full width, with the buttons sharing it equally by weight.
	 */
	boolean buttonsJustified = false;
	/** Title background as ARGB, used instead of titleColor when not 0. */
	int customTitleColor = 0;
	/** Button text colour as ARGB, 0 for the title colour. */
	int schemeColor = 0;
	boolean iconVisible = true;
	boolean textAlignedLeft = false;
	/** Message padding in dp: left, top, right, bottom; null for none. */
	int[] messagePadding = null;
	boolean compact = false;
	boolean scrollable = false;
    FrameLayout superLayout;
	LinearLayout windowLayout;
	/**
	 * Told after show() and just before dismiss() runs, including the dismissals done by the
	 * button listeners.
	 */
	public LifecycleListener lifecycleListener;

	public interface LifecycleListener
	{
		public abstract void onDialogShown(ButtonDialog dialog);
		public abstract void onDialogDismissed(ButtonDialog dialog);
	}

	public ButtonDialog(Activity activity)
	{
		super(activity);
		this.activity = activity;

		// Needs the activity field assigned first, because setPadding converts dp with it; the 16
		// dp default matches the fallback in loadValues.
		setPadding(16, 16, 16, 16);

		// set dialog action listener if it's implemented by the activity. Can still be set/overridden right after construction.
		if(activity instanceof ButtonDialog.ActionListener)
			listener = (ButtonDialog.ActionListener)activity;
	}
	
	/**
	 * Called from buildLayout with the padded content frame, after superLayout and the buttons are
	 * set up; a non-null result is added to that frame, so returning a view already attached to a
	 * parent makes addView throw.
	 */
	abstract protected View createContentView(FrameLayout superLayout);

	public final ButtonDialog setTag(int tag)
	{
		this.tag= tag;
		putInt("DBS_dialog_tag", this.tag);
		return this;
	}
	
	/**
	 * Each value is multiplied by ScreenUtils.dpToPixelsX(activity, 1) and truncated, so with a
	 * factor of 2.0, 16 becomes 32. Unlike the other setters it writes nothing to the bundle;
	 * saveValues stores the results.
	 */
	public final ButtonDialog setPadding(int left, int top, int right, int bottom)
	{
		float multiplier = ScreenUtils.dpToPixelsX(activity, 1);
		paddingTop = (int)(top * multiplier);
		paddingLeft = (int)(left * multiplier);
		paddingBottom = (int)(bottom * multiplier);
		paddingRight = (int)(multiplier * right);
		return this;
	}

	public final ButtonDialog setTitle(String title)
	{
		this.title = title;
		putString("DBS_dialog_title_text", this.title);
		return this;
	}

	/**
	 * Resets all three ids to the type's, so setLeftButtonResId must come after it to take effect.
	 * The stored ordinal is later used by loadValues to index ButtonType.values().
	 */
	public final ButtonDialog setButtonType(ButtonType buttonType)
	{
		this.buttonType = buttonType;
		leftButtonResId = this.buttonType.leftResId;
		centerButtonResId = this.buttonType.centerResId;
		rightButtonResId = this.buttonType.rightResId;
		putInt("DBS_dialog_button_type", this.buttonType.ordinal());
		putInt("DBS_dialog_left_resid", leftButtonResId);
		putInt("DBS_dialog_center_resid", centerButtonResId);
		putInt("DBS_dialog_right_resid", rightButtonResId);
		return this;
	}

	public final ButtonDialog setTitleColor(TitleColor titleColor)
	{
		this.titleColor = titleColor;
		putInt("DBS_dialog_title_color_bg", this.titleColor.ordinal());
		return this;
	}
	
	/**
	 * A non-zero value overrides the enum colour in buildLayout; 0 means unset, so a fully
	 * transparent title cannot be chosen this way.
	 */
	public final ButtonDialog setTitleColor(int argb)
	{
		customTitleColor = argb;
		putInt("DBS_dialog_title_color_custom", customTitleColor);
		return this;
	}

	public final ButtonDialog setColorScheme(ColorScheme colorScheme)
	{
		schemeColor = colorScheme.argb;
		putInt("DBS_dialog_scheme_color", schemeColor);
		return this;
	}

	public final ButtonDialog hideIcon()
	{
		iconVisible = false;
		putBoolean("DBS_dialog_icon_visible", iconVisible);
		return this;
	}

	public final ButtonDialog alignTextLeft()
	{
		textAlignedLeft = true;
		putBoolean("DBS_dialog_text_left", textAlignedLeft);
		return this;
	}

	public final ButtonDialog setMessagePadding(int left, int top, int right, int bottom)
	{
		messagePadding = new int[] { left, top, right, bottom };
		putIntArray("DBS_dialog_message_padding", messagePadding);
		return this;
	}

	/** No padding around the content: the message padding alone spaces it. */
	public final ButtonDialog setCompact()
	{
		compact = true;
		putBoolean("DBS_dialog_compact", compact);
		return this;
	}

	public final ButtonDialog setScrollable(boolean scrollable)
	{
		this.scrollable = scrollable;
		putBoolean("DBS_dialog_scrollable", this.scrollable);
		return this;
	}

	public final ButtonDialog setCentered(boolean centered)
	{
		this.centered = centered;
		putBoolean("DBS_dialog_centered", this.centered);
		return this;
	}

	/**
	 * Writes every field, including those whose setters already stored them, so fields changed
	 * directly rather than through a setter are persisted too. Subclass overrides call this first
	 * and then add their own keys.
	 */
	@Override
	protected void saveValues()
	{
		putInt("DBS_dialog_tag", tag);
		putString("DBS_dialog_title_text", title);
		putBoolean("DBS_dialog_title_visible", titleVisible);
		putInt("DBS_dialog_title_color_bg", titleColor.ordinal());
		putInt("DBS_dialog_title_color_fg", -1);
		putInt("DBS_dialog_content_color_bg", contentColor);
		putInt("DBS_dialog_button_type", buttonType.ordinal());
		putInt("DBS_dialog_left_resid", leftButtonResId);
		putInt("DBS_dialog_center_resid", centerButtonResId);
		putInt("DBS_dialog_right_resid", rightButtonResId);
		putInt("DBS_BUNDLE_DIALOG_PADDING_TOP", paddingTop);
		putInt("DBS_BUNDLE_DIALOG_PADDING_LEFT", paddingLeft);
		putInt("DBS_BUNDLE_DIALOG_PADDING_BOTTOM", paddingBottom);
		putInt("DBS_BUNDLE_DIALOG_PADDING_RIGHT", paddingRight);
		putBoolean("DBS_dialog_centered", centered);
		putBoolean("DBS_dialog_finishonclick_inside", finishOnInsideTouch);
		putBoolean("DBS_dialog_finishonclick_outside", finishOnOutsideTouch);
		putBoolean("DBS_dialog_dim_screen", dimScreen);
		putBoolean("DBS_dialog_buttons_justified", buttonsJustified);
		putInt("DBS_dialog_title_color_custom", customTitleColor);
		putInt("DBS_dialog_scheme_color", schemeColor);
		putBoolean("DBS_dialog_icon_visible", iconVisible);
		putBoolean("DBS_dialog_text_left", textAlignedLeft);
		putIntArray("DBS_dialog_message_padding", messagePadding);
		putBoolean("DBS_dialog_compact", compact);
		putBoolean("DBS_dialog_scrollable", scrollable);
	}

	public final ButtonDialog setLeftButtonResId(int leftButtonResId)
	{
		this.leftButtonResId = leftButtonResId;
		putInt("DBS_dialog_left_resid", this.leftButtonResId);
		return this;
	}

	public final ButtonDialog setFinishOnOutsideTouch(boolean finishOnOutsideTouch)
	{
		this.finishOnOutsideTouch = finishOnOutsideTouch;
		putBoolean("DBS_dialog_finishonclick_outside", this.finishOnOutsideTouch);
		return this;
	}
	
	/**
	 * Defaults apply only to missing keys. Enums are rebuilt from their stored ordinals, so a
	 * number outside the range of values() throws ArrayIndexOutOfBoundsException. The padding
	 * fallback is 16 dp in pixels, as in the constructor.
	 */
	@Override
	protected void loadValues()
	{
		int defaultPadding = (int)ScreenUtils.dpToPixelsX(activity, 16);
		tag = getInt("DBS_dialog_tag", 0);
		title = getString("DBS_dialog_title_text", "");
		titleVisible = getBoolean("DBS_dialog_title_visible", true);
		titleColor = TitleColor.values()[getInt("DBS_dialog_title_color_bg", TitleColor.DRKGRAY.ordinal())];
		contentColor = getInt("DBS_dialog_content_color_bg", defaultContentColor);
		buttonType = ButtonType.values()[getInt("DBS_dialog_button_type", ButtonType.OK.ordinal())];
		leftButtonResId = getInt("DBS_dialog_left_resid", ButtonType.OK.leftResId);
		centerButtonResId = getInt("DBS_dialog_center_resid", ButtonType.OK.centerResId);
		rightButtonResId = getInt("DBS_dialog_right_resid", ButtonType.OK.rightResId);
		paddingTop = getInt("DBS_BUNDLE_DIALOG_PADDING_TOP", defaultPadding);
		paddingLeft = getInt("DBS_BUNDLE_DIALOG_PADDING_LEFT", defaultPadding);
		paddingBottom = getInt("DBS_BUNDLE_DIALOG_PADDING_BOTTOM", defaultPadding);
		paddingRight = getInt("DBS_BUNDLE_DIALOG_PADDING_RIGHT", defaultPadding);
		centered = getBoolean("DBS_dialog_centered", true);
		finishOnInsideTouch = getBoolean("DBS_dialog_finishonclick_inside", false);
		finishOnOutsideTouch = getBoolean("DBS_dialog_finishonclick_outside", false);
		dimScreen = getBoolean("DBS_dialog_dim_screen", true);
		buttonsJustified = getBoolean("DBS_dialog_buttons_justified", false);
		customTitleColor = getInt("DBS_dialog_title_color_custom", 0);
		schemeColor = getInt("DBS_dialog_scheme_color", 0);
		iconVisible = getBoolean("DBS_dialog_icon_visible", true);
		textAlignedLeft = getBoolean("DBS_dialog_text_left", false);
		messagePadding = getIntArray("DBS_dialog_message_padding", null);
		compact = getBoolean("DBS_dialog_compact", false);
		scrollable = getBoolean("DBS_dialog_scrollable", false);
	}

	// inflates the dialog frame and sets up title, buttons and content
	@SuppressLint("InflateParams")
	protected void buildLayout()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(activity.getWindow().getDecorView().findViewById(android.R.id.content).getContext());
		View dialogLayout = layoutInflater.inflate(R.layout.idlg_dialogbase, null);
        // Kept in fields because onCreate sets superLayout as the content view, and subclasses
        // find the buttons through it.
        superLayout = (FrameLayout) dialogLayout.findViewById(R.id.idlg_super_layout);
        windowLayout = (LinearLayout)  dialogLayout.findViewById(R.id.idlg_window_layout);
        windowLayout.setBackgroundColor(contentColor);
		TextView titleTextView = ((TextView) dialogLayout.findViewById(R.id.idlg_title_text));
		titleTextView.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
		if(titleVisible)
		{
			titleTextView.setText(title);
			// A non-zero custom ARGB wins, so after setTitleColor(0xFF112233) any TitleColor is
			// ignored.
			titleTextView.setBackgroundColor(customTitleColor != 0 ? customTitleColor : titleColor.argb);
		}
		// Computed once for all three buttons; with no scheme colour set it follows the enum title
		// colour, even when a custom title colour is in use.
		final int buttonTextColor = schemeColor != 0 ? schemeColor : titleColor.argb;

		// NONE hides the whole row, so the per-button ids are ignored even if they are set.
		if(buttonType == ButtonType.NONE)
			dialogLayout.findViewById(R.id.idlg_buttons_layout).setVisibility(View.GONE);
		else
		{
			Button leftButton = (Button) dialogLayout.findViewById(R.id.idlg_btn_left);
			// A button is hidden when its id is unsetResId; otherwise it is labelled from the
			// string resource and wired to its own click listener.
			if(leftButtonResId == unsetResId)
				leftButton.setVisibility(View.GONE);
			else
			{
				leftButton.setText(leftButtonResId);
				// Button text uses the scheme color, else the title color.
				leftButton.setTextColor(buttonTextColor);
				leftButton.setOnClickListener(leftClickListener);
			}
			
			Button centerButton = (Button) dialogLayout.findViewById(R.id.idlg_btn_center);
			if(centerButtonResId == unsetResId)
				centerButton.setVisibility(View.GONE);
			else
			{
				centerButton.setText(centerButtonResId);
				centerButton.setTextColor(buttonTextColor);
				centerButton.setOnClickListener(centerClickListener);
			}
			
			Button rightButton = (Button) dialogLayout.findViewById(R.id.idlg_btn_right);
			if(rightButtonResId == unsetResId)
				rightButton.setVisibility(View.GONE);
			else
			{
				rightButton.setText(rightButtonResId);
				rightButton.setTextColor(buttonTextColor);
				rightButton.setOnClickListener(rightClickListener);
			}
		}
		FrameLayout contentLayout = (FrameLayout)dialogLayout.findViewById(R.id.idlg_additional_content_layout);
		// Compact mode drops this padding altogether; otherwise the pixel values from setPadding
		// or loadValues apply.
		if(compact)
			contentLayout.setPadding(0, 0, 0, 0);
		else
			contentLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		View contentView = createContentView(contentLayout);
		if(contentView != null)
			contentLayout.addView(contentView);

		// Zero width with weight 1 splits the row equally, so three visible buttons each take a
		// third; buttons that are GONE take no space.
		if(buttonsJustified)
		{
			LinearLayout buttonsLayout = (LinearLayout)windowLayout.findViewById(R.id.idlg_buttons_layout);
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)buttonsLayout.getLayoutParams();
			lp1.width = LinearLayout.LayoutParams.MATCH_PARENT;
			buttonsLayout.setLayoutParams(lp1);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			windowLayout.findViewById(R.id.idlg_btn_left).setLayoutParams(lp2);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			windowLayout.findViewById(R.id.idlg_btn_center).setLayoutParams(lp3);
			LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			windowLayout.findViewById(R.id.idlg_btn_right).setLayoutParams(lp4);
		}
		
		// An inside tap then runs the right-button path: save, dismiss, then
		// onDialogActionWithData.
		if(finishOnInsideTouch)
		{
			superLayout.setOnClickListener(rightClickListener);
			contentView.setOnClickListener(rightClickListener);
		}
		setCanceledOnTouchOutside(finishOnOutsideTouch);
	}

	public final ButtonDialog hideTitle()
	{
		titleVisible = false;
		putBoolean("DBS_dialog_title_visible", titleVisible);
		return this;
	}

	/**
	 * Covers every path that calls dismiss, including the button listeners; the lifecycle listener
	 * runs while the dialog is still showing.
	 */
	@Override
	public void dismiss()
	{
		if(lifecycleListener != null)
			lifecycleListener.onDialogDismissed(this);
		super.dismiss();
	}
	
	public final ButtonDialog disableFinishOnInsideTouch()
	{
		finishOnInsideTouch = false;
		putBoolean("DBS_dialog_finishonclick_inside", finishOnInsideTouch);
		return this;
	}
	
	public final ButtonDialog enableDimScreen()
	{
		dimScreen = true;
		putBoolean("DBS_dialog_dim_screen", dimScreen);
		return this;
	}
	
	/**
	 * Saves first so the listener sees current values. The default back handling cancels the
	 * dialog if it is cancelable, and onDialogAction is then called as for the left button.
	 */
	@Override
	public void onBackPressed()
	{
		saveValues();
		super.onBackPressed();
		if(listener != null)
			listener.onDialogAction(this);
	}
	
	/**
	 * super.onCreate restores the bundle and runs loadValues before buildLayout, so a recreated
	 * dialog is built from the restored fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		buildLayout();

		// transparent window background; dim behind only when enabled
		Window window = getWindow();
		
		// Transparent, so only the inflated layout's own backgrounds show.
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		if(!dimScreen)
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Android requires window features to be requested before content is set, so this must
		// precede setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams params = window.getAttributes();
		if(centered)
			params.gravity = Gravity.CENTER_VERTICAL;
		else
		{
			// place the dialog just below the top of the activity's content area
			params.gravity = Gravity.TOP;
			Rect appRect = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(appRect);
			int statusBarHeight = appRect.top;
			View activityContentView = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
			int contentViewTop = activityContentView.getTop();
			int contentPadding = activityContentView.getPaddingTop();
			// Offset from the area below the status bar, plus 8 px: a content top of 80 with 0
			// padding and a 24 px status bar gives y = 80 + 0 - 24 + 8 = 64.
			params.y = (contentViewTop + contentPadding) - statusBarHeight + 8;
		}
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		setContentView(superLayout);
	}

	@Override
	public void show()
	{
		super.show();
		if(lifecycleListener != null)
			lifecycleListener.onDialogShown(this);
	}

	/**
	 * saveValues runs before dismiss so the bundle is current; the listener is called only after
	 * the dialog has been dismissed.
	 */
	View.OnClickListener leftClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			saveValues();
			dismiss();
			if(listener != null)
				listener.onDialogAction(ButtonDialog.this);
		}
	};
	View.OnClickListener centerClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			saveValues();
			dismiss();
			if(listener != null)
			{
				// the center button notifies no listener
			}
		}
	};
	/**
	 * Hands over the dialog's own bundle, so the receiver reads the keys that saveValues just
	 * wrote, such as DCP_current_color in ColorPickerDialog.
	 */
	View.OnClickListener rightClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			saveValues();
			dismiss();
			if(listener != null)
				listener.onDialogActionWithData(ButtonDialog.this, bundle);
		}
	};
}
