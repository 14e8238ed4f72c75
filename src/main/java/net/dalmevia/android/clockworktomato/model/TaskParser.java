package net.dalmevia.android.clockworktomato.model;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TaskParser {
	private final TaskList owner;
	
	public TaskParser() {
		this(TaskList.getInstance());
	}
	public TaskParser(TaskList owner) {
		this.owner = owner;
	}

	/**
	 * Group 1 is a one-character priority in parentheses followed by a space, group 2 an optional
	 * date with its trailing space, and group 3 the rest. Every part before group 3 is optional,
	 * so find always succeeds at the start of the string.
	 */
	private static final Pattern taskPattern = Pattern.compile("^(?:\\((.)\\) )?(\\d{4}-\\d{2}-\\d{2} )?\\s*(.*)");
	/**
	 * A line matching any of these is not a task: a lone x, a single character, or only a date
	 * (which also covers a blank line), each allowing trailing whitespace.
	 */
	private static Pattern[] filterPatterns = new Pattern[] { 
		Pattern.compile("^x\\s*$"),
		Pattern.compile("^(.)\\s*$"),
		Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})?\\s*$")};
	/**
	 * Completed lines start with "x "; group 2, the first date, becomes dueDate, group 3, a second
	 * date, becomes scheduledDate, and group 4 is the text.
	 */
	private static Pattern completedPattern = Pattern.compile("^(x )(\\d{4}-\\d{2}-\\d{2} )?(\\d{4}-\\d{2}-\\d{2} )?\\s*(.*)");

	/**
	 * Adds the TagRegistry mention for each non-empty group 1 match, in order of appearance; a
	 * mention written twice is added twice.
	 */
	private static final ArrayList<Mention> parseContexts(String todoText) {
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		
		Matcher contextMatcher = Mention.MENTION_PATTERN.matcher(todoText);
		while (contextMatcher.find()) {
			String mention = contextMatcher.group(1);
			if (mention != null && mention.length() > 0) {
				mentions.add(TagRegistry.getMention(mention));
			}
		}
		
		return mentions;
	}
	
	public static final boolean parseTask(TaskItem task) {
		if (task.fullText.length() == 0) {
			return false;
		}
		for (Pattern filter: filterPatterns) {
			if (filter.matcher(task.fullText).find()) {
				return false;
			}
		}

		Matcher taskMatcher;
		boolean hasText = false;
		boolean matched = true;
		
		Matcher completedMatcher = completedPattern.matcher(task.fullText);
		// Only a leading "x " decides done, and a done task always gets Priority.NONE.
		task.done = completedMatcher.find();

		if (task.done) {
			task.priority = Priority.NONE;
			task.dueDate = completedMatcher.group(2);
			task.scheduledDate = completedMatcher.group(3);
			task.text = completedMatcher.group(4);
		}
		else {
			task.dueDate = null;
			taskMatcher = taskPattern.matcher(task.fullText);
			if (taskMatcher.find()) {
				task.priority = Priority.parse(taskMatcher.group(1));
				task.scheduledDate = taskMatcher.group(2);
				task.text = taskMatcher.group(3);
			}
			else {
				matched = false;
			}
		}
		
		if (task.dueDate == null) { task.dueDate = "9999-99-99"; }
		task.dueDate = task.dueDate.trim();
		if (task.scheduledDate == null) { task.scheduledDate = "9999-99-99"; }
		task.scheduledDate = task.scheduledDate.trim();
		
		if (task.text == null) { task.text = ""; }
		task.text = task.text.trim();
		hasText = task.text.length() != 0;

		// A line with nothing left after its prefix fails; "(A) " alone yields empty text and
		// returns false.
		return hasText && matched;
	}
	
	public static final boolean parseAndLink(TaskItem task) {
		boolean successful = TaskParser.parseTask(task);
		if (successful) {
			
			String todoText = task.text;
			
			ArrayList<Tag> tags = new ArrayList<Tag>();
			// Tags and mentions are read from task.text, so the priority and date prefix is never
			// scanned.
			Matcher tagMatcher = Tag.TAG_PATTERN.matcher(todoText);
			while (tagMatcher.find()) {
				String tag = tagMatcher.group(1);
				if (tag != null && tag.length() > 0) {
					tags.add(TagRegistry.getTag(tag));
				}
			}
			task.tags = tags;
			task.mentions = TaskParser.parseContexts(task.text);
			
			// projectless
			if (task.tags.size() > 1 && task.tags.indexOf(TaskList.projectless) >= 0) {
				task.tags.remove(TaskList.projectless);
			}
			if (task.tags.isEmpty()) {
				task.tags.add(TaskList.projectless);
			}
			// contextless
			if (task.mentions.size() > 1 && task.mentions.indexOf(TaskList.contextless) >= 0) {
				task.mentions.remove(TaskList.contextless);
			}
			if (task.mentions.isEmpty()) {
				task.mentions.add(TaskList.contextless);
			}
		}
		return successful;
	}
}
