package net.dalmevia.android.utils.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import net.dalmevia.android.clockworktomato.R;

/**
 * Slider allowing the user to set the opacity of a color.
 */
public class AlphaSlider extends BaseSlider {

	/**
	 * Built once on first use and kept, so the 16x16 checker tile is not recreated on later calls.
	 */
	private Bitmap checkerBitmap;

	/**
	 * Constructor allowing creating a new AlphaSlider programmatically; to use in XML, please specify the class as the element like so {@code <net.dalmevia.android.utils.widgets.AlphaSlider>}.
	 * 
	 * @param context
	 *            A Context for this View
	 */
	public AlphaSlider(Context context) {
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
	public AlphaSlider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor called when inflating from XML.
	 * 
	 * @param context
	 *            A Context for this View
	 * @param attrs
	 *            The XML attributes
	 * @param defStyleAttr
	 *            The default style to apply to this view
	 */
	public AlphaSlider(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AlphaSlider);
		int c = 0;
		try {
			// Opaque color on which to apply the alpha
			c = a.getInteger(R.styleable.AlphaSlider_sliderBaseColor, 0xFFAAAAAA);
		} finally {
			a.recycle();
		}
		// setPlainColor forces full opacity, so any alpha in the XML color is dropped. The default
		// is 0xFFAAAAAA.
		setPlainColor(c);
	}

	protected void initCheckerShader() {
		// Only the first call builds the tile and installs the shader; later calls leave
		// sliderFillPaint as it is.
		if (checkerBitmap == null) {
			final Paint p = new Paint();
			checkerBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			final Canvas bitmapCanvas = new Canvas(checkerBitmap);
			p.setShader(null);
			p.setStyle(Paint.Style.FILL);
			// The tile is white with light grey squares in its top-left and bottom-right 8x8
			// quarters, so repeating it in both directions gives a checkerboard.
			p.setColor(0xFFD3D3D3);
			bitmapCanvas.drawColor(0xFFFFFFFF);
			bitmapCanvas.drawRect(0, 0, 16 * 0.5f, 16 * 0.5f, p);
			bitmapCanvas.drawRect(16 * 0.5f, 16 * 0.5f, 16, 16, p);
			sliderFillPaint.setShader(new BitmapShader(checkerBitmap,
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			sliderFillPaint.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * The checkerboard is drawn first so that the translucent part of the gradient shows it
	 * through. The track itself is painted here, which is why drawTrack is empty.
	 */
	@Override
	protected void drawSlider(final Canvas canvas) {
		// Rounded full-view rectangle with checkered pattern
		canvas.drawRoundRect(sliderRect, cornerRadius, cornerRadius, sliderFillPaint);
		// Rounded full-view rectangle with gradient
		canvas.drawRoundRect(sliderRect, cornerRadius, cornerRadius, trackFillPaint);
	}

	@Override
	protected void updateSliderFillPaint() {
		super.updateSliderFillPaint();
		initCheckerShader();
	}

	@Override
	protected void updateTrackFillPaint() {
		super.updateTrackFillPaint();
		updateGradient();
	}

	protected void updateGradient() {
		// Skip until the track has an area; a gradient between identical points is not built.
		if (trackRect.isEmpty())
			return;
		Shader gradient;
		int c = getTrackFillColor();
		// Horizontal runs from transparent at the left to opaque at the right. Vertical runs from
		// opaque at the top to transparent at the bottom. CLAMP holds the end colors beyond the
		// track.
		if (isHorizontal())
			gradient = new LinearGradient(trackRect.left, trackRect.top,
					trackRect.right, trackRect.top, (c & 0x00FFFFFF), c, Shader.TileMode.CLAMP);
		else
			gradient = new LinearGradient(trackRect.left, trackRect.top,
					trackRect.left, trackRect.bottom, c, (c & 0x00FFFFFF),
					Shader.TileMode.CLAMP);
		trackFillPaint.setShader(gradient);
	}

	@Override
	protected void drawTrack(final Canvas canvas) {
	}

	@Override
	protected void drawThumb(final Canvas canvas) {
		// Rounded rectangle outlining the thumb
		canvas.drawRoundRect(thumbRect, cornerRadius, cornerRadius, thumbBorderPaint);
	}
	
	protected void drawBorder(Canvas canvas) {
		// Half the shorter side makes the border a pill, or a circle when the bounds are square.
		final float ovalRadius = Math.min(sliderRect.width(), sliderRect.height()) * 0.5f;
		canvas.drawRoundRect(sliderRect, ovalRadius, ovalRadius, sliderFillPaint);
		canvas.drawRoundRect(sliderRect, ovalRadius, ovalRadius, sliderBorderPaint);
	}

	/**
	 * Returns the alpha-d color as set in the slider's progress.
	 * 
	 * @return The fill color with the level expressed as alpha. Example: #FF123456 (alpha FF, red 12, green 34, blue 56)
	 */
	public int getAlphaedColor() {
		// Adding works like OR here because the low 24 bits are masked first, so nothing carries.
		// Example: fill 0xFF123456 with alpha 0x80 gives 0x80123456.
		return (getTrackFillColor() & 0x00FFFFFF)
				+ (getSliderAlpha() << 24);
	}
	
	/**
	 * Returns the color used to fill the slider's track
	 * @return The opaque color as set with {@link #setPlainColor(int)} or from XML
	 */
	public int getPlainColor() {
		return getTrackFillColor();
	}

	/**
	 * Returns the alpha value of the slider's progress (if you want the full color, use {@link #getAlphaedColor() getAlphaedColor()}).
	 * 
	 * @return The slider's progress.
	 */
	public int getSliderAlpha() {
		// Rounding up means any non-zero value gives a non-zero alpha. Example: value 1 of max
		// 1000 gives 0.255, which rounds up to 1. Value equal to max gives 255.
		return (int) Math.ceil(getValue() * 255.0f / getMaxValue());
	}

	/**
	 * Set the plain color without alpha on which this slider alters its alpha level.
	 * 
	 * @param color
	 *            The opaque color to display in the slider
	 */
	public void setPlainColor(final int color) {
		// Example: 0x00123456 becomes 0xFF123456.
		setTrackFillColor(0xFF000000 | color);
	}

	/**
	 * Sets the level of progress for this slider, modifying the thumb position and the color level
	 * 
	 * @param progress
	 *            The alpha level, from 0 to 255.
	 */
	public void setSliderAlpha(final int progress) {
		// The cast truncates. Example: progress 128 with max 100 gives 50.19, so 50.
		// getSliderAlpha then gives ceil(127.5), which is 128 again.
		setValue((int) (progress / 255.0f * getMaxValue()));
	}

}
