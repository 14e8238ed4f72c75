/*
 * Base for Runnables that carry their arguments in extras, a Bundle created empty at construction.
 */
package net.dalmevia.android.utils;

import android.os.Bundle;

public abstract class BundleRunnable implements Runnable {
    protected Bundle extras;
    
    public BundleRunnable() {
	extras = new Bundle();
    }
}
