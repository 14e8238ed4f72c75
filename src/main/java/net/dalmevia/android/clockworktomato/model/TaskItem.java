package net.dalmevia.android.clockworktomato.model;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;

import net.dalmevia.android.clockworktomato.timeutil.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * an individual task / todo item
 */
public final class TaskItem
{
	// helper for comparison function for sync
	public TaskItem match;
	/**
	 * -1 marks a task not yet matched during sync.
	 */
	public double matchScore;

	/*	The text without completion mark, priority and dates */
	public String text="";

	/*	formatted text, cached */
	public SpannableString displayText = new SpannableString("");
	public SpannableString plainDisplay = new SpannableString("");

	public boolean done=false;
	/**
	 * "9999-99-99" means no date; render compares against it.
	 */
	public String dueDate="9999-99-99";
	public Priority priority=Priority.NONE;
	public String scheduledDate="9999-99-99";
	List<Tag> tags = new ArrayList<>();
	List<Mention> mentions = new ArrayList<>();

	public String fullText;

	public TaskItem(String fullText){this.fullText=fullText; }

	public final String render()
	{
		StringBuilder sb = new StringBuilder("");

		if ( done )
		{
			sb.append("x ");
			if ( !scheduledDate.equals("9999-99-99") )
			{
				// Side effect: a done task with a scheduled date but no dueDate gets today's date
				// before output.
				if ( dueDate.equals("9999-99-99") ) { dueDate=DateUtils.isoToday(); }
				sb.append(dueDate).append(" ").append(scheduledDate).append(" ");
			}
			else if ( !dueDate.equals("9999-99-99") )
			{ sb.append(dueDate).append(" "); }
			sb.append(this.text);
		}
		else
		{
			// Priority is written only for tasks not done.
			if ( !priority.isNone() )
				sb.append("(").append(priority.getLabel()).append(") ");

			if ( !scheduledDate.equals("9999-99-99") )
			{ sb.append(scheduledDate).append(" "); }
			sb.append(this.text);
		}

		// Overwrites fullText with the rebuilt line.
		fullText = sb.toString();
		return fullText;
	}
	/**
	 * SIDE EFFECT : modifies the fullText of this task
	 */
	public final void replaceText(String search,String replace,Locale locale)
	{
		int[] block = new int[2];
		int from=0;

		while ( true )
		{	// case-insensitive search for the string followed by a space or the end of the text
			// Appending a space to both strings lets a match end exactly at the end of the text
			// while still requiring a space after it. No boundary is checked before the match.
			int found = (fullText.toLowerCase(locale)+" ").indexOf(search.toLowerCase(locale)+" ", from);
			block[0]=found;
			block[1]=search.length()+found;

			if ( found<0 ) { return; }

			StringBuilder sbl = new StringBuilder("");

			if ( block[0]>0 ) { sbl.append(fullText.substring(0, block[0])); }

			sbl.append(replace);
			// A match at the very end makes block[1] equal the length, so no tail is added.
			if ( block[1]<fullText.length() ) { sbl.append(fullText.substring(block[1])); }

			fullText=sbl.toString();

			// continue searching after the inserted text
			from = block[0] + replace.length();
		}
	}

	public final void applyStyle(boolean darkTheme,boolean highlightedRow)
	{
		// Ordinals below 26 get a "(X) " prefix. The spans at 0..3 and 1..2 assume a one-character
		// label.
		int bold=(priority.ordinal()<26) ? 1 : 0;
		String text = bold==1 ? ("("+priority.getLabel()+") "+this.text) : this.text;
		displayText = new SpannableString(text);
		int textColor;

		if ( done )
		{
			displayText.setSpan(new StrikethroughSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			textColor=darkTheme ? 0xff888888 : 0xffaaaaaa;
		}
		else
		{ textColor=darkTheme ? 0xffe0e0e0 : 0xff101010;  }

		displayText.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// style the priority label "(X)"
		if ( bold==1 )
		{
			// make the label small and raised
			displayText.setSpan( new RelativeSizeSpan(0.75f), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
			displayText.setSpan( new SuperscriptSpan(), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
			// make the letter bold 
			displayText.setSpan(
					new StyleSpan(Typeface.BOLD),
					1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 

			// make it wider 
			displayText.setSpan(new ScaleXSpan(1.2f),
			                      1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

			// color the label with the priority's color 
			displayText.setSpan(new ForegroundColorSpan(priority.color),
					              0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// highlight projects/contexts
		for(Tag x:tags) { x.highlight(displayText, text, highlightedRow); }
		for(Mention x:mentions) { x.highlight(displayText, text, highlightedRow); }
	}

	public final Tag getPrimaryTag()
	{ return (tags.size()<=0) ? TaskList.getInstance().projectless : tags.get(0); }
	/**
	 * Item does not override equals, so this is identity. It works because TagRegistry returns one
	 * instance per lower-case name.
	 */
	public final boolean hasTag(Tag p) { return tags.indexOf(p)>=0; }
	public final boolean hasMention(Mention c) { return mentions.indexOf(c)>=0; }
	
	public final void applyPlainStyle()
	{
		// Always uses dark text, with no priority label or strike-through, whatever the theme or
		// done state.
		plainDisplay = new SpannableString(text);
		int textColor=0xff101010;
		plainDisplay.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// highlight projects/contexts
		for(Tag x:tags) { x.highlight(plainDisplay, text, false); }
		for(Mention x:mentions) { x.highlight(plainDisplay, text, false); }
	}
}
