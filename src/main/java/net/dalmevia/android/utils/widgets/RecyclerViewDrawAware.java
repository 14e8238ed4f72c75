package net.dalmevia.android.utils.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The RecyclerView of the logs pages (layout fragment_logs). The callers use it as a plain
 * RecyclerView.
 */
public class RecyclerViewDrawAware extends RecyclerView {

	public RecyclerViewDrawAware(Context context) {
		super(context);
	}

	public RecyclerViewDrawAware(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerViewDrawAware(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
