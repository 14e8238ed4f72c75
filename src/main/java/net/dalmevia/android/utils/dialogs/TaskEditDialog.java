package net.dalmevia.android.utils.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.model.Mention;
import net.dalmevia.android.clockworktomato.model.Priority;
import net.dalmevia.android.clockworktomato.model.Tag;
import net.dalmevia.android.clockworktomato.model.TagRegistry;
import net.dalmevia.android.clockworktomato.model.TaskItem;
import net.dalmevia.android.clockworktomato.model.TaskList;
import net.dalmevia.android.clockworktomato.model.TaskParser;
import net.dalmevia.android.clockworktomato.model.TaskSort.SortMode;
import net.dalmevia.android.clockworktomato.ui.activities.TasklistNavDrawerActivity;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.utils.widgets.EditTextMultilineWoReturn;

/**
 * A text edit dialog used to edit a task, with a priority selector and a
 * keyword selector.
 */
public final class TaskEditDialog extends TextEntryDialog {

	/**
	 * Empty first entry of the keyword list.
	 */
	private final String placeholder="";

	/**
	 * Temporary TaskItem filled to parse the current content.
	 */
	TaskItem task;
	
	/**
	 * Priority spinner
	 */
	Spinner prioritySpinner;
	
	/**
	 * Keyword spinner
	 */
	Spinner keywordSpinner;
	
	/**
	 * Index of the current selection
	 */
	int selectedIndex=0;

	/**
	 * if true, the task was completed before it was edited
	 */
	boolean wasCompleted=false;
	
	/**
	 * Local reference to the application task list
	 */
	private TaskList taskList;

	/**
	 * A parser to easily split and update the fields of tasks
	 */
	private TaskParser parser;
	
	/**
	 * Builds a new dialog.
	 * 
	 * @param parent
	 *            the Activity that owns this dialog
	 * @param title
	 *            the title displayed in the dialog's upper strip.
	 * @param label
	 *            the text passed to the underlying text entry dialog.
	 */
	public TaskEditDialog(Activity parent, String title, String label) {
		// The parent must be a TasklistNavDrawerActivity, since the cast below throws
		// ClassCastException for any other Activity.
		super(parent, title, label);
		
		// get the parser
		this.taskList = ((TasklistNavDrawerActivity)parent).getTaskListFragment().taskList;
		this.parser = new TaskParser(taskList);
		
		// parse the current content
		task = new TaskItem(this.content);
		TaskParser.parseTask(task);
		
		disableCharFilter();
		// Records whether the task was completed as first parsed. loadValues and saveValues carry
		// it across state restores under DTE_WAS_COMPLETED.
		this.wasCompleted = task.done;
	}

	/**
	 * Creates the content view for the Dialog.
	 * Creates the priority spinner selector and the keyword selector.
	 * Each can change the primary editor.
	 * 
	 * @param root
	 *            the parent ViewGroup
	 * @return the View to insert in the dialog
	 */
	@Override
	protected View createContentView(FrameLayout root) {
		// setup the content
		LayoutInflater inflater = LayoutInflater.from(root.getContext());
		final View dialogView = inflater.inflate(R.layout.idlg_task_edit, root,
				false);
		setPadding(24, 4, 24, 4);
		
		// create the task
		this.task = new TaskItem(this.content);
		// The task is parsed again here so the spinners start from the current content rather than
		// from the parse done in the constructor.
		TaskParser.parseTask(task);
		
		// create the editors
		this.editText = (EditTextMultilineWoReturn) dialogView.findViewById(R.id.task_edt);
		setupEditText(this.editText);
		this.editText.setText(this.content);
		this.editText.setSelection(this.content.length());
		
		// configure the priorities spinner
		this.prioritySpinner = (Spinner) dialogView.findViewById(R.id.task_spinner_priority);
		Spinner spinner = this.prioritySpinner;
		List<String> spinnerArray =  new ArrayList<String>();;
		// Position 0 is a blank entry. Each visible priority follows, shown in brackets.
		spinnerArray.add(" ");
		for (Priority priority : Priority.values()) {
			if (!priority.isHidden())
				spinnerArray.add("("+priority.getLabel()+")");
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				R.layout.idlg_task_priority_item, R.id.text, spinnerArray);
		spinner.setAdapter(adapter);
		// the first spinner entry stands for the last priority value
		int selectedIndex = (task.priority.ordinal()+1) % 27;
		spinner.setSelection(selectedIndex);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View spinner,
					int index, long id) {
				// The old length and cursor are captured before re-rendering so the cursor can be
				// shifted by the change in length.
				int oldLength = editText.getText().length();
				int oldSelection = editText.getSelectionStart();
				
				// parse the current text before changing the priority
				task.fullText = editText.getText().toString();
				parser.parseTask(task);
								
				// set the new item in the task
				index = (index+26) % 27;
				Priority priority = Priority.values()[index];
				task.priority = priority;
				editText.setText(task.render());
				
				// place the cursor at the right place
				int newLength = editText.getText().length();
				// The cursor moves by the length difference. For example, a cursor at 10 with text
				// going from 20 to 24 characters lands at 14. The clamp keeps it at 0 or more when
				// the text shrinks past the cursor.
				int position = oldSelection+newLength-oldLength;
				position = Math.max(0,position);
				editText.setSelection(position,position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// configure the keyword spinner
		this.keywordSpinner = (Spinner) dialogView.findViewById(R.id.task_spinner_keywords);
		ArrayList<String> list = buildKeywordList();
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(activity,
				R.layout.idlg_task_keyword_item, R.id.text, list);
		keywordSpinner.setAdapter(adapter2);
		keywordSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View spinner,
					int index, long id) {
				
				// Position 0 is the empty placeholder and means no choice. This check also makes
				// the setSelection(0) reset below fire this listener without inserting anything.
				if (index!=0) {
					String text = (String)((TextView) spinner.findViewById(R.id.text)).getText();
					// A one-character entry gets no trailing space, so typing continues right
					// after it.
					if (text.length()>1) text = text + " ";

					// don't repeat a space just before the cursor
					int selection = editText.getSelectionStart();
					// A leading space is added only when the cursor is not at the start and the
					// character before it is not already a space. For example, "buy milk|" with
					// "x" inserts " x".
					if ((selection>0) && (!editText.getText().subSequence(selection-1,selection).toString().equals(" "))) {
						text = " "+text;						
					}

					// insert the value
					editText.getText().insert(selection, text);
					
					// and reset the spinner
					keywordSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		return dialogView;
	}
	
	/**
	 * Build the list of available keywords for the spinner.
	 * 
	 * @return the list of keywords
	 */
	private ArrayList<String> buildKeywordList() {
		ArrayList<String> list = new ArrayList<>();

		// add dates
		list.add(DateUtils.isoToday());

		// add projects
		list.add(SortMode.PROJECT_PRIORITY_ALPHA.symbol);
		for (Tag project: TagRegistry.getTagList()) {
			if (project!=TaskList.projectless)
				list.add(project.name);
		}
		
		// add contexts
		list.add(SortMode.CONTEXT_PRIORITY_ALPHA.symbol);
		for (Mention context : TagRegistry.getMentionList()) {
			if (context!=TaskList.contextless)
				list.add(context.name);
		}

		// sort the list (mixed items)
		Collections.sort(list, new Comparator<String>() {
			// Comparison ignores case and uses the default locale. Duplicate names are kept.
			@Override
			@SuppressLint("DefaultLocale")
			public int compare(String lhs, String rhs) {
				return lhs.toLowerCase().compareTo(rhs.toLowerCase());
			}
		});
		
		// add an empty first entry (kept out of sort)
		list.add(0,placeholder);
		
		// The placeholder is added after sorting, so it is always at position 0, where both
		// spinner listeners treat it as empty.
		return list;
	}

	
	/**
	 * Loads the dialog state from the Bundle
	 */
	@Override
	protected void loadValues() {
		super.loadValues();
		// Defaults to not completed when the bundle lacks the key.
		this.wasCompleted = getBoolean("DTE_WAS_COMPLETED", false);
	}

	/**
	 * Save the dialog bundle
	 */
	@Override
	protected void saveValues() {
		super.saveValues();
		putBoolean("DTE_WAS_COMPLETED", this.wasCompleted);
	}
}
