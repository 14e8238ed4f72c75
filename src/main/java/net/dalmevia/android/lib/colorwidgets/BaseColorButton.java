package net.dalmevia.android.lib.colorwidgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcelable;
import android.view.View;

/**
 * Provides generic drawing and configuration functions for other color buttons
 */
public class BaseColorButton extends View {

	protected int swatchColor;
	private int borderColor;
	private float borderThickness;
	private float roundedCornerRatio;
	protected Paint fillPaint;
	protected Paint strokePaint;
	protected Paint circlePaint;
	protected RectF bounds;
	protected RectF innerBounds;
	protected float cornerRadius;
	protected int viewWidth;
	protected int viewHeight;
	/**
	 * Stays false until updateBounds runs. onDraw uses it to compute bounds from the measured size
	 * if no size change has been seen yet.
	 */
	protected boolean sized;
	protected boolean showCircleIndicator;
	private OnColorChangeListener colorChangeListener;
	private OnColorDroppedListener colorDroppedListener;

	protected BaseColorButton() {
		super(null);
		fillPaint = new Paint();
		strokePaint = new Paint();
		bounds = new RectF();
		innerBounds = new RectF();
	}

	/**
	 * Updates all Paint objects after some of their attributes have changed
	 */
	protected void updatePaints() {
		updateFillPaint();
		updateStrokePaint();
	}

	/**
	 * Updates all Rectangle objects after the view or its borders vary in size
	 * 
	 * @param newWidth
	 *            Width of the view
	 * @param newHeight
	 *            Height of the view
	 */
	protected void updateBounds(final int newWidth, final int newHeight) {
		// The size is kept so that border and corner setters can recompute the bounds without a
		// new layout. Before the first size it is 0 x 0.
		viewWidth = newWidth;
		viewHeight = newHeight;
		bounds.set(getPaddingLeft(), getPaddingTop(), newWidth
				- getPaddingRight(), newHeight - getPaddingBottom());
		final float innerWidth = bounds.right - bounds.left;
		final float innerHeight = bounds.bottom - bounds.top;
		final float innerCenterX = bounds.centerX();
		final float innerCenterY = bounds.centerY();
		// The stroke is centered on the path, so shrinking by half the thickness on each side
		// keeps the whole border inside the padded bounds. Example: 100x60 with thickness 4 gives
		// 96x56, still centered.
		final float halfInnerWidth = (innerWidth - borderThickness) * 0.5f;
		final float halfInnerHeight = (innerHeight - borderThickness) * 0.5f;
		innerBounds.set(innerCenterX - halfInnerWidth, innerCenterY
				- halfInnerHeight, innerCenterX + halfInnerWidth, innerCenterY
				+ halfInnerHeight);
		// Ratio 1 gives half the shorter side (a pill or circle); ratio 0 gives square corners.
		// Example: 96x56 at ratio 0.5 gives 14.
		cornerRadius = Math.min(innerBounds.width(), innerBounds.height())
				* 0.5f * roundedCornerRatio;
		sized = true;
	}

	/**
	 * Sets the color of the swatch and optionnally notifies the {@link OnColorChangeListener}.
	 * 
	 * @param color
	 *            An integer in the format 0xAARRGGBB
	 * @param notify
	 *            {@code True} to notify the {@link OnColorChangeListener}, {@code false} to execute silently
	 */
	public void setSwatchColor(final int color, boolean notify) {
		// Setting the current color again does nothing: no notification and no redraw.
		if (swatchColor != color) {
			swatchColor = color;
			updateFillPaint();
			if (notify)
				notifyColorChanged();
			invalidate();
		}
	}

	/**
	 * Draws the body of the color button.
	 * 
	 * @param canvas
	 *            The canvas on which to draw
	 */
	protected void drawFill(final Canvas canvas) {
		canvas.drawRoundRect(innerBounds, cornerRadius, cornerRadius,
				fillPaint);
	}

	/**
	 * Updates the button's body (or fill) paint object.
	 * This method will be called whenever the body color changes.
	 * Override this method if you want to change how the body is rendered.
	 */
	protected void updateFillPaint() {
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(swatchColor);
	}
	
	/**
	 * Draws the border of the color button.
	 * 
	 * @param canvas
	 *            The canvas on which to draw
	 */
	protected void drawStroke(final Canvas canvas) {
		canvas.drawRoundRect(innerBounds, cornerRadius, cornerRadius,
				strokePaint);
	}

	/**
	 * Updates the button's border stroke paint object.
	 * This method will be called whenever the border width or color changes.
	 * Override this method if you want to change how the border is rendered.
	 */
	protected void updateStrokePaint() {
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(borderThickness);
		strokePaint.setColor(borderColor);
	}
	
	/**
	 * Draws a circle indicator at the center of the swatch.
	 * 
	 * @param canvas The canvas on which to draw
	 */
	public void drawCircleIndicator(final Canvas canvas) {
		// The radius is a quarter of the shorter side, so the circle spans half of it. It is
		// filled, then outlined with the border paint.
		final float radius = Math.min(innerBounds.width(), innerBounds.height()) * 0.25f;
		canvas.drawCircle(innerBounds.centerX(), innerBounds.centerY(),
				radius, circlePaint);
		canvas.drawCircle(innerBounds.centerX(), innerBounds.centerY(),
				radius, strokePaint);
	}

	/**
	 * Sends a notification to the listener, if one is set.
	 */
	protected void notifyColorChanged() {
		if (colorChangeListener != null)
			colorChangeListener.onColorChanged(this, swatchColor);
	}


	/**
	 * @return The color of the border, an integer in the format 0xAARRGGBB
	 */
	public int getBorderColor() {
		return borderColor;
	}

	/**
	 * @return The width of the border stroke in pixels
	 */
	public float getBorderThickness() {
		return borderThickness;
	}

	/**
	 * @return The ratio used to compute the corner radius. 0 means no rounded corners, 1 means maximal rounded corners
	 */
	public float getRoundedCornerRatio() {
		return roundedCornerRatio;
	}

	/**
	 * @return The color of the swatch, an integer in the format 0xAARRGGBB
	 */
	public int getSwatchColor() {
		return swatchColor;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (!sized) {
			updateBounds(getMeasuredWidth(), getMeasuredHeight());
			updatePaints();
		}
		// The fill is drawn before the stroke so the border lies over the fill's edge. The
		// indicator is skipped while circlePaint is null.
		drawFill(canvas);
		drawStroke(canvas);
		if (showCircleIndicator && circlePaint != null)
			drawCircleIndicator(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are taken as-is whatever the mode. A wrap_content view takes the whole
		// offered size, and UNSPECIFIED can give 0.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		// The state must be the one built by onSaveInstanceState; any other Parcelable fails the
		// cast.
		BaseColorButtonSavedState saved = (BaseColorButtonSavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());

		// The listener is notified, but only if the restored color differs from the current one.
		setSwatchColor(saved.swatchColor, true);
		setBorderColor(saved.borderColor);
		setBorderThickness(saved.borderThickness);
		setRoundedCornerRatio(saved.roundedCornerRatio);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		BaseColorButtonSavedState saved = new BaseColorButtonSavedState(
				superState);
		saved.swatchColor = getSwatchColor();
		saved.borderColor = getBorderColor();
		saved.borderThickness = getBorderThickness();
		saved.roundedCornerRatio = getRoundedCornerRatio();
		return saved;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBounds(w, h);
		updatePaints();
	}

	/**
	 * Sets the color of the stroke drawn around the swatch
	 * 
	 * @param color
	 *            An integer in the format 0xAARRGGBB
	 */
	public void setBorderColor(final int color) {
		borderColor = color;
		updateStrokePaint();
		invalidate();
	}

	/**
	 * Sets the width of the stroke drawn around the swatch
	 * 
	 * @param thickness
	 *            The width of the stroke, in pixels
	 */
	public void setBorderThickness(final float thickness) {
		borderThickness = thickness;
		// Recomputes the bounds from the last recorded size and marks the view as sized.
		updateBounds(viewWidth, viewHeight);
		updatePaints();
		invalidate();
	}

	/**
	 * Sets the listener which will be notified whenever the button's color changes.
	 * 
	 * @param l
	 *            The listener that will handle the notifications.
	 */
	public void setOnColorChangeListener(final OnColorChangeListener l) {
		colorChangeListener = l;
	}

	/**
	 * Sets the listener which will be notified whenever a drag-n-drop interaction ends over the button.
	 * 
	 * @param l
	 *            The listener that will handle the notifications.
	 */
	public void setOnColorDroppedListener(final OnColorDroppedListener l) {
		colorDroppedListener = l;
	}

	/**
	 * Set the ratio used to compute corner curvature, making the swatch shaped a rounded rectangle
	 * 
	 * @param ratio
	 *            A value between 0 (no curved corner) and 1 (maximal corner curve)
	 */
	public void setRoundedCornerRatio(float ratio) {
		// Clamped to [0, 1]; for example 1.5 becomes 1. An unchanged ratio skips the recompute and
		// the redraw.
		if (ratio > 1.0f)
			ratio = 1.0f;
		if (ratio < 0.0f)
			ratio = 0.0f;
		if (roundedCornerRatio != ratio) {
			roundedCornerRatio = ratio;
			updateBounds(viewWidth, viewHeight);
			updatePaints();
			invalidate();
		}
	}

	/** Notified whenever the button's color changes. */
	public interface OnColorChangeListener {
		void onColorChanged(BaseColorButton button, int color);
	}

	/** Notified whenever a drag-n-drop interaction ends over the button. */
	public interface OnColorDroppedListener {
		void onColorDropped(BaseColorButton button, int color);
	}

}
