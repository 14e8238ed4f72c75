/*
 * TextView that sets its typeface from an asset path given as the first styleable attribute. Each
 * loaded Typeface is kept in a static map keyed by path, so later views with the same path reuse
 * it; the map is created by the first constructor call.
 */
package net.dalmevia.android.clockworktomato.widgets;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.dalmevia.android.clockworktomato.StyleableAttrs;
import net.dalmevia.android.libs.logging.Logger2;

public class CustomFontTextView extends TextView {
	private static Map typefaceCache = null;
	
	public CustomFontTextView(Context ctx) {
		this(ctx, null);
	}
	
	public CustomFontTextView(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0);
	}

	public CustomFontTextView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		if (typefaceCache == null) {
			typefaceCache = new HashMap();
		}
        TypedArray a = ctx.obtainStyledAttributes(attrs, StyleableAttrs.CustomFontTextView);
        if (a != null) {
        	// Index 0 is the first entry of StyleableAttrs.CustomFontTextView, read as the asset
        	// path; with no path the typeface is left as it is.
        	String path = a.getString(0);
        	if (path != null) {
        		Typeface tf = null;
        		if (typefaceCache.containsKey(path)) {
        			tf = (Typeface)typefaceCache.get(path);
        		} else {
	        		try {
		        		AssetManager am = ctx.getAssets();
						tf = Typeface.createFromAsset(am, path);
						typefaceCache.put(path, tf);
					} catch (Exception e) {
						Logger2.error("CustomFontTextView: Could not get typeface '%s': %s", path, e.getMessage());
					}
        		}
        		setTypeface(tf);
        	}
        	// Returns the TypedArray to the system once the path has been read.
        	a.recycle();
        }
	}
}
