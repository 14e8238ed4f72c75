package net.dalmevia.android.utils.widgets;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView drawn on a round background whose color can be set (and animated, see
 * anim/TintColorAnimation).
 */
public class BackgroundTintImageView extends ImageView {

	/*	the round background, painted with the tint color */
	private final ShapeDrawable background = new ShapeDrawable(new OvalShape());
	private int bgTintColor;

	public BackgroundTintImageView(Context context) {
		super(context);
		setBackground(background);
	}

	public BackgroundTintImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackground(background);
	}

	public BackgroundTintImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackground(background);
	}

	public void setBgTintColor(int color) {
		bgTintColor = color;
		background.getPaint().setColor(color);
		invalidate();
	}

	public int getBgTintColor() {
		return bgTintColor;
	}

	/**
	 * Shows the highlight color on the target's background while it is pressed, and the background
	 * color again when the touch ends. The touch is not consumed, so clicks still go through.
	 */
	public static class TouchListener implements View.OnTouchListener {
		final BackgroundTintImageView target;
		final int highlightColor;
		final int bgColor;

		public TouchListener(BackgroundTintImageView target, int highlightColor, int bgColor) {
			this.target = target;
			this.highlightColor = highlightColor;
			this.bgColor = bgColor;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					target.setBgTintColor(highlightColor);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					target.setBgTintColor(bgColor);
					break;
			}
			return false;
		}
	}
}
