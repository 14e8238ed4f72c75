package net.dalmevia.android.utils.dialogs;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.logs.CheckedTextAdapter;
import net.dalmevia.android.clockworktomato.logs.ItemAdapter.OnItemClickListener;
import net.dalmevia.android.clockworktomato.sync.TaskListIo;
import net.dalmevia.android.clockworktomato.model.TaskDiff;
import net.dalmevia.android.clockworktomato.model.TaskItem;

/**
 * Shows the lines that differ between two task lists so the user can tick which to keep.
 * saveValues writes the unchanged lines plus every checked line as text under DTLC_BUNDLE_ITEMS.
 */
public final class TasklistMergeDialog extends ButtonDialog implements OnItemClickListener {
	
	/**
	 * Local task diff container
	 */
	TaskDiff diff;
	
	/**
	 * List of items in the dialog
	 */
	private List<CheckedItem> items = new ArrayList<CheckedItem>();
	
	/**
	 * Builds a merge dialog
	 * 
	 * @param parent
	 *            the Activity that owns this dialog
	 * @param title
	 *            the title displayed in the dialog's upper strip.
	 * @param diff
	 *            the differences between the two task lists
	 */
	public TasklistMergeDialog(Activity parent, String title, TaskDiff diff) {
		this(parent);
		
		// fill the fields
		setTitle(title);
		
		// get the selection
		this.diff = diff;
		// The diff is also stored in the bundle so loadValues can rebuild it.
		this.putBundle("DTLC_BUNDLE_MERGER",diff.toBundle());
	}

	/**
	 * initializes the Recyclerview for the tasks
	 * 
	 * @param root
	 *            the parent ViewGroup
	 * @return the View to insert in the dialog
	 */
	@Override
	protected View createContentView(FrameLayout root) {
		
		// regenerate the unified item list
		items.clear();
		List<TaskItem> tasks1;
		List<TaskItem> tasks2;

		// first the changed tasks
		tasks1 = diff.changedLeft;
		tasks2 = diff.changedRight;
		// changedLeft and changedRight are paired by index, so changedRight needs at least as many
		// entries as changedLeft. Each pair shows the left version checked, then the right version
		// unchecked, each in its own colour.
		for (int i=0; i<tasks1.size(); i++) {
			TaskItem task = tasks1.get(i);
			items.add(new CheckedItem(task.fullText,true,0x11FF8A00));
			task = tasks2.get(i);
			items.add(new CheckedItem(task.fullText,false,0x11AAFFAA));
		}
		
		// then the tasks found on one side only
		tasks1 = diff.onlyLeft;
		tasks2 = diff.onlyRight;
		// One-sided tasks follow the same rule: left ones start checked and right ones unchecked.
		for (TaskItem task : tasks1) 
			items.add(new CheckedItem(task.fullText,true,0x11FF8A00));
		for (TaskItem task : tasks2)
			items.add(new CheckedItem(task.fullText,false,0x11AAFFAA));

		// create the recyclerview
		View content = this.activity.getLayoutInflater().inflate(
				R.layout.idlg_tasklist_checker, root, false);
		
		RecyclerView recyclerView = (RecyclerView) content.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(false);
		LinearLayoutManager llm = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(llm);
		final CheckedTextAdapter adapter = new CheckedTextAdapter (activity,items,this);
		recyclerView.setAdapter(adapter);

		// the left button inverts the selection
        View leftButton = superLayout.findViewById(R.id.idlg_btn_left);
        // The left button is repurposed to flip every entry's checked state. It then redraws the
        // whole list.
        leftButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		List<CheckedItem> items = adapter.items;
        		for (int i=0; i<items.size(); i++) {
        			items.get(i).checked=!items.get(i).checked;
        		}
        		adapter.notifyDataSetChanged();
        	}
        });
		
		return content;
	}

	/**
	 * Builds a merge dialog with its basic settings
	 * 
	 * @param parent
	 *            the Activity that owns this dialog
	 */
	private TasklistMergeDialog(Activity parent) {
		super(parent);

		setTitleColor(TitleColor.RED);
		enableDimScreen();
		setCentered(true);
		setFinishOnOutsideTouch(false);
		disableFinishOnInsideTouch();
		setButtonType(ButtonDialog.ButtonType.CANCEL_OK);
		setLeftButtonResId(R.string.list_invert_selection);
	}

	/**
	 * Creates and saves the encoded list of items used to recreate them.
	 */
	@Override
	protected void saveValues() {
		super.saveValues();

		// Output is the unchanged lines first, then only the checked items, in list order. Every
		// line ends with "\n". With nothing unchanged and nothing checked, the string is empty.
		putBundle("DTLC_BUNDLE_MERGER", this.diff.toBundle());
		
		// save the current items as string
		StringBuilder builder = new StringBuilder("");
		
		// unchanged value
		int n = diff.unchanged.size();
		for (int i=0; i<n; i++) {
			builder.append(diff.unchanged.get(i).fullText);
			builder.append("\n");
		}
		
		// render the checked items
		n = items.size();
		for (int i = 0; i < n; i++) {
			CheckedItem item = items.get(i);
			if (!item.checked) continue;
			builder.append(item.text);
			builder.append("\n");
		}
		
		putString("DTLC_BUNDLE_ITEMS", builder.toString());
	}

	@Override
	public void onItemClick(View view, int position) {
		// toggle the current state
		boolean newStatus = !items.get(position).checked;
		// Only a CheckedTextView gets its mark and strike-through updated in place. A kept line is
		// drawn plain and a dropped line is struck through. The model flag below is toggled either
		// way.
		if (view instanceof CheckedTextView) {
			CheckedTextView textView = ((CheckedTextView)view);
			textView.setChecked(newStatus);
			if (newStatus)
				textView.setPaintFlags(textView.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
			else
				textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		this.items.get(position).checked = newStatus;
	}
	
	/**
	 * Loads the dialog state from the Bundle
	 */
	@Override
	protected void loadValues() {
		super.loadValues();
		// Starts from an empty diff's bundle, so a missing DTLC_BUNDLE_MERGER key yields empty
		// lists instead of a null bundle.
		TaskDiff origin = new TaskDiff();
		Bundle bundle = origin.toBundle();
		if (this.bundle.keySet().contains("DTLC_BUNDLE_MERGER"))
			bundle = this.bundle.getBundle("DTLC_BUNDLE_MERGER");
		
		// and locally restore the merge data
		TaskListIo parser = new TaskListIo();
		TaskDiff ret = new TaskDiff();
		TaskItem item;
		String[] list = bundle.getStringArray("BUNDLE_UNCHANGED");
		if (list!=null)
			for (String row : list) {
				// Rows that fail to parse are dropped. Absent arrays leave their list empty.
				item = parser.parseTask(row);
				if (item!=null) ret.unchanged.add(item);
			}
		list = bundle.getStringArray("BUNDLE_ONLYLEFT");
		if (list!=null)
			for (String row : list) {
				item = parser.parseTask(row);
				if (item!=null) ret.onlyLeft.add(item);
			}
		list = bundle.getStringArray("BUNDLE_ONLYRIGHT");
		if (list!=null)
			for (String row : list) {
				item = parser.parseTask(row);
				if (item!=null) ret.onlyRight.add(item);
			}
		list = bundle.getStringArray("BUNDLE_CHANGEDLEFT");
		if (list!=null)
			for (String row : list) {
				item = parser.parseTask(row);
				if (item!=null) ret.changedLeft.add(item);
			}
		list = bundle.getStringArray("BUNDLE_CHANGEDRIGHT");
		if (list!=null)
			for (String row : list) {
				item = parser.parseTask(row);
				if (item!=null) ret.changedRight.add(item);
			}
		
		// This replaces the diff entirely. createContentView rebuilds the item list from it.
		this.diff = ret;
		
	}
	
}
