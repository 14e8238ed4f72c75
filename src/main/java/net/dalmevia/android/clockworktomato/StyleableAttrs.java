package net.dalmevia.android.clockworktomato;

/**
 * Styleable arrays read by the app's custom views, taken from the generated R (res/values/attrs.xml).
 */
public final class StyleableAttrs {

	/** Index 0: fontAssetPath, an asset path for Typeface.createFromAsset. */
	public static final int[] CustomFontTextView = R.styleable.CustomFontTextView;

	private StyleableAttrs() {}
}
