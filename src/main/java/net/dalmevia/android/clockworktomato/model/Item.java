/*
 * Colored, checkable label whose subclasses supply the regex that finds it in task text. highlight
 * runs that regex over the text and styles each hit whose captured group equals this label's name,
 * ignoring case. compareTo orders labels by name, ignoring case.
 */
package net.dalmevia.android.clockworktomato.model;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A checkable label (project tag or context mention) with a color.
 */
public abstract class Item implements Comparable,Checkable
{
	int order;
	public long rowId=-1;
	public String name;
	public Palette palette;
	public int kind;
	boolean checked;
	boolean enabled;

	/**
	 * A new label starts with rowId -1, unchecked and enabled.
	 */
	private Item(int kind,String name,Palette palette){rowId=-1;this.name=name;this.palette=palette;this.kind=kind;checked=false;enabled=true; }

	/*	the byte parameter is unused */
	public Item(int kind,String name,Palette palette,byte unused){this(kind,name,palette); }
	
	/**
	 * Group 1 must capture the label including its one-character sign, because highlight
	 * italicises from one past the group start.
	 */
	public abstract Pattern getPattern();

	@Override
	public final int getColor() { return palette.color; }
	
	/**
	 * Removes every case-sensitive occurrence of the name, then runs one pass each of tab-space to
	 * tab and double space to single space, so a run of three spaces still leaves two.
	 */
	public final String stripName(String fullText)
	{ return fullText.replace(name, "").replace("\t ", "\t").replace("  ", " "); }
	
	public final void highlight(SpannableString display, String fullText,boolean isHighlighedRow)
	{
		// Case folding uses the system configuration's locale, not an app-level one.
		Locale locale = Resources.getSystem().getConfiguration().locale;
		Matcher m = this.getPattern().matcher(fullText);
		String test = name.toLowerCase(locale);
			
		while ( m.find() )
		{
			String tag = m.group(1);
				
			// A group that did not take part in the match is null and is skipped.
			if ( tag!=null && tag.toLowerCase(locale).equals(test) )
			{
				int start=m.start(1);
				int end	=m.end(1);
				int color;
				
				if ( isHighlighedRow ) { color=palette.selectedTextColor; }
				else { color = palette.textColor; }
				display.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Italic starts one character in, so for "+home" only "home" is slanted while the
				// color covers the sign as well.
				display.setSpan(new StyleSpan(Typeface.ITALIC), start + 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	@Override
	public final void setChecked(boolean yes) { checked=yes; }

	@Override
	public final String getText() { return name; }

	@Override
	public final boolean isChecked() { return checked; }

	@Override
	public int compareTo(Object o) { return name.compareToIgnoreCase(((Item)o).name); }
}
