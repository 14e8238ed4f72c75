/*
 * Declares an empty interface with no methods to implement.
 */
package net.dalmevia.android.utils.widgets;

public interface DrawableMarker {

}
