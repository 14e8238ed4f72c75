package net.dalmevia.android.lib.colorwidgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcelable;

import net.dalmevia.android.utils.widgets.BaseSlider;

/**
 * Slider allowing the user to choose a thickness for brush that will be used to draw something.
 */
public class ThicknessSlider extends BaseSlider {

	private float thicknessMin;
	private float thicknessMax;
	private float cornerRadius;
	private Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF arcBounds = new RectF();
	private RectF arcBoundsAlt = new RectF();
	private Path path = new Path();

	protected ThicknessSlider() {
		super(null);
	}

	/**
	 * Sets the range of thickness that this slider should handle.
	 * 1 corresponds to 1px.
	 * If the parameters are out of order, this method will swap the values.
	 * If {@code max} and {@code min} are less than 0.0001 apart, the maximum is set to the minimum plus 0.1 to avoid irregularities in the drawing.
	 * @param min The minimal thickness, in pixels
	 * @param max The maximal thickness, in pixels
	 */
	public void setThicknessRange(float min, float max) {
		// When min equals max the else branch runs, with the same result.
		if (min < max) {
			thicknessMin = min;
			thicknessMax = max;
		} else {
			thicknessMin = max;
			thicknessMax = min;
		}
		// Example: a range of 5..5 becomes 5..5.1. This keeps the divisor in drawTrack's cutIn
		// non-zero.
		if (thicknessMax - thicknessMin < 0.0001f)
			thicknessMax = thicknessMin + 0.1f;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		// Half the shorter side gives the background and outline pill-shaped ends.
		cornerRadius = Math.min(sliderRect.width(), sliderRect.height()) * 0.5f;
	}

	@Override
	protected void drawSlider(Canvas canvas) {
		canvas.drawRoundRect(sliderRect, cornerRadius, cornerRadius, sliderFillPaint);
	}

	@Override
	protected void drawTrack(Canvas canvas) {
		// rewind clears the path but keeps its storage for reuse on every draw.
		path.rewind();
		if (isHorizontal()) {
			// The track is a taper from thicknessMin at the left to thicknessMax at the right,
			// capped by half circles at both ends. Every half-height is clamped to the track's
			// half-height.
			final float insideRadius = trackRect.height() * 0.5f;
			final float insideWidth = trackRect.width();
			final float centerY = trackRect.centerY();
			final float roundingStartAngle = 90;
			final float roundingDirection = -1;
			final float insideRoundingMin = Math.min(thicknessMin * 0.5f, insideRadius);
			final float insideRoundingMax = Math.min(thicknessMax * 0.5f, insideRadius);
			arcBounds.set(trackRect.right - insideRoundingMax, centerY - insideRoundingMax,
					trackRect.right + insideRoundingMax, centerY + insideRoundingMax);
			path.moveTo(trackRect.right, centerY + insideRoundingMax);
			// The right cap runs from the bottom (90 degrees) through the right side to the top.
			path.arcTo(arcBounds, roundingStartAngle, roundingDirection * 180, true);
			// Distance along the track at which the thickness reaches the track's height
			final float cutIn = (insideRadius - thicknessMin / 2.0f) * insideWidth / (thicknessMax - thicknessMin) * 2.0f;
			// Thickness at distance x is min + (max - min) * x / width. It reaches the track
			// height at this cutIn. Example: half-height 10, min 4, max 30, width 200 gives 8 *
			// 200 / 26 * 2, about 123. Outside (0, width) the edge stays a straight line.
			if (cutIn > 0 && cutIn < insideWidth)
				path.lineTo(trackRect.left + cutIn, centerY - insideRadius);
			path.lineTo(trackRect.left, centerY - insideRoundingMin);
			arcBounds.set(trackRect.left - insideRoundingMin, centerY - insideRoundingMin,
					trackRect.left + insideRoundingMin, centerY + insideRoundingMin);
			// The left cap runs from the top (-90 degrees) through the left side to the bottom.
			path.arcTo(arcBounds, roundingStartAngle * -1, roundingDirection * 180);
			// Make the bottom notch if necessary
			if (cutIn > 0 && cutIn < insideWidth)
				path.lineTo(trackRect.left + cutIn, centerY + insideRadius);
		} else {
			// This mirrors the horizontal case: thin at the bottom, thick at the top, with the cut
			// measured up from the bottom.
			final float insideRadius = trackRect.width() * 0.5f;
			final float insideHeight = trackRect.height();
			final float centerX = trackRect.centerX();
			final float roundingStartAngle = 0;
			final float roundingDirection = -1;
			final float insideRoundingMin = Math.min(thicknessMin / 2.0f, insideRadius);
			final float insideRoundingMax = Math.min(thicknessMax / 2.0f, insideRadius);
			arcBounds.set(centerX - insideRoundingMax, trackRect.top - insideRoundingMax,
					centerX + insideRoundingMax, trackRect.top + insideRoundingMax);
			path.moveTo(centerX + insideRoundingMax, trackRect.top);
			// The top cap runs from the right (0 degrees) over the top to the left.
			path.arcTo(arcBounds, roundingStartAngle, roundingDirection * 180);
			// Distance along the track at which the thickness reaches the track's width
			final float cutIn = (insideRadius - thicknessMin / 2.0f) * insideHeight / (thicknessMax - thicknessMin) * 2.0f;
			if (cutIn > 0 && cutIn < insideHeight)
				path.lineTo(centerX - insideRadius, trackRect.bottom - cutIn);
			path.lineTo(centerX - insideRoundingMin, trackRect.bottom);
			arcBounds.set(centerX - insideRoundingMin, trackRect.bottom - insideRoundingMin,
					centerX + insideRoundingMin, trackRect.bottom + insideRoundingMin);
			// The bottom cap runs from the left (180 degrees) under the bottom to the right.
			path.arcTo(arcBounds, roundingStartAngle + 180, roundingDirection * 180);
			// Make the right notch if necessary
			if (cutIn > 0 &&  cutIn < insideHeight)
				path.lineTo(insideRadius + centerX, trackRect.bottom - cutIn);
		}
		path.close();
		canvas.drawPath(path, trackFillPaint);
	}

	@Override
	protected void drawThumb(Canvas canvas) {
		// The thumb is a disc with the current thickness at the ratio position. The half stroke
		// width is added so the outline's outer edge matches the thickness.
		final float ratio = getRatio();
		final float thicknessRadius = getThickness() * 0.5f;
		final float thicknessRadiusFull = thicknessRadius + getThumbBorderThickness() * 0.5f;
		path.reset();
		float centerX;
		float centerY;
		if (isHorizontal()) {
			final float trackRadius = trackRect.height() * 0.5f;
			final float trackRadiusBorder = trackRadius + getThumbBorderThickness() * 0.5f;
			centerX = trackRect.left + ratio * trackRect.width();
			centerY = trackRect.centerY();
			// A disc that fits within the track is a plain circle. A larger disc is clipped to the
			// track's band, and near the right end also to its rounded cap.
			if (thicknessRadiusFull <= trackRadiusBorder) {
				path.addCircle(centerX, centerY, thicknessRadiusFull, Path.Direction.CCW);
			} else {
				// This is where the disc meets the track edge line at trackRadiusBorder off
				// center. Example: disc 10, track 6 gives an offset of 8, and a deviation of
				// acos(0.6), about 53.1 degrees.
				final float tangentX1 = centerX + (float) Math.sqrt(
						thicknessRadiusFull * thicknessRadiusFull
						- trackRadiusBorder * trackRadiusBorder);
				final float tangentY1 = centerY + trackRadiusBorder;
				final float angleDeviationDegrees = (float) Math.toDegrees(Math.acos(
						trackRadiusBorder / thicknessRadiusFull));
				final float absCutRadiusCenterX = trackRect.right;
				final float absCutRadiusCenterY = trackRect.centerY();
				final float absCutDistanceToCenter = (float) Math.sqrt(
						(absCutRadiusCenterX - centerX) * (absCutRadiusCenterX - centerX)
						+ (absCutRadiusCenterY - centerY) * (absCutRadiusCenterY - centerY));
				// The end cap circle lies wholly inside the disc, so the shape is the cap's half
				// circle plus the disc's left arc.
				if (absCutDistanceToCenter < thicknessRadiusFull - trackRadiusBorder) {
					// Ends collapsing, only the rounding remains
					arcBounds.set(absCutRadiusCenterX - trackRadiusBorder,
							absCutRadiusCenterY - trackRadiusBorder,
							absCutRadiusCenterX + trackRadiusBorder,
							absCutRadiusCenterY + trackRadiusBorder);
					arcBoundsAlt.set(
							centerX - thicknessRadiusFull,
							centerY - thicknessRadiusFull,
							centerX + thicknessRadiusFull,
							centerY + thicknessRadiusFull);
					path.addArc(arcBounds, 90, -180);
					path.arcTo(arcBoundsAlt, -90 - angleDeviationDegrees, -180 + 2 * angleDeviationDegrees);
					path.close();
				} else if (absCutDistanceToCenter >= thicknessRadiusFull - trackRadiusBorder
						&& tangentX1 >= absCutRadiusCenterX) {
					// The big ball's sector and the smaller center one's sector intersect:
					// the angle is closer to 180deg than to 360deg. quadratic resolving of the coordinates of d.
					final float d_a = 2.0f * (absCutRadiusCenterX - centerX);
					final float d_b = (centerX - absCutRadiusCenterX) * (centerX - absCutRadiusCenterX)
							+ (centerY - absCutRadiusCenterY) * (centerY - absCutRadiusCenterY) - thicknessRadiusFull * thicknessRadiusFull + trackRadiusBorder * trackRadiusBorder;
					final float rootsDistance = (float) Math.sqrt((
							d_b*d_b - (d_a*d_a) * trackRadiusBorder * trackRadiusBorder) * (-4.0f*(d_a*d_a)));
					final float absXAngle = (float) Math.toDegrees(Math.acos(0.5f * rootsDistance / d_a / d_a / trackRadiusBorder));
					final float angleDeviationDegreesBig = (float) Math.toDegrees(Math.acos(
							0.5f * rootsDistance/ d_a / d_a / thicknessRadiusFull));
					arcBounds.set(
							absCutRadiusCenterX - trackRadiusBorder,
							absCutRadiusCenterY - trackRadiusBorder,
							absCutRadiusCenterX + trackRadiusBorder,
							absCutRadiusCenterY + trackRadiusBorder);
					arcBoundsAlt.set(
							centerX - thicknessRadiusFull,
							centerY - thicknessRadiusFull,
							centerX + thicknessRadiusFull,
							centerY + thicknessRadiusFull);
					// This is the left crossing, mirroring tangentX1 about the disc center.
					final float tangentX2 = centerX - (float) Math.sqrt(
							thicknessRadiusFull * thicknessRadiusFull
							- trackRadiusBorder * trackRadiusBorder);
					path.moveTo(tangentX2, tangentY1);
					path.arcTo(arcBounds,90, -absXAngle);
					path.arcTo(arcBoundsAlt, 90 - angleDeviationDegreesBig, -180 + 2 * angleDeviationDegreesBig);
					path.arcTo(arcBounds, -90 + absXAngle, -absXAngle);
					path.arcTo(arcBoundsAlt, -90 - angleDeviationDegrees, -180 + 2 * angleDeviationDegrees);
					path.close();
				} else {
					// No intersection: draw a ball + sector
					arcBounds.set(
							centerX - thicknessRadiusFull,
							centerY - thicknessRadiusFull,
							centerX + thicknessRadiusFull,
							centerY + thicknessRadiusFull);
					// The left and right disc arcs lie between the track edges. The segments that
					// join them run along those edges, so the result is the disc cut to the
					// track's height.
					path.addArc(arcBounds, -90 - angleDeviationDegrees,
							-180 + 2 * angleDeviationDegrees);
					path.arcTo(arcBounds, -270 - angleDeviationDegrees,
							-180 + 2 * angleDeviationDegrees);
					path.close();
				}
			}
		} else {
			// Same as the horizontal case, rotated: the position is measured up from the bottom,
			// and the end cap sits at the top.
			final float trackRadius = trackRect.width() * 0.5f;
			final float trackRadiusBorder = trackRadius + getThumbBorderThickness() * 0.5f;
			centerX = trackRect.centerX();
			centerY = trackRect.bottom - ratio * trackRect.height();
			if (thicknessRadiusFull <= trackRadiusBorder) {
				path.addCircle(centerX, centerY, thicknessRadiusFull, Path.Direction.CCW);
			} else {
				final float tangentX1 = centerX + trackRadiusBorder;
				final float tangentY1 = centerY - (float) Math.sqrt(
						thicknessRadiusFull * thicknessRadiusFull
						- trackRadiusBorder * trackRadiusBorder);
				final float angleDeviationDegrees = (float) Math.toDegrees(
						Math.acos(trackRadiusBorder / thicknessRadiusFull));
				final float absCutRadiusCenterX = trackRect.centerX();
				final float absCutRadiusCenterY = trackRect.top;
				final float absCutDistanceToCenter = (float) Math.sqrt(
						(absCutRadiusCenterX - centerX) * (absCutRadiusCenterX - centerX)
						+ (absCutRadiusCenterY - centerY) * (absCutRadiusCenterY - centerY));
				if (absCutDistanceToCenter < thicknessRadiusFull - trackRadiusBorder) {
					// Ends collapsing, only the rounding remains
					arcBounds.set(absCutRadiusCenterX - trackRadiusBorder, absCutRadiusCenterY - trackRadiusBorder,
							absCutRadiusCenterX + trackRadiusBorder, absCutRadiusCenterY + trackRadiusBorder);
					arcBoundsAlt.set(centerX - thicknessRadiusFull, centerY - thicknessRadiusFull,
							centerX + thicknessRadiusFull, centerY + thicknessRadiusFull);
					path.addArc(arcBounds, 0, -180);
					path.arcTo(arcBoundsAlt, -180 - angleDeviationDegrees, -180 + 2 * angleDeviationDegrees);
					path.close();
				} else if (tangentY1 <= absCutRadiusCenterY) {
					// The big ball's sector and the smaller center one's sector intersect: the angle is closer to 180deg than to 360deg.
					// quadratic resolving of the coordinates of d.
					final float d_a = 2.0f * (centerY - absCutRadiusCenterY);
					final float d_b = (centerX - absCutRadiusCenterX) * (centerX - absCutRadiusCenterX)
							+ (centerY - absCutRadiusCenterY) * (centerY - absCutRadiusCenterY) - thicknessRadiusFull * thicknessRadiusFull + trackRadiusBorder * trackRadiusBorder;
					final float rootsDistance = (float) Math.sqrt((
							d_b * d_b - (d_a * d_a) * trackRadiusBorder * trackRadiusBorder) * (-4f * (d_a * d_a)));
					final float absXAngle = (float) Math.toDegrees(Math.acos(0.5f * rootsDistance / d_a / d_a / trackRadiusBorder));
					final float angleDeviationDegreesBig = (float) Math.toDegrees(
							Math.acos(0.5f * rootsDistance / d_a / d_a / thicknessRadiusFull));
					arcBounds.set(absCutRadiusCenterX - trackRadiusBorder, absCutRadiusCenterY - trackRadiusBorder,
							absCutRadiusCenterX + trackRadiusBorder, absCutRadiusCenterY + trackRadiusBorder);
					arcBoundsAlt.set(centerX - thicknessRadiusFull, centerY - thicknessRadiusFull,
							centerX + thicknessRadiusFull, centerY + thicknessRadiusFull);
					final float tangentY2 = centerY + (float) Math.sqrt(
							thicknessRadiusFull * thicknessRadiusFull
							- trackRadiusBorder * trackRadiusBorder);
					path.moveTo(tangentX1, tangentY2);
					path.arcTo(arcBounds, 0, -absXAngle);
					path.arcTo(arcBoundsAlt, -angleDeviationDegreesBig, -180 + 2 * angleDeviationDegreesBig);
					path.arcTo(arcBounds, -180 + absXAngle, -absXAngle);
					path.arcTo(arcBoundsAlt, -180 - angleDeviationDegrees, -180 + 2 * angleDeviationDegrees);
					path.close();
				} else {
					// No intersection: draw a ball + sector
					arcBounds.set(centerX - thicknessRadiusFull, centerY - thicknessRadiusFull,
							centerX + thicknessRadiusFull, centerY + thicknessRadiusFull);
					path.addArc(arcBounds, -angleDeviationDegrees, -180 + 2 * angleDeviationDegrees);
					path.arcTo(arcBounds, -180 - angleDeviationDegrees, -180 + 2 * angleDeviationDegrees);
					path.close();
				}
			}
		}
		// The fill goes first so the stroke sits on top; the center dot is drawn last.
		canvas.drawPath(path, thumbFillPaint);
		canvas.drawPath(path, thumbBorderPaint);
		canvas.drawPoint(centerX, centerY, centerPaint);
	}

	protected void drawOutline(Canvas canvas) {
		canvas.drawRoundRect(sliderRect, cornerRadius, cornerRadius, sliderBorderPaint);
	}

	/**
	 * Use this method to obtain the tickness value that is expected to be used for the brush strokes
	 * 
	 * @return The current thickness set by the sider.
	 */
	public float getThickness() {
		// Linear in the ratio. Example: min 2, max 20, ratio 0.5 gives 11.
		return thicknessMin + (thicknessMax - thicknessMin) * getRatio();
	}

	/**
	 * Returns the maximal thickness this slider's allowed to set
	 * 
	 * @return The maximal authorized thickness
	 * @see #setThicknessMax(float)
	 * @see #setThicknessRange(float, float)
	 */
	public float getThicknessMax() {
		return thicknessMax;
	}

	/**
	 * Returns the minimal thickness this slider's allowed to set
	 * 
	 * @return The minimal authorized thickness
	 * @see #setThicknessMin(float)
	 * @see #setThicknessRange(float, float)
	 */
	public float getThicknessMin() {
		return thicknessMin;
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		ThicknessSliderSavedState saved = (ThicknessSliderSavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		// Restored values pass through the same swap and minimum-gap rules as any other call.
		setThicknessRange(saved.thicknessMin, saved.thicknessMax);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		ThicknessSliderSavedState saved = new ThicknessSliderSavedState(
				superState);
		saved.thicknessMin = getThicknessMin();
		saved.thicknessMax = getThicknessMax();
		return saved;
	}

	/**
	 * Use this method to set the maximal thickness this slider should be able to handle. If it is less than the minimal thickness, they will be swapped as described in {@link #setThicknessRange(float, float) setThicknessRange()}. 1 corresponds to 1px.
	 * 
	 * @param value
	 *            The maximal thickness in pixels, e.g. 15.5 (can be a fractional, floating point value)
	 */
	public void setThicknessMax(final float value) {
		// Keeps the current minimum.
		setThicknessRange(thicknessMin, value);
	}

	/**
	 * Use this method to set the minimal thickness this slider should be able to handle. If it is greater than the maximal thickness, they will be swapped as described in {@link #setThicknessRange(float, float) setThicknessRange()}. 1 corresponds to 1px.
	 * 
	 * @param value
	 *            The minimal thickness in pixel
	 */
	public void setThicknessMin(final float value) {
		// Keeps the current maximum.
		setThicknessRange(value, thicknessMax);
	}

}
