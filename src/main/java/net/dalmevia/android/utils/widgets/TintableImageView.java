package net.dalmevia.android.utils.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.dalmevia.android.clockworktomato.R;

/**
 * An ImageView whose image is tinted with a color or a color state list.
 */
public class TintableImageView extends ImageView {

	/**
	 * Shared by all instances. It is used when no attribute is given or no state in the list
	 * matches.
	 */
	private static int defaultTintColor = Color.WHITE;

	private ColorStateList tintColorStateList;
	private int tintColor;

	/**
	 * Constructor allowing creating a new TintableImageView programmatically; to use in XML, please specify the class as the element like so {@code <net.dalmevia.android.utils.widgets.TintableImageView />}.
	 * 
	 * @param context
	 *            A Context for this View
	 */
	public TintableImageView(Context context) {
		// No attributes are read here, so no tint is applied until setTintColor is called.
		super(context);
	}

	/**
	 * Constructor called when inflating from XML.
	 * 
	 * @param context
	 *            A Context for this View
	 * @param attrs
	 *            The XML attributes
	 */
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	/**
	 * Constructor called when inflating from XML.
	 * 
	 * @param context
	 *            A Context for this View
	 * @param attrs
	 *            The XML attributes
	 * @param defStyle
	 *            The default style to apply to this view
	 */
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	/**
	 * Updates the current color from the information found in {@link #tintColorStateList}.
	 * 
	 * This method checks for the current state and should be called when it changes.
	 */
	private void updateTintColor() {
		// Only called for stateful lists; it picks the color for the current drawable state.
		tintColor = tintColorStateList.getColorForState(getDrawableState(), defaultTintColor);
		applyTint();
	}

	/**
	 * Loads the custom attributes from XML.
	 * 
	 * @param context
	 *            The Android context
	 * @param attrs
	 *            The attribute set
	 * @param defStyle
	 *            The default style
	 */
	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TintableImageView, defStyle, 0);
		try {
			// If the attribute is absent, the list is null and getInt falls back to the default
			// white. A non-stateful value is read as a plain color.
			tintColorStateList = a.getColorStateList(R.styleable.TintableImageView_tiv_tintColor);
			if (tintColorStateList != null && tintColorStateList.isStateful())
				tintColor = tintColorStateList.getColorForState(getDrawableState(), defaultTintColor);
			else
				tintColor = a.getInt(R.styleable.TintableImageView_tiv_tintColor, defaultTintColor);
			applyTint();
		} finally {
			a.recycle();
		}
	}

	/**
	 * Applies the current tint color.
	 * 
	 * Simple call to the super class's {@link ImageView#setColorFilter(int, PorterDuff.Mode)}
	 */
	private void applyTint() {
		// MULTIPLY scales each channel, alpha included, by the tint. White leaves the image
		// unchanged; 0xFF808080 roughly halves its RGB.
		super.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A missing or non-stateful list keeps the tint fixed across state changes.
		if (tintColorStateList != null && tintColorStateList.isStateful())
			updateTintColor();
	}

	/**
	 * Returns the current tint color.
	 */
	public int getTintColor() {
		return tintColor;
	}

	/**
	 * Sets the color tint for this view, and immediately applies it.
	 * 
	 * @param tint
	 *            The color to use to tint this view
	 */
	public void setTintColor(int tint) {
		// The color state list is kept, so a stateful list replaces this tint on the next state
		// change.
		tintColor = tint;
		applyTint();
	}

}
