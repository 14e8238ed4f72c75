/*
 * Fades the background tint of a BackgroundTintImageView from one ARGB colour to another. The
 * constructor splits both colours into channels. onStart sets the start colour, onUpdate blends
 * each channel linearly by the interpolated time, and onEnd sets the exact end colour so that
 * truncation in the blend never leaves it short.
 */
package net.dalmevia.android.clockworktomato.anim;

import android.graphics.Color;
import android.view.animation.AccelerateDecelerateInterpolator;

import net.dalmevia.android.utils.widgets.BackgroundTintImageView;

public final class TintColorAnimation extends ManagedAnimation {
	
	BackgroundTintImageView tintView;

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
	
	boolean finished3 = false;
	
	public TintColorAnimation( BackgroundTintImageView v, int from, int to, int duration) {
		super( null );
		
		this.tintView = v;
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
		setInterpolator( ip );
	}

	@Override
	public final void onStart() {
		tintView.setBgTintColor(startColor);
	}

	@Override
	public final void onUpdate(float time) {
		// Each channel moves on its own; for example, alpha going from 0 to 255 at time 0.5 gives
		// 0 + (int)127.5 = 127.
		int a = startAlpha + (int)( time*(endAlpha-startAlpha));
		int r = startRed + (int)( time*(endRed-startRed));
		int g = startGreen + (int)( time*(endGreen-startGreen));
		int b = startBlue + (int)( time*(endBlue-startBlue));
		int c = Color.argb( a, r, g, b );
		tintView.setBgTintColor( c );
	}

	@Override
	public final void onEnd() {
		tintView.setBgTintColor(endColor);
	}

}
