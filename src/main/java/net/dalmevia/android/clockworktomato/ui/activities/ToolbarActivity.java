package net.dalmevia.android.clockworktomato.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Ancestor class for all AppCompatActivity derivative classes
 *
 */
public abstract class ToolbarActivity extends AppCompatActivity {  // application compat activity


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
        // Returns null when the current content has no view with this ID, for example when no
        // layout has been set yet.
        Toolbar toolbar = (Toolbar)findViewById(getToolbarResId());
        return toolbar;
    }


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        // On API 21 and later the window must draw the system bar backgrounds itself, or the
        // colors set in applyBarColors have no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // set the content view defined in subclass and render the toolbar
        int layoutResId = getLayoutResId();
        if (layoutResId > 0) setContentView(layoutResId);

        Toolbar toolbar = getToolbar();
        // A layout without a toolbar view leaves the activity with no toolbar set.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Routes the activity's own title through the override below.
        setTitle(getTitle());
    }


    /** Set the title of the action bar, if there is one
     */
    @Override public void setTitle(CharSequence title) {
        // When getSupportActionBar() returns null the title is dropped; super.setTitle is never called.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }


    /** Bind a click listener and/or a long-click listener to the view identified by ID and
     * return that view object
     * @param clickListener OnClickListener object
     * @param lClickListener OnLongClickListener object
     */
    public final View bindListeners(int resId
            , View.OnClickListener clickListener
            , View.OnLongClickListener lClickListener) {
        View v = findViewById(resId);
        if (v != null) {
            // A null listener leaves any listener already on the view in place; null is returned
            // when no view has resId.
            if (clickListener != null)
                v.setOnClickListener(clickListener);
            if (lClickListener != null)
                v.setOnLongClickListener(lClickListener);
        }
        return v;
    }


    /**
     * Apply the specified color to the status bar and, if requested, to the navigation bar
     * (Lollipop and later); otherwise the navigation bar is black
     */
    public final void applyBarColors(int bgColor, boolean useBgForNav) {
        // Below API 21 neither bar is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(bgColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (useBgForNav)
                getWindow().setNavigationBarColor(bgColor);
            else
                getWindow().setNavigationBarColor(Color.BLACK);
        }
    }


    /** Create an intent object for the specified activity
     * @param activity The parent activity of the newly minted intent
     * @param targetClass The class of the intent's target
     */
    public static Intent createIntent(Activity activity, Class<?> targetClass) {
        return new Intent(activity, targetClass);
    }

}
