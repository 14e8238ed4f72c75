package net.dalmevia.android.clockworktomato.ui.activities;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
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
    protected ActionBarDrawerToggle drawerToggle;  // drawer toggle (in app compat library)

    /**
     * Valid only after onCreate; until then both fields are null.
     */
    public final void openNavDrawer() { drawerLayout.openDrawer(navDrawerFrame); }
    public final void closeNavDrawer() { drawerLayout.closeDrawer(navDrawerFrame); }

    protected abstract CharSequence getDrawerOpenTitle();
    protected abstract CharSequence getDrawerClosedTitle();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // drawerToggle is assigned in onCreate, so this relies on onCreate having completed.
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_widget);
        navDrawerFrame =(FrameLayout) findViewById(R.id.drawer_frame);

        Toolbar toolbar = getToolbar();  // ToolbarActivity
        // toolbar is null when the layout has no view with the toolbar ID.
        drawerToggle = new ActionBarDrawerToggle(
                this
                , drawerLayout
                , toolbar
                , R.string.navdrawer_open
                , R.string.navdrawer_close) {

            // when the drawer is fully open
            @Override
            public final void onDrawerOpened(View drawerView) {
                // super.onDrawerOpened is not called here, and super.onDrawerClosed is not called
                // below; open and close handling is left to the two hook methods.
                onNavDrawerOpen(drawerView);
            }

            @Override public final void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            // when the drawer is fully closed
            @Override
            public final void onDrawerClosed(View drawerView) {
                onNavDrawerClose(drawerView);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        DrawerLayout drawerLayout = this.drawerLayout;
        Drawable dropShadowDrawable = drawerLayout.getResources().getDrawable(R.drawable.nav_shadow);
        drawerLayout.setDrawerShadow(dropShadowDrawable, GravityCompat.START);

        // set title when the application starts
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The drawer starts closed, so the closed title is shown first.
        setTitle(getDrawerClosedTitle());
    }

    /** Drawer has just been closed; adjust the title to reflect the action bar element
     * now present.
     */
    public void onNavDrawerClose(View drawerView) {
        // set title to the normal screen title
        setTitle(getDrawerClosedTitle());
        supportInvalidateOptionsMenu();
    }


    /** Drawer has just been opened; adjust the title to reflect the action bar element
     * now present.
     */
    public void onNavDrawerOpen(View drawerView) {
        // set title to the drawer screen title
        setTitle(getDrawerOpenTitle());
        supportInvalidateOptionsMenu();
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The home item toggles the drawer while the drawer indicator is enabled; any other item
        // goes to the superclass.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return (super.onOptionsItemSelected(item)) ;
    }


    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // sync the toggle state after onRestoreInstanceState has occurred
        drawerToggle.syncState();
    }

}
