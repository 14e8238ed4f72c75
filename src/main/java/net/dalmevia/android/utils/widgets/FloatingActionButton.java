package net.dalmevia.android.utils.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

/**
 * A round button floating over the bottom of a list. It slides down out of view (hide) and back
 * (show); while the list scrolls it follows the direction: down hides it, up shows it.
 */
public class FloatingActionButton extends BackgroundTintImageView {

	/*	distance in pixels between the button and the bottom of its parent */
	public int offsetFromBottom = 0;

	private boolean shown = true;

	public FloatingActionButton(Context context) {
		super(context);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Tints the icon. */
	public void setTintColor(int color) {
		setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public void show() {
		shown = true;
		animate().translationY(0).setDuration(200);
	}

	public void hide() {
		shown = false;
		animate().translationY(getHeight() + offsetFromBottom).setDuration(200);
	}

	/**
	 * Applies the background tint again and tells whether the button is shown.
	 */
	public boolean applyTint() {
		setBgTintColor(getBgTintColor());
		return shown;
	}

	/**
	 * dir is the scroll direction: -1 (towards the top) shows the button, 1 hides it, 0 leaves it.
	 */
	public void onScroll(int dir) {
		if (dir < 0) {
			show();
		} else if (dir > 0) {
			hide();
		}
	}
}
