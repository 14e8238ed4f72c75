/*
 * Fades a view's background colour between two ARGB colours, using the same channel-by-channel
 * blend as the tint animation but applied through setBackgroundColor. The constructor splits both
 * colours into alpha, red, green and blue once. onEnd writes the exact target colour because the
 * blended channels are truncated.
 */
package net.dalmevia.android.clockworktomato.anim;

import android.graphics.Color;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public final class ViewColorAnimation extends ManagedAnimation {
	
	View view;

	int startColor;
	int startAlpha;
	int startRed;
	int startGreen;
	int startBlue;
	
	int endColor;
	int endAlpha;
	int endRed;
	int endGreen;
	int endBlue;
	
	boolean finished2;
	
	public ViewColorAnimation(View v, int from, int to, int duration) {
		super( null );
		finished2 = false;
		
		this.view = v;
		this.startColor = from;
		this.endColor = to;
		
		this.startRed = Color.red( from );
		this.startGreen = Color.green( from );
		this.startBlue = Color.blue( from );
		this.startAlpha = Color.alpha( from );
		
		this.endRed = Color.red( to );
		this.endGreen = Color.green( to );
		this.endBlue = Color.blue( to );
		this.endAlpha = Color.alpha( to );
		
		setDuration( duration );
		AccelerateDecelerateInterpolator ip = new AccelerateDecelerateInterpolator();
		// Accelerate-decelerate easing makes the colour change slowest near the start and near the
		// end.
		setInterpolator( ip );
	}

	@Override
	public final void onStart() {
		view.setBackgroundColor( startColor );
		
	}

	@Override
	public final void onUpdate(float time) {
		// Falling channels work too: alpha going from 200 to 100 at time 0.5 gives 200 +
		// (int)(-50.0) = 150.
		int a = startAlpha + (int)( time*(endAlpha-startAlpha) );
		int r = startRed + (int)( time*(endRed-startRed));
		int g = startGreen + (int)( time*(endGreen-startGreen));
		int b = startBlue + (int)( time*(endBlue-startBlue));
		int c = Color.argb( a, r, g, b );
		view.setBackgroundColor( c );
	}

	@Override
	public final void onEnd() {
		view.setBackgroundColor( endColor );
	}

}
