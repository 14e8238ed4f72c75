package net.dalmevia.android.utils.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

/**
 * A round button floating over the bottom of a list. It slides down out of view and back: out of
 * the way while a dialog or the drawer is shown over the list (hide), back when that is hidden
 * again (show); while the list scrolls it follows the direction: down slides it out, up back in.
 */
public class FloatingActionButton extends BackgroundTintImageView {

	/*	distance in pixels between the button and the bottom of its parent */
	public int offsetFromBottom = 0;

	private boolean inView = true;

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

	/** What was shown over the list is hidden again: the button comes back. */
	public void show() {
		slide(true);
	}

	/** Something is shown over the list: the button slides out of the way. */
	public void hide() {
		slide(false);
	}

	private void slide(boolean in) {
		inView = in;
		animate().translationY(in ? 0 : getHeight() + offsetFromBottom).setDuration(200);
	}

	/**
	 * Applies the background tint again and tells whether the button is in view.
	 */
	public boolean applyTint() {
		setBgTintColor(getBgTintColor());
		return inView;
	}

	/**
	 * dir is the scroll direction: -1 (towards the top) brings the button in, 1 slides it out, 0
	 * leaves it.
	 */
	public void onScroll(int dir) {
		if (dir < 0) {
			slide(true);
		} else if (dir > 0) {
			slide(false);
		}
	}
}
