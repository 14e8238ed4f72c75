/*
 * Slides a view along its bottom margin and then runs a caller-supplied callback through
 * ManagedAnimation. A visible view moves from the given bottomMargin to minus its measured height;
 * with keepVisible false, as the constructor sets it, the view is then set GONE. A hidden view
 * starts at minus its height, is made visible, and rises to bottomMargin.
 */
package net.dalmevia.android.clockworktomato.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import net.dalmevia.android.utils.BundleRunnable;

public final class MarginSlideCallbackAnimation extends ManagedAnimation {
	
	View view;
	
	int side = 3;
	int startMargin = 0;
	int endMargin = 0;
	boolean keepVisible = true;
	boolean wasVisible = false;
	ViewGroup.MarginLayoutParams lp;
	int bottomMargin = 0;
	
	public MarginSlideCallbackAnimation(View view, int duration, int bottomMargin, BundleRunnable endCallback ) {
		super(endCallback);
		
		// Calling setDuration here also sets the base class's fallback timeout to the duration
		// plus 100 ms.
		setDuration( duration );
		AccelerateDecelerateInterpolator ip = new AccelerateDecelerateInterpolator();
		setInterpolator( ip );
		
		this.view = view;
		// With side fixed to bottom, applyMargin writes lp.bottomMargin unless side is changed
		// later.
		this.side = 3; // bottom
		this.keepVisible = false;
		this.bottomMargin = bottomMargin;
		
		this.wasVisible = this.view.getVisibility()==View.VISIBLE;
		// Unspecified measure specs give a measured height even for a view that is currently gone.
		this.view.measure(0, 0);
		
		lp = (ViewGroup.MarginLayoutParams)this.view.getLayoutParams();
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
			startMargin = bottomMargin;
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
			endMargin = bottomMargin;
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
		// For example, sliding out with bottomMargin 16 and height 80 at time 0.25 gives 16 +
		// (int)(0.25 * -96) = -8.
		int m = startMargin + (int)( time*(endMargin-startMargin));
		applyMargin( m );
	}

	@Override
	public final void onEnd() {
		applyMargin( endMargin );
		if( wasVisible && !keepVisible ) {
			view.setVisibility( View.GONE );
		}
	}
}
