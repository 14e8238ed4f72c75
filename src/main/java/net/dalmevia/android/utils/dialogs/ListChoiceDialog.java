/*
 * Shows a single choice list of labels, each paired with a value. The constructor finds the row
 * whose value equals the current value, checks it in createContentView and scrolls it to the top.
 * It does this by posting a SmoothScrollRunnable and letting a ScrollIdleListener set the exact
 * position once scrolling stops. Tapping a row fires the right button's listener, and saveValues
 * then stores the checked row's value, or a sentinel if no row is checked.
 */
package net.dalmevia.android.utils.dialogs;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Truely very simple single choice list dialog on top of the base dialog
 */
public final class ListChoiceDialog extends ButtonDialog {
	
    /**
     * entries and entryValues are parallel: index i of one names the same choice as index i of the
     * other.
     */
    private String[] entries;
    private String[] entryValues;
    private String currentValue;
    private int currentIndex;
	
	// Content widgets
	ListView listView;
	
	private ListChoiceDialog(final Activity activity)
	{
		super(activity);
		
		// Defaults for this subclass.
		setTitleColor(TitleColor.RED);
        enableDimScreen();
        setCentered(true);
        setFinishOnOutsideTouch(false);
        disableFinishOnInsideTouch();
        setButtonType(ButtonType.CANCEL);
	}
	
	public ListChoiceDialog(final Activity activity, final String aTitle, final String[] someEntries, final String[] someEntryValues,
	    final String currentVal)
	{
		this(activity);
		
		// Set title
		setTitle(aTitle);
		
		// ListView properties
		entries = someEntries;
        putStringArray("DLS_entries_array", entries);
		entryValues = someEntryValues;
        putStringArray("DLS_entryvalues_array", entryValues);
		currentValue = currentVal;
		putString("DLS_currentvalue", currentValue);

        // The last matching value wins and -1 means no match; e.g. values {"a", "b", "a"} with
        // current "a" give 2.
        int checkItem = -1;
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].equals(currentValue))
                checkItem = i;
        }
        currentIndex = checkItem;
        putInt("DLS_currentindex", currentIndex);
	}

	@Override protected final View createContentView(final FrameLayout parent) 
	{
		ArrayAdapter<String> aa = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, entries);
		
		listView = new ListView(activity);
		listView.setAdapter(aa);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		if (currentIndex >= 0) {
			listView.setItemChecked(currentIndex, true);
			// Scroll to put current element at top.
	        final ListView lv = listView;
			final int position = currentIndex;
	        int offset = position - lv.getFirstVisiblePosition();
	        View childView = null;
	        if (offset >= 0 && offset < lv.getChildCount()) childView = lv.getChildAt(offset);
	        // Since && binds tighter than ||, scrolling is scheduled when the row has no child
	        // view yet, as in a list not yet laid out, or when its top is off 0 and it is above
	        // the top or the list can still scroll down.
	        if (childView == null || childView.getTop() != 0 && (childView.getTop() <= 0 || ViewCompat.canScrollVertically(lv, 1))) {	        	
	            // The smooth scroll is posted to run after the current message; the idle listener
	            // then fixes the final position exactly.
	            ScrollIdleListener sil = new ScrollIdleListener(position);
	            lv.setOnScrollListener(sil);
	    		Handler handler = new Handler();
	    		handler.post(new SmoothScrollRunnable(lv, position));
	        }
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public final void onItemClick(final AdapterView<?> adapterView, final View itemView, final int position, final long id) {
	        	// ListView updates the checked row before calling this listener, so the right
	        	// button's action sees the tapped row as checked.
	        	rightClickListener.onClick(itemView);
			}
        });
		
		return listView;
	}
	
	@Override protected final void saveValues()
	{
		super.saveValues();

        // Save lists
        putStringArray("DLS_entries_array", entries);
        putStringArray("DLS_entryvalues_array", entryValues);
        
        // Save current value
        int checked = listView.getCheckedItemPosition();
        // With no checked row the sentinel "___notaresult___" is stored, the same value loadValues
        // falls back to.
        if (checked != ListView.INVALID_POSITION)
            putString("DLS_currentvalue", entryValues[checked]);
        else
            putString("DLS_currentvalue", "___notaresult___");
        // currentIndex is still the index found by the constructor, not the row checked now.
        putInt("DLS_currentindex", currentIndex);
	}
	
	@Override protected final void loadValues()
	{
		super.loadValues();
        // Missing arrays fall back to empty ones, so loadValues never leaves them null.
        entries = getStringArray("DLS_entries_array", new String[0]);
        entryValues = getStringArray("DLS_entryvalues_array", new String[0]);
        currentValue = getString("DLS_currentvalue", "___notaresult___");
        currentIndex = getInt("DLS_currentindex", -1);
	}
}
