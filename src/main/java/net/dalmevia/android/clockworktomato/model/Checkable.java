/*
 * Contract for a labelled, colored entry whose checked flag can be read and set.
 */
package net.dalmevia.android.clockworktomato.model;

public interface Checkable
{
	public int getColor();

	public void setChecked(boolean yes);

	public String getText();

	public boolean isChecked();

}
