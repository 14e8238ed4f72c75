package net.dalmevia.android.clockworktomato.widget;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * State information for one widget instance.
 */
public final class WidgetConfig {
	/** id of the widget corresponding to this configuration */
    public int appWidgetId = 0;
    /** whether the widget is hosted on the keyguard */
	public boolean locked = false;

    /** Uri of the last image written for this widget, not stored across sessions */
	Uri imageUri;
    /** flip-flop between two file names so the Uri changes on every write */
	boolean alternate = false;
    /** default size */
    int height = 422;

    /**
     * Used for the widget image file written in TomatoWidget.
     */
    public static final Bitmap.CompressFormat pngFormat = Bitmap.CompressFormat.PNG;

    /**
     * New instance with the default height of 422, not on the keyguard.
     */
    public WidgetConfig(int appWidgetId) {
		this(appWidgetId, 422, false);
	}
    public WidgetConfig(int appWidgetId, int h, boolean keyguard) {
    	this.appWidgetId = appWidgetId;
    	height = h;
    	locked  = keyguard;
	}
    
    public static void reset() {
	}
}
