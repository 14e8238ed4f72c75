package net.dalmevia.android.clockworktomato.model;

import java.util.regex.Pattern;

/**
 * A project tag (+name).
 */
public final class Tag extends Item
{
	/**
	 * Group 1 is '+' plus the following non-space run, preceded by whitespace or the text start.
	 */
	public final static Pattern TAG_PATTERN = Pattern.compile("(?:\\s|^)(\\+\\S+)");

	public int position;
	public int count;
	public long lastUsed;

	public Tag(String string){this(string,Palette.random()); }

	public Tag(String string,Palette color){super(1,string,color,(byte) 0); }

	/**
	 * Copies name, palette, rowId and checked only; position, count and lastUsed start at
	 * zero.
	 */
	public Tag(Tag src){this(src.name,src.palette);rowId=src.rowId;checked=src.checked; }

	@Override
	public final Pattern getPattern() { return TAG_PATTERN; }
}
