/*
 * Static helpers that read the Context's DisplayMetrics on each call. They report screen size in
 * pixels, inches and dips, and convert between pixels and dips, taking 160 dips to one physical
 * inch on each axis. A factory picks, by running API level, an object that tells whether the
 * screen is interactive.
 */
package net.dalmevia.android.libs.hardware;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;

/**
 * Hide local screen dependency (made static for easy access. Interface hides implementation).
 */
public class Screen {

//----------------------------------------------------------------------------------------------------------------------------------
//  Export static functions
//----------------------------------------------------------------------------------------------------------------------------------
	
	public static int getScreenWidthPix(Context context) {
		return(context.getResources().getDisplayMetrics().widthPixels);
	}
	
	public static int getScreenHeightPix(Context context) {
		return(context.getResources().getDisplayMetrics().heightPixels);
	}
	
	public static float getScreenWidthInInch(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Physical size divides the pixel count by the measured dpi on that axis; for example,
		// 1080 px at 400 xdpi gives 2.7 inches.
		return(dm.widthPixels/dm.xdpi);
	}
	
	public static float getScreenHeightInInch(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return(dm.heightPixels/dm.ydpi);
	}
	
	public static float getScreenDiagonalInInch(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Each axis uses its own dpi because xdpi and ydpi can differ.
		float dx = dm.widthPixels/dm.xdpi;
		float dy = dm.heightPixels/dm.ydpi;
		// Pythagoras on the inch sizes: 2.7 and 4.8 give sqrt(7.29 + 23.04), about 5.51 inches.
		return((float) Math.sqrt(dx*dx+dy*dy));
	}
	
	public static float getScreenWidthInDip(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// These dips come from the physical dpi, not from DisplayMetrics.density, so they can
		// differ from the system's dp when xdpi differs from densityDpi; 2.7 inches gives 432.
		return(dm.widthPixels/dm.xdpi * 160.f);
	}
	
	public static float getScreenHeightInDip(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return(dm.heightPixels/dm.ydpi * 160.f);
	}

    public static float getPixelsPerInchX(Context context) {
        return(context.getResources().getDisplayMetrics().xdpi);
    }

    public static float getPixelsPerInchY(Context context) {
        return(context.getResources().getDisplayMetrics().ydpi);
    }
    
    public static float dipXToPixel(Context context, float dip) {
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 160 dips per physical inch, so 10 dips at 320 xdpi give 20 pixels; pixelXToDip is the
        // inverse.
        float res = (dm.xdpi * dip)/ 160.f;
        return (res);
    }

    public static float dipYToPixel(Context context, float dip) {
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float res = (dm.ydpi * dip)/ 160.f;
        return (res);
    }

    public static float pixelXToDip(Context context, float pix) {
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Inverse of dipXToPixel: 20 pixels at 320 xdpi give 10 dips.
        float dip = (pix * 160.f)/ dm.xdpi;
        return (dip);
    }

    public static float pixelYToDip(Context context, float pix) {
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float dip = (pix * 160.f)/ dm.ydpi;
        return (dip);
    }
    
    /**
     * Lets callers query interactivity without branching on API level; getScreenInteractiveTester
     * picks the subclass.
     */
    public abstract static class ScreenInteractiveTester {
    	abstract public boolean isScreenInteractive(Context context);
    }

	public static ScreenInteractiveTester getScreenInteractiveTester() {
	    // ECLAIR_MR1 is API 7 and KITKAT_WATCH is API 20. API 19, for example, gets the isScreenOn
	    // variant, and API 21 gets isInteractive.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
	    	return(new ScreenInteractiveTesterSub7());
	    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
	    	return(new ScreenInteractiveTesterSub20());
	    } else {
	    	return(new ScreenInteractiveTester20on());
	    }
    }
	
	 public static class ScreenInteractiveTesterSub7 extends ScreenInteractiveTester {
	 	@Override
	 	public boolean isScreenInteractive(Context context) {
	 		// Below API 7 this returns true regardless of the screen's state.
	 		return(true);
	 	}
	 }
	
	 @TargetApi(Build.VERSION_CODES.ECLAIR_MR1) public static class ScreenInteractiveTesterSub20 extends ScreenInteractiveTester {
	 	@Override
	 	public boolean isScreenInteractive(Context context) {
	 		PowerManager lpm=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
	 		// isScreenOn is the call available before API 20, where isInteractive replaced it.
	 		return(lpm.isScreenOn());
	 	}
	 }
	
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH) public static class ScreenInteractiveTester20on extends ScreenInteractiveTester {
		@Override
		public boolean isScreenInteractive(Context context) {
			PowerManager lpm=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
			return(lpm.isInteractive());
		}
	}
	
//----------------------------------------------------------------------------------------------------------------------------------
	
}
