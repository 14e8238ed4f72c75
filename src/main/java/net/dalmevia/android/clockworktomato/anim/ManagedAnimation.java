/*
 * Base for animations built from onStart, onUpdate and onEnd hooks. The first frame calls onStart
 * and starts a fallback timer. Frames below 1 call onUpdate, and whichever comes first of the
 * frame at 1 or the timer runs onEnd and the optional end callback.
 */
package net.dalmevia.android.clockworktomato.anim;

import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import net.dalmevia.android.utils.BundleRunnable;

public abstract class ManagedAnimation extends Animation {
	
	private final String TAG = "ManagedAnim";
	
	BundleRunnable endCallback;
	Handler handler;
	long timeoutMillis = 50;
	boolean started = false;
	boolean finished = false;
	
	public ManagedAnimation(BundleRunnable endCallback) {
		super();
		this.endCallback = endCallback;
	}

	public abstract void onStart();
	public abstract void onUpdate(float time);
	public abstract void onEnd();

	// interpolatedTime==0 at start
	// interpolatedTime==1 at end 
	// a delayed handler finishes the animation in case the end is never reached
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if( !started ) {
			started = true;
			
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, timeoutMillis);
			
			onStart();
		}
		if( interpolatedTime < 1f ) {
			onUpdate( interpolatedTime );
		} else {
			finish();
		}
	}

	private void finish() {
		// This guard makes onEnd and endCallback run once, even though both the final frame and
		// the timer reach here.
		if( !finished ) {
			finished = true;
			onEnd();
			if(endCallback!=null ) {
				endCallback.run();
			}				
		}
	}
	
	@Override
	public void setDuration(long durationMillis) {
		super.setDuration(durationMillis);
		// For example, a 300 ms duration gives a 400 ms timer, so the final frame normally
		// finishes first and the timer then does nothing.
		timeoutMillis = durationMillis + 100;
	}

}
