/*
 * Slides a view in or out by animating one of its layout margins. The constructor records whether
 * the view is visible and measures it. onStart then picks the direction: a visible view slides
 * from margin 0 to minus its measured size on the chosen side, and a hidden one slides the other
 * way after being made visible. onUpdate interpolates the margin on each frame, and onEnd settles
 * it at the end value.
 */
package net.dalmevia.android.clockworktomato.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

public final class MarginSlideAnimation extends ManagedAnimation {
	
	View view;
	
	/**
	 * This is the side index used by applyMargin (0 left, 1 top, 2 right, 3 bottom), and the
	 * constructor's margin argument sets it.
	 */
	int side = 3;
	int startMargin = 0;
	int endMargin = 0;
	boolean hideWhenDone = true;
	boolean wasVisible = false;
	ViewGroup.MarginLayoutParams lp;

	public MarginSlideAnimation(View view, int duration, int margin, boolean autoHideWhenDone) {
		super( null );
		this.view = view;
		this.wasVisible = this.view.getVisibility()==View.VISIBLE;
		this.side = margin;
		this.hideWhenDone = autoHideWhenDone;
		// Measuring with unspecified specs gives the size onStart reads, even when the view is
		// gone and has no laid-out size.
		this.view.measure(0, 0);
		
		lp = (ViewGroup.MarginLayoutParams)this.view.getLayoutParams();
		
		setDuration( duration );
		AccelerateDecelerateInterpolator ip = new AccelerateDecelerateInterpolator();
		setInterpolator( ip );
	}

	private void applyMargin(int m) {
		switch( side ) {
		case 0: // left
			lp.leftMargin = m;
			break;
		case 1: // top
			lp.topMargin = m;
			break;
		case 2: // right
			lp.rightMargin = m;
			break;
		case 3: // bottom
			lp.bottomMargin = m;
			break;
		}
		view.requestLayout();
	}
	
	@Override
	public final void onStart() {
		int w,h;
		if( wasVisible ) {
			startMargin = 0;
			switch( side ) {
			case 0:
			case 2:
				w = view.getMeasuredWidth();
				endMargin = -w;
				break;
			case 1:
			case 3:
				h = view.getMeasuredHeight();
				endMargin = -h;
				break;
			}
			applyMargin( startMargin );
		} else {
			endMargin = 0;
			switch( side ) {
			case 0:
			case 2:
				w = view.getMeasuredWidth();
				startMargin = -w;
				break;
			case 1:
			case 3:
				h = view.getMeasuredHeight();
				startMargin = -h;
				break;
			}
			applyMargin( startMargin );
			view.setVisibility( View.VISIBLE );
		}
	}
	
	@Override
	public final void onUpdate(float time) {
		// For example, startMargin 0, endMargin -120 and time 0.5 give -60; the cast truncates
		// toward zero.
		int m = startMargin + (int)( time*(endMargin-startMargin));
		applyMargin( m );
	}

	@Override
	public final void onEnd() {
		applyMargin( endMargin );
		// The view is set GONE only when it started visible and hideWhenDone is false.
		if( wasVisible && !hideWhenDone ) {
			view.setVisibility( View.GONE );
		}
	}
}
