package net.dalmevia.android.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import net.dalmevia.android.utils.widgets.EditTextMultilineWoReturn;

/**
 * Standard dialog offering a single <code>EditText</code> widget plus the standard buttons
 */
public class TextEntryDialog extends ButtonDialog {
	
	// Content widgets
	/** The <code>EditText</code> widget used in this dialog */
	protected EditText editText;
	/** Initial content */
	protected String content;
	/** If true, line breaks are accepted in the content */
	protected boolean acceptLineBreaks = true;
	/** If true we filter disabled chars when pasting content into the field */
	protected boolean filterChars = false;
	
	/**
	 * Private base constructor that sets the defaults of this dialog; every public constructor
	 * chains here before adding its own values.
	 */
	private TextEntryDialog(final Activity activity)
	{
		super(activity);
		
		// Defaults for this subclass.
		setTitleColor(TitleColor.RED);
        enableDimScreen();
        setCentered(false);
        setFinishOnOutsideTouch(false);
        disableFinishOnInsideTouch();        
        setButtonType(ButtonType.CANCEL_OK);
	}
	
	/**
	 * Standard constructor
	 * @param activity
	 * @param aTitle The title of the dialog
	 * @param aContent The initial content of the <code>EditText</code> widget
	 */
	public TextEntryDialog(final Activity activity, final String aTitle, final String aContent)
	{
		this(activity);
		
		// Set title
		setTitle(aTitle);
		
		// EditText properties
		acceptLineBreaks = false;
		// acceptLineBreaks is set to false before flattenNewlines runs, because flattenNewlines reads
		// it; with false, line breaks in the content become spaces.
		putBoolean("DET_accept_crlf", false);
		content = flattenNewlines(aContent);
		// The stored copy keeps the argument as given, while the field holds the flattened form.
		putString("DET_edittextcontent", aContent);
	}

	/**
	 * Create the edit text when layout is ready
	 * @param layout The layout to fill
	 */
	@Override protected View createContentView(final FrameLayout layout) 
	{
		// acceptLineBreaks true gives a plain EditText; false gives the widget whose done key triggers
		// the right button's listener.
		if (acceptLineBreaks) {
			editText = new EditText(activity);
		}
		else {
			editText = new EditTextMultilineWoReturn(activity);
			((EditTextMultilineWoReturn)editText).setOnDoneClickListener(rightClickListener);
		}
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editText.setMaxLines(8);
		editText.setMinLines(2);
		editText.setGravity(Gravity.TOP);
		editText.setBackgroundColor(0x00000000);
		// Flattened again here as well, since loadValues may have replaced content with a stored
		// string.
		editText.setText(flattenNewlines(content));
		editText.setSelection(editText.getText().length());
		
		editText.setPadding(0, 0, 0, 0);
		
        setupEditText(editText);
		
		ScrollView sv = new ScrollView(activity);
		// Only the left padding is cleared; the other three sides keep their current values.
		sv.setPadding(0, sv.getPaddingTop(), sv.getPaddingRight(), sv.getPaddingBottom());
		sv.addView(editText);
		
		return sv;
	}
	
	@Override protected void saveValues()
	{
		super.saveValues();
		
		putString("DET_edittextcontent", flattenNewlines(editText.getText().toString()));
		// The key "DET_accept_crlf" holds acceptLineBreaks, and loadValues reads it back into
		// acceptLineBreaks, so the two must stay in step.
		putBoolean("DET_accept_crlf", acceptLineBreaks);
		putBoolean("DET_filter_chars", filterChars);
	}
	
	/**
	 * Sets IME options, the focus listener and, if enabled, the character filter. The listener is
	 * installed before requestFocus so that gaining focus shows the keyboard.
	 */
	protected final void setupEditText(final EditText edt)
    {
	    if (!acceptLineBreaks)
		    edt.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
	    edt.setSingleLine(false);
        
        // create an OnFocusChangeListener to show keyboard as soon as the dialog is created        
        final View.OnFocusChangeListener ocl = new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(final View view, final boolean hasFocus)
            {
                // flash the keyboard into focus
                view.post(new Runnable() {
                    @Override public final void run()
                    {
                        final InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);                        
                    }
                });
            }
        };
        
        // ok, so let's exploit the OnFocusChangeListener to show the keyboard as soon as the dialog is shown
        edt.setOnFocusChangeListener(ocl);
        // for that to work, we first need to request the focus
        edt.requestFocus();

    	// Filter unwanted chars if option set
    	if (filterChars) {
    		// The filter returns null when every character is accepted, which leaves the input
    		// unchanged. Otherwise it returns only the accepted characters, keeping spans when the
    		// source has them. For example, with a whitespace-rejecting isAcceptedChar, pasting "a
    		// b" inserts "ab".
    		final InputFilter newFilter = new InputFilter() {
				@Override public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest,
					final int dstart, final int dend)
				{
					// Filter the text to be pasted
			    	final StringBuilder filteredStringBuilder = new StringBuilder(end - start);
			    	boolean dirty = false;
			    	for (int i = start; i < end; i++)
			    	{
			    		char c = source.charAt(i);
			    		if (isAcceptedChar(c))
			    			filteredStringBuilder.append(c);
			    		else
			    			dirty = true;
			    	}
			    	if (dirty) {
			    		if (source instanceof Spanned) {
			    			SpannableString sp = new SpannableString(filteredStringBuilder);
			    			TextUtils.copySpansFrom((Spanned)source, start, filteredStringBuilder.length(), null, sp, 0);
			    			return sp;
			    		} else {
			    			return filteredStringBuilder;
			    		}
			    	}
			    	else
			    		return null;
				}
			};

			// Existing filters are kept, and the new one is appended last.
			final int filtersLen = edt.getFilters().length;
			final InputFilter[] filterList = new InputFilter[filtersLen + 1];
			for (int i = 0; i < filtersLen; i++)
				filterList[i] = edt.getFilters()[i];
			filterList[filtersLen] = newFilter;
	        edt.setFilters(filterList);
    	}
    }
	
	/**
	 * Allows to make some characters in here accepted or not
	 * @param c The character to accept or reject
	 * @return true if accepted
	 */
	protected boolean isAcceptedChar(final char c) {
		// The default accepts every character, so the filter never changes the input unless a
		// subclass overrides this.
		return true;
	}
    
    /**
     * aString must be non-null. When acceptLineBreaks is false, each "\r*\n" run becomes one space, e.g.
     * "a\r\nb\nc" becomes "a b c".
     */
    protected String flattenNewlines(final String aString)
    {
		if (!acceptLineBreaks) {
			return aString.replaceAll("(\r*\n)", " ");
		}
		else {
			return aString;
		}
    }
	
	@Override protected void loadValues()
	{
		super.loadValues();
		content = getString("DET_edittextcontent", "");
		acceptLineBreaks = getBoolean("DET_accept_crlf", false);
		filterChars = getBoolean("DET_filter_chars", false);
	}
	
	/**
	 * Only affects later setupEditText calls; a filter that is already installed stays in place.
	 */
	public final void disableCharFilter()
	{
		filterChars = false;
		putBoolean("DET_filter_chars", false);
	}
}
