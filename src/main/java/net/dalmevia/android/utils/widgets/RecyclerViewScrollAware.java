package net.dalmevia.android.utils.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that tells how much of its content is in view: the list fits on screen when the
 * extent equals the range.
 */
public class RecyclerViewScrollAware extends RecyclerView {

	public RecyclerViewScrollAware(Context context) {
		super(context);
	}

	public RecyclerViewScrollAware(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerViewScrollAware(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getVerticalScrollExtent() {
		return computeVerticalScrollExtent();
	}

	public int getVerticalScrollRange() {
		return computeVerticalScrollRange();
	}
}
