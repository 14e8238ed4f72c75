package net.dalmevia.android.clockworktomato.model;

import android.graphics.Color;

/**
 * The todo.txt priority of a task: A (highest) to Z, then NONE for a task without priority.
 * A priority is also the group of a task list sorted by priority, so it is checkable like a label.
 */
public enum Priority implements Checkable
{
	A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
	NONE;

	/*	color of the "(X)" label and of the group */
	public int color;
	boolean checked;

	/**
	 * The priority written as "(X) " at the start of a todo.txt line; null, or anything else than
	 * a letter, is no priority.
	 */
	public static Priority parse(String s)
	{
		if ( s==null || s.length()!=1 ) { return NONE; }
		char c = Character.toUpperCase(s.charAt(0));
		if ( c<'A' || c>'Z' ) { return NONE; }
		return values()[c-'A'];
	}

	/**
	 * Sets the colors: A red, fading through orange and green to blue at Z; NONE takes the color of
	 * the unused palette entry, like the other groups without label.
	 */
	public static void init()
	{
		for ( Priority p : values() )
		{
			if ( p.isNone() ) { p.color = Palette.UNUSED.color; }
			else { p.color = Color.HSVToColor(new float[] { 240f*p.ordinal()/25f, 0.85f, 0.85f }); }
		}
	}

	public String getLabel() { return isNone() ? "-" : name(); }

	/*	NONE is not offered in the priority choice */
	public boolean isHidden() { return isNone(); }

	public boolean isNone() { return this==NONE; }

	@Override
	public int getColor() { return color; }

	@Override
	public void setChecked(boolean yes) { checked=yes; }

	@Override
	public String getText() { return "("+getLabel()+")"; }

	@Override
	public boolean isChecked() { return checked; }
}
