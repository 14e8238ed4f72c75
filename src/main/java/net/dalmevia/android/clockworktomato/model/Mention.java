/*
 * Context label, kind 2, found in text as "@word" after whitespace or at the start of the text; it
 * gets a random palette unless one is given.
 */
package net.dalmevia.android.clockworktomato.model;

import java.util.regex.Pattern;

/**
 * A context mention (@name).
 */
public final class Mention extends Item
{
	public final static Pattern MENTION_PATTERN = Pattern.compile("(?:\\s|^)(@\\S+)");

	public Mention(String string){this(string,Palette.random()); }

	public Mention(String string,Palette color){super(2,string,color,(byte) 0); }

	@Override
	public final Pattern getPattern() { return MENTION_PATTERN; }
}
