package net.dalmevia.android.libs.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Ancestor class for the library's AppCompatActivity derivative classes
 *
 */
public abstract class ExtendedAppCompatActivity extends AppCompatActivity {

    /**
     * Layout resource for the content view; a value of 0 or less skips setContentView, leaving the
     * content view to the subclass.
     */
    protected abstract int getLayoutResId();
    protected abstract int getToolbarResId();

    /**
     * Find the toolbar view identified by the ID supplied by the subclass
     */
    public final Toolbar getToolbar() {
        return (Toolbar)findViewById(getToolbarResId());
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the content view defined in subclass and render the toolbar
        int layoutResId = getLayoutResId();
        if (layoutResId > 0) setContentView(layoutResId);

        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }
}
