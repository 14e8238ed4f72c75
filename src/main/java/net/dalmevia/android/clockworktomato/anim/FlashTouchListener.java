/*
 * Flashes a view's background when it is touched. On a first finger down it sets the pressed
 * colour and posts a reset to the idle colour 400 ms later. When animationDuration is positive, it
 * instead fades from pressed to idle with a ViewColorAnimation, and extra fingers going down also
 * trigger the fade.
 */
package net.dalmevia.android.clockworktomato.anim;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public final class FlashTouchListener implements View.OnTouchListener {
	
	View view;
	int pressedColor;
	int idleColor;
	int animationDuration;
	
	public FlashTouchListener(View view, int pressedColor  ) {
		super();
		this.view = view;
		this.pressedColor = pressedColor;
		// Zero alpha means the idle state leaves the background fully transparent.
		this.idleColor = 0x00FFFFFF;
		this.animationDuration = 0;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		if( animationDuration > 0 ) {
			switch ( action ) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				ViewColorAnimation anim = new ViewColorAnimation( view, pressedColor, idleColor, animationDuration );
				view.startAnimation(anim);
				break;
			}
		} else {
			switch ( action ) {
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundColor( pressedColor );
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						view.setBackgroundColor(idleColor);
					}
				}, 400);
		    	break;
			}
		}
		// Not consuming the event lets the view's own click handling still run.
		return false;
	}

}
