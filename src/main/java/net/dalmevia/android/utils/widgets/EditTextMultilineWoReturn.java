package net.dalmevia.android.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * A multi-line EditText without line breaks: the text wraps over several lines, and the Enter key
 * (or the keyboard's Done action) runs the done listener instead of inserting a new line.
 */
public class EditTextMultilineWoReturn extends EditText {

	private View.OnClickListener onDoneClickListener;

	public EditTextMultilineWoReturn(Context context) {
		super(context);
	}

	public EditTextMultilineWoReturn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDoneClickListener(View.OnClickListener listener) {
		onDoneClickListener = listener;
	}

	private void done() {
		if (onDoneClickListener != null) {
			onDoneClickListener.onClick(this);
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		// the keyboard shows a Done key in place of the new line key
		outAttrs.imeOptions = (outAttrs.imeOptions & ~(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION))
				| EditorInfo.IME_ACTION_DONE;
		return connection;
	}

	@Override
	public void onEditorAction(int actionCode) {
		if (actionCode == EditorInfo.IME_ACTION_DONE) {
			done();
		} else {
			super.onEditorAction(actionCode);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
			done();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
