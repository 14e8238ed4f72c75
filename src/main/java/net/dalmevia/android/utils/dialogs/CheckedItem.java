package net.dalmevia.android.utils.dialogs;

/**
 * A line of text with a check mark and a background color, as listed by CheckedTextAdapter.
 */
public final class CheckedItem {
	public String text;
	public boolean checked;
	public int color;

	public CheckedItem(String text, boolean checked, int color) {
		this.text = text;
		this.checked = checked;
		this.color = color;
	}
}
