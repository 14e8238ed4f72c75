/*
 * Edits a label's text and color in a text entry dialog. Character filtering is on, and
 * isAcceptedChar and flattenNewlines strip spaces, so a label stays one word. createContentView
 * adds a color swatch; tapping it opens a color picker whose result redraws the swatch and updates
 * the color field, which saveValues stores under "labelcolor". The picker is kept in colorDialog
 * while open, so that dismiss can close it together with this dialog.
 */
package net.dalmevia.android.utils.dialogs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.model.Palette;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.utils.widgets.EditTextMultilineWoReturn;
import net.dalmevia.android.utils.widgets.TopStemmedDotDrawable;

/**
 * Text entry dialog for editing Pomodoro labels. 
 */
public final class LabelEditDialog extends TextEntryDialog {
	// Color picker
	ButtonDialog colorDialog = null;

	// Current color for the label
	int color;
	
	/**
	 * Swatch size and border in pixels, converted from dp on the Y axis in the constructor.
	 */
	int swatchWidth;
	int swatchHeight;
	int swatchBorder;
	
	/**
	 * Constructor with all arguments.
	 * @param activity
	 * @param title
	 * @param initialText
	 * @param initialColor
	 */
	public LabelEditDialog(Activity activity, String title, String initialText, int initialColor)
	{
		super(activity, title, initialText);
		
        swatchWidth = (int)ScreenUtils.dpToPixelsY(activity, 18);
        swatchHeight = (int)ScreenUtils.dpToPixelsY(activity, 18);
        swatchBorder = (int)ScreenUtils.dpToPixelsY(activity, 3);

		// With filterChars true, setupEditText installs the input filter that asks isAcceptedChar
		// about every typed or pasted char.
		filterChars = true;
		
		color = initialColor;
		putInt("labelcolor", color);
	}
	
	private void applySwatch(final ImageView swatchIcon, final int color)
	{
		// The border uses the label color with its alpha masked to at most 0x33, e.g. 0xFF3366CC
		// gives 0x333366CC, a faint copy. Storing the color in the field lets saveValues pick up
		// each new pick.
		Drawable icon = new TopStemmedDotDrawable(swatchWidth, swatchHeight, color, swatchBorder, color & 0x33FFFFFF, true);
		swatchIcon.setImageDrawable(icon);
		this.color = color;
	}

	@Override protected final View createContentView(final FrameLayout parent) 
	{
		View body = LayoutInflater.from(parent.getContext()).inflate(R.layout.idlg_label_edit, parent, false);
		
		editText = (EditTextMultilineWoReturn)body.findViewById(R.id.label_edt);
        setupEditText(editText);
        editText.setText(content);
        editText.setSelection(content.length());
        final ImageView colorSwatch = (ImageView)body.findViewById(R.id.label_color);
        applySwatch(colorSwatch, color);
        colorSwatch.setOnClickListener(new View.OnClickListener() {
        	@Override public final void onClick(View v)
        	{
        		final int[] colors = Palette.getColors();
        		// The color is read at click time, so the picker opens on whatever the swatch
        		// shows now.
        		final int currColor = color;
                ButtonDialog cDialog = new ColorPickerDialog(activity, "color", colors, currColor)
                {
                    // Clearing colorDialog here keeps LabelEditDialog.dismiss from dismissing a
                    // picker that has already closed.
                    @Override public void dismiss()
                    {
                        colorDialog = null;
                        super.dismiss();
                    }
                };
                cDialog.listener = new ActionListener()
                {
					@Override public final void onDialogActionWithData(final ButtonDialog dialog, final Bundle data)
					{
						// The picker hands back its choice under "DCP_current_color"; applySwatch
						// redraws the swatch and records the color.
						final int newColor = data.getInt("DCP_current_color");
						applySwatch(colorSwatch, newColor);
					}

                    @Override public final void onDialogAction(final ButtonDialog dialog) {}
                };

                colorDialog = cDialog;
                colorDialog.show();
        	}
        });
        
        return body;
	}
	
	@Override protected final void saveValues()
	{
		super.saveValues();
		putInt("labelcolor", color);
	}
	
	@Override protected final boolean isAcceptedChar(final char c)
	{
		// Rejects every space and whitespace char, so the filter drops them from typed and pasted
		// text alike.
		return !(Character.isSpaceChar(c) || Character.isWhitespace(c));
	}
	
	@Override protected final String flattenNewlines(final String aString)
	{
		// After the parent turns each line break run into a space, all plain spaces are removed;
		// e.g. "a\nb c" becomes "a b c" and then "abc".
		return super.flattenNewlines(aString).replaceAll(" ", "");
	}
	
	@Override protected final void loadValues()
	{
		super.loadValues();
		// Falls back to a fully transparent gray when no color was stored.
		color = getInt("labelcolor", 0x00777777);
	}
	
    @Override public final void dismiss()
    {
        // Closes an open color picker first, so it does not stay on screen after this dialog.
        if (colorDialog != null) {
            colorDialog.dismiss();
        }
        
        super.dismiss();
    }
}
