package net.dalmevia.android.clockworktomato.ui.activities;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.a.b_2;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import net.dalmevia.android.clockworktomato.R;

/**
 * Subclass layouts must contain R.id.drawer_widget and R.id.drawer_frame, which are looked up in
 * onCreate after ToolbarActivity has set the content view.
 */
public abstract class DrawerActivity extends DialogHostActivity {
    protected DrawerLayout drawerLayout;
    protected FrameLayout navDrawerFrame;
    protected b_2 drawerToggle;  // drawer toggle (in app compat library)

    /**
     * Valid only after onCreate; until then both fields are null.
     */
    public final void openNavDrawer() { drawerLayout.e(navDrawerFrame); }
    public final void closeNavDrawer() { drawerLayout.f(navDrawerFrame); }

    protected abstract CharSequence getDrawerOpenTitle();
    protected abstract CharSequence getDrawerClosedTitle();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // drawerToggle is assigned in onCreate, so this relies on onCreate having completed.
        super.onConfigurationChanged(newConfig);
        b_2 toggle = drawerToggle;
        if (!toggle.c_3)
            toggle.a = toggle.c();
        toggle.a();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_widget);
        navDrawerFrame =(FrameLayout) findViewById(R.id.drawer_frame);

        Toolbar toolbar = getToolbar();  // ToolbarActivity
        // toolbar is null when the layout has no view with the toolbar ID.
        drawerToggle = new b_2(
                this
                , drawerLayout
                , toolbar) {

            // when the drawer is fully open
            @Override
            public final void a(View drawerView) {
                // super.a is not called here, and super.b is not called below; open and close
                // handling is left to the two hook methods.
                onNavDrawerOpen(drawerView);
            }

            @Override public final void a(View drawerView, float slideOffset) {
                super.a(drawerView, slideOffset);
            }

            // when the drawer is fully closed
            @Override
            public final void b(View drawerView) {
                onNavDrawerClose(drawerView);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        DrawerLayout drawerLayout = this.drawerLayout;
        Drawable dropShadowDrawable = drawerLayout.getResources().getDrawable(R.drawable.nav_shadow);
        // The shadow drawable is applied only while DrawerLayout.a is false.
        if (!DrawerLayout.a) {
            drawerLayout.i = dropShadowDrawable;
            drawerLayout.a();
            drawerLayout.invalidate();
        }

        // set title when the application starts
        e().a().a(true);
        e().a();
        // The drawer starts closed, so the closed title is shown first.
        setTitle(getDrawerClosedTitle());
    }

    /** Drawer has just been closed; adjust the title to reflect the action bar element
     * now present.
     */
    public void onNavDrawerClose(View drawerView) {
        // set title to the normal screen title
        setTitle(getDrawerClosedTitle());
        e().f();
    }


    /** Drawer has just been opened; adjust the title to reflect the action bar element
     * now present.
     */
    public void onNavDrawerOpen(View drawerView) {
        // set title to the drawer screen title
        setTitle(getDrawerOpenTitle());
        e().f();
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        b_2 toggle = drawerToggle;
        // A null item or any other ID goes to the superclass; the home item is consumed only while
        // toggle.b is true.
        if (item != null && item.getItemId() == android.R.id.home && toggle.b) {
            toggle.b();
            return true;
        }
        return (super.onOptionsItemSelected(item)) ;
    }


    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // sync the toggle state after onRestoreInstanceState has occurred
        drawerToggle.a();
    }

}
