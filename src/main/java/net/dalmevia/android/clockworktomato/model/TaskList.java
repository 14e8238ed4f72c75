/*
 * Keeps the process-wide list of parsed tasks and turns it into the grouped rows that a
 * TaskListAdapter shows. rebuildRows filters tasks by enabled tags or mentions and by completion.
 * It then groups them under a header row per project, priority or context, following sortMode, and
 * numbers every row in start. rebuildVisibleRows keeps each header plus the tasks under checked
 * headers and numbers those in end. scrollToTask, refresh and toggleRow hold lock while they edit
 * these lists and notify the adapter. dataChangedCallback signals that tasks changed, and
 * refreshCallback that rows were rebuilt.
 */
package net.dalmevia.android.clockworktomato.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.anim.MarginSlideAnimation;
import net.dalmevia.android.clockworktomato.logs.TaskListAdapter;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.sync.TaskListIo;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;

public final class TaskList {

	/**
	 * Runs once, from the static instance initializer, so AppData must already hold an application
	 * context when TaskList is first touched. It creates the fallback groups projectless and
	 * contextless from localized names. Both get the UNUSED palette, whose color is read from the
	 * simple-logs color preference at that moment.
	 */
	private TaskList() {
		Context context = AppData.getAppContext();
		Palette.UNUSED.color = ProfilePrefs.IntPref.mColorSimpleLogs.value;
		
		projectless = TagRegistry.getTag(context.getString(R.string.tasklist_projectless));
		projectless.palette = Palette.UNUSED;
		
		contextless = TagRegistry.getMention(context.getString(R.string.tasklist_contextless));
		contextless.palette = Palette.UNUSED;
		
		Priority none = Priority.NONE;
		context.getString(R.string.tasklist_priorityless);
		Priority.init();
		contextless.palette = Palette.UNUSED;
	}
	
	/**
	 * Fallback groups that TaskParser.parseAndLink gives a task with no tag or no mention;
	 * rebuildRows always marks both as in use.
	 */
	public static Tag projectless;
	public static Mention contextless;
	
	public Runnable refreshCallback = null;
	public Runnable dataChangedCallback = null;
	
	/**
	 * Created eagerly during class initialization, so the first use of the class runs the
	 * constructor's resource and preference lookups.
	 */
	private static TaskList instance = new TaskList();
	public static TaskList getInstance() {
		return TaskList.instance;
	}
	
	public List<TaskItem> tasks = new ArrayList<TaskItem>();
	
	/**
	 * Held weakly so the list does not keep the adapter alive. The notify methods, scrollToTask
	 * and toggleRow dereference it without a null check, so they may only run while the adapter
	 * exists.
	 */
	public WeakReference<TaskListAdapter> listView; 
	
	public final void notifyItemRemoved(int position) {
		this.listView.get().notifyItemRemoved(position);
	}
	
	public final void notifyItemChanged(int position) {
		this.listView.get().notifyItemChanged(position);
	}
	
	/**
	 * Every header and task row from the last rebuildRows, in display order. visibleRows is the
	 * subset actually shown: headers always, tasks only under checked headers.
	 */
	public ArrayList<ListRow> rows = new ArrayList<ListRow>();
	public ArrayList<ListRow> visibleRows = new ArrayList<ListRow>();
	
	public Locale locale = Resources.getSystem().getConfiguration().locale;
	
	/**
	 * Chooses the grouping that rebuildRows uses for headers and that deleteRow uses to find the
	 * tasks of a deleted header.
	 */
	public TaskSort.SortMode sortMode = TaskSort.SortMode.PROJECT_PRIORITY_ALPHA;
	public boolean showCompleted = true;
	
	/**
	 * Recomputes rows from tasks and the registry. Each header is followed by its sorted tasks,
	 * and only non-empty groups get a header. A task with several enabled tags or mentions appears
	 * under each of them. Rows get consecutive start indexes. expanded is true only on a task row
	 * followed by a header or ending the list, which is the last task of each group.
	 */
	final private void rebuildRows() {
		boolean enabledRow = false;
		
		TaskSort sort = new TaskSort();
		List<Tag> visibleTags = TagRegistry.getTagList();
		List<Mention> visibleMentions = TagRegistry.getMentionList();
		
		// Usage marks: order 0 means no task refers to the tag or mention, and the fallback groups
		// are forced to 1 before the tasks mark theirs.
		for (Tag tag: visibleTags) { tag.order = 0; }
		for (Mention mention: TagRegistry.getMentionList()) { mention.order = 0; }
		projectless.order = 1;
		contextless.order = 1;
		for (TaskItem task : this.tasks) {
			for (Tag tag: task.tags) { tag.order = 1; }
			for (Mention mention: task.mentions) { mention.order = 1; }
		}
		// Walks the registry lists from the end; each tag still marked 0 triggers
		// TagRegistry.warmUp and each unused mention triggers tearDown.
		for (int i = visibleTags.size()-1; i >= 0; i--) {
			if (visibleTags.get(i).order == 0) {
				TagRegistry.warmUp();
			}
		}
		for (int i = visibleMentions.size()-1; i >= 0; i--) {
			if (visibleMentions.get(i).order == 0) {
				TagRegistry.tearDown();
			}
		}
		// Registry order becomes header order in the tag and context modes, so sorting here
		// decides the group sequence.
		Collections.sort(TagRegistry.getTagList());
		Collections.sort(TagRegistry.getMentionList());
		
		ArrayList<TaskItem> filteredTasks = new ArrayList<TaskItem>();
		// A task is kept when at least one of its tags or mentions is enabled, but never when it
		// is done while showCompleted is false. Kept tasks get applyStyle(false, false).
		for (TaskItem task : this.tasks) {
			enabledRow = false;
			for (Tag tag: task.tags) { enabledRow |= tag.enabled; }
			for (Mention mention: task.mentions) { enabledRow |= mention.enabled; }
			if (!this.showCompleted && task.done) { enabledRow = false; }
			
			if (enabledRow) {
				filteredTasks.add(task);
				task.applyStyle(false, false);
			}
		}
		
		this.rows.clear();
		switch (this.sortMode) {
		
			case PROJECT_PRIORITY_ALPHA:
				// Only enabled tags get a header, and only when some filtered task carries the
				// tag; their task rows take the tag's palette color.
				for (Tag tag : TagRegistry.getTagList()) {
					if (tag.enabled) {
						ArrayList<TaskItem> list = new ArrayList<TaskItem>();
						for (TaskItem task : filteredTasks) {
							if (task.hasTag(tag)) {
								list.add(task);
							}
						}
						if (list.size() > 0) {
							ListRow.WrapperRow r = new ListRow.WrapperRow(tag);
							this.rows.add(r);
							Collections.sort(list, sort.comparator);
							for (TaskItem task : list) {
								this.rows.add(new ListRow.TaskRow(task, tag.palette.color));
							}
						}
					}
				}
				break;
	
			case PRIORITY_ALPHA:
				// Groups follow Priority declaration order, and each task appears at most once,
				// under its own priority and in that priority's color.
				int length = Priority.values().length;
				for (int i = 0; i < length; i++) {
					Priority priority = Priority.values()[i];
					ArrayList<TaskItem> list = new ArrayList<TaskItem>();
					for (TaskItem task : filteredTasks) {
						if (task.priority == priority) {
							list.add(task);
						}
					}
					if (list.size() > 0) {
						ListRow.WrapperRow r = new ListRow.WrapperRow(priority);
						this.rows.add(r);
						Collections.sort(list, sort.comparator);
						for (TaskItem task : list) {
							this.rows.add(new ListRow.TaskRow(task, priority.color));
						}
					}
				}
				break;

			case CONTEXT_PRIORITY_ALPHA:
				for (Mention mention : TagRegistry.getMentionList()) {
					if (mention.enabled) {
						ArrayList<TaskItem> list = new ArrayList<TaskItem>();
						for (TaskItem task : filteredTasks) {
							if (task.hasMention(mention)) {
								list.add(task);
							}
						}
						if (list.size() > 0) {
							ListRow.WrapperRow r = new ListRow.WrapperRow(mention);
							this.rows.add(r);
							Collections.sort(list, sort.comparator);
							for (TaskItem task : list) {
								this.rows.add(new ListRow.TaskRow(task, mention.palette.color));
							}
						}
					}
				}
				break;
		}
		
		int index = 0;
		// start is the row's index in rows; toggleRow and scrollToTask use it to find a row again
		// after visibleRows has shifted.
		for (ListRow row : this.rows) { row.start = index++; }
		
		boolean lastShown = true;
		for (int i = this.rows.size()-1; i >= 0; i--) {
			ListRow r = this.rows.get(i);
			if (r.isTask()) { ((ListRow.TaskRow)r).expanded = lastShown; }
			lastShown = r.isWrapper();
		}
	}
		
	/**
	 * Fills visibleRows from rows and stores each kept row's visible position in end. lastShown
	 * starts true, but rebuildRows always emits a header before any task, so the first group
	 * decides it.
	 */
	final private void rebuildVisibleRows() {
		this.visibleRows.clear();
		boolean lastShown = true;
		int index = 0;
		for (ListRow row : this.rows) {
			if (row.isWrapper()) {
				lastShown = ((ListRow.WrapperRow)row).isChecked();
			}
			if (row.isWrapper() || lastShown) {
				this.visibleRows.add(row);
				row.end = index++;
			}
		}
	}
	
	/**
	 * Rebuilds rows, then walks them backwards so each header is checked when the target task is
	 * in its group; headers already checked stay checked. Because the walk runs backwards,
	 * taskIndex ends as the smallest start among the task's rows. After rebuilding visibleRows, it
	 * turns that index into a visible position and starts the adapter's scroll task. A task that
	 * was filtered out is not scrolled to.
	 */
	public final void scrollToTask(TaskItem task) {
		synchronized (this.lock) {
			boolean lastShown = false;
			int taskIndex = -1;
			this.rebuildRows();
			int length = this.rows.size();
			for (int i=length-1; i >=0; i--) {
				ListRow row = this.rows.get(i);
				if (row.isTask()) {
					boolean selected = ((ListRow.TaskRow)row).task == task;
					if (selected) { taskIndex = row.start; }
					lastShown |= selected;
				}
				else {
					ListRow.WrapperRow w = (ListRow.WrapperRow)row;
					w.setChecked(w.isChecked() || lastShown);
					lastShown = false;
				}
			}
			this.rebuildVisibleRows();
			this.listView.get().notifyDataSetChanged();
			if (taskIndex >= 0) {
				int position = 0;
				for (ListRow row : this.visibleRows) {
					if (row.start == taskIndex) {
						TaskListAdapter adapter = this.listView.get();
						adapter.new ScrollToTaskTask(position).execute();
						return;
					}
					position++;
				}
			}
		}
	}
	
	public final boolean addTask(String todoText, boolean checkLocal) {
		new TaskListIo();
		TaskItem task = TaskListIo.parseTask(todoText);
		if (task != null) {
			if (task.done && !checkLocal) {
				if (ProfilePrefs.BoolPref.mTodoAddCompletionDate.value) {
					task.dueDate = DateUtils.isoToday();
				}
			}
			this.tasks.add(task);
			this.scrollToTask(task);
			this.notifyDataChanged();
			return true;
		}
		else {
			return false;
		}
	}
	
	public final void notifyDataChanged() {
		if (this.dataChangedCallback != null) {
			this.dataChangedCallback.run();
		}
	}

	/**
	 * The index is a position in visibleRows, not in rows.
	 */
	public final ListRow getRow(int index) {
		return this.visibleRows.get(index);
	}
	
	/**
	 * Full rebuild under lock; refreshCallback also runs while the lock is held.
	 */
	public final void refresh() {
		synchronized(this.lock) {
			this.rebuildRows();
			this.rebuildVisibleRows();
			if (this.refreshCallback != null) {
				this.refreshCallback.run();
			}
		}
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one, such as the main thread; refresh runs 500 ms later.
	 */
	public final void refreshDelayed() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				refresh();
			}
		}, 500);
	}

	/**
	 * Removes the header at a visible position, plus the task rows shown under it if it is
	 * checked. It then strips the group name from every task in that tag or mention group and
	 * reparses it, and removes tasks that no longer parse. The full rebuild is deferred through
	 * refreshDelayed. The row at position must be a header, or the cast throws.
	 */
	public final void deleteRow(int position) {
		ListRow.WrapperRow w = (ListRow.WrapperRow)this.visibleRows.get(position);
		
		String cmp = w.getText();
		
		int length;
		int delta = 0;
		if (w.isChecked()) {
			length = this.visibleRows.size();
			for (int rowIndex = position+1; rowIndex < length; rowIndex++) {
				if (this.visibleRows.get(rowIndex).isWrapper()) {
					break;
				}
				delta++;
			}
		}
		// Removing from the highest index down keeps lower positions valid. With position 3 and
		// two tasks under the header, rows 5, 4 and 3 are removed in that order.
		for (int rowIndex = position + delta; rowIndex >= position; rowIndex--) {
			this.visibleRows.remove(rowIndex);
			this.notifyItemRemoved(rowIndex);
		}

		new TaskParser(this);
		ArrayList<TaskItem> kill = new ArrayList<TaskItem>();
		
		switch (this.sortMode) {

			case PROJECT_PRIORITY_ALPHA:
				Tag tag = TagRegistry.getTag(cmp);
	
				for (TaskItem item: this.tasks) {
					if (item.hasTag(tag)) {
						item.fullText = tag.stripName(item.fullText);
						if (!TaskParser.parseAndLink(item)) {
							kill.add(item);
						}
					}
				}
				// Removal waits until after the loop, because removing from tasks while iterating
				// over it would throw ConcurrentModificationException.
				for (TaskItem item: kill) {
					this.tasks.remove(item);
				}
				TagRegistry.warmUp();
				break;
	
			case CONTEXT_PRIORITY_ALPHA:
				Mention mention = TagRegistry.getMention(cmp);
	
				for (TaskItem item: this.tasks) {
					if (item.hasMention(mention)) {
						item.fullText = mention.stripName(item.fullText);
						if (!TaskParser.parseAndLink(item)) {
							kill.add(item);
						}
					}
				}
				for (TaskItem item: kill) {
					this.tasks.remove(item);
				}
				TagRegistry.tearDown();
				break;
		}

		this.refreshDelayed();
		this.notifyDataChanged();
	}

	/**
	 * Handles a tap at a visible position, and does nothing when the tapped row's start equals the
	 * adapter's selectedPosition. Tapping a header collapses it by removing the task rows after
	 * it, or expands it by copying its tasks from rows. It then flips the check state and
	 * renumbers end for every visible row. Tapping a task moves the highlight to it, or only
	 * clears the highlight when that task already had it.
	 */
	public final void toggleRow(int position) {
		synchronized (this.lock) {
		
			TaskListAdapter adapter = this.listView.get();
			
			int selectedRowIndex = adapter.selectedPosition;
			ListRow clicked = this.visibleRows.get(position);
			if (clicked.start == selectedRowIndex) { return; }
			
			if (clicked.isWrapper()) {
				ListRow.WrapperRow w = (ListRow.WrapperRow)this.visibleRows.get(position);
				int rowIndex = w.start;
				boolean checked = w.isChecked();
				if (checked) {
					rowIndex = position+1;
					while (rowIndex < this.visibleRows.size()) {
						if (!this.visibleRows.get(rowIndex).isTask()) {
							break;
						}
						this.visibleRows.remove(rowIndex);
						this.notifyItemRemoved(rowIndex);
					}
				}
				else {
					int length = this.rows.size();
					int i = rowIndex + 1;
					while (i < length) {
						if (!this.rows.get(i).isTask()) {
							break;
						}
						// The group's tasks are contiguous in both lists, so their offset from the
						// header in rows equals their offset from position. A header with start 10
						// at position 4 puts rows 11 and 12 at positions 5 and 6.
						int v = position + (i-rowIndex);
						this.visibleRows.add(v, this.rows.get(i));
						adapter.notifyItemInserted(v);
						i++;
					}
				}
				w.setChecked(!checked);
				
				int length = this.visibleRows.size();
				for (int i=0; i<length; i++) { this.visibleRows.get(i).end = i; }
				
				this.notifyItemChanged(position);
			}
			else {
				// The highlight is stored as a row start index rather than a visible position, so
				// it survives rows being inserted or removed above it.
				int highlightIndex = adapter.items.get(position).start;
				int currentlyHighlighted = adapter.highlightPosition;
				adapter.clearHighlight();
				if (highlightIndex != currentlyHighlighted) {
					adapter.resetSelection();
					try {
						TaskListAdapter.TaskChildHolder holder = (TaskListAdapter.TaskChildHolder)TaskListAdapter.findViewHolderForPosition(adapter.recyclerView, position);
						if (holder != null) {
							View barView = holder.pickView;
							barView.startAnimation(new MarginSlideAnimation(barView, 200, 3, false));
							holder.contentView.invalidate();
						}
						adapter.highlightPosition = highlightIndex;
					}
					catch (Exception e) {
					}
				}
			}
		}
	}
	
	/**
	 * Guards the rebuilding and editing of rows and visibleRows; other classes in this package can
	 * also synchronize on it.
	 */
	final Object lock = new Object();
}
