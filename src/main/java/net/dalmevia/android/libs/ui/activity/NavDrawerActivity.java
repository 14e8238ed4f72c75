/*
 * Abstract activity base that wires a DrawerLayout, its drawer frame and the toolbar into an
 * ActionBarDrawerToggle. Subclasses supply the two view ids, the toggle's open and close strings
 * and the titles through the nd_ methods. onCreate looks the views up right after the parent's
 * onCreate, so the layout holding both ids must be set by then. The toggle passes each drawer
 * event to an overridable onNavDrawer hook, the open and close hooks swap the title and rebuild
 * the options menu, and the public nd_ methods open, close, lock or query the drawer frame.
 */
package net.dalmevia.android.libs.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import net.dalmevia.android.libs.R;

/**
 *
 * simple class to be extended by activities wanting to use simple navigation drawer(s)
 *
 **/

public abstract class NavDrawerActivity extends ExtendedAppCompatActivity
    {

    /**
     * Null until onCreate runs setupNavStructure, so the nd_ methods and lifecycle overrides
     * depend on that having happened.
     */
    protected
        DrawerLayout        mDrawerWidget;
    protected
        ActionBarDrawerToggle mDrawerToggle;
    protected
        FrameLayout       mDrawerFrame;




    protected abstract CharSequence nd_getTitleOnDrawerClose();

    protected abstract CharSequence nd_getTitleOnDrawerOpen();

    protected abstract int nd_getDrawerFrameId();

    protected abstract int nd_getDrawerWidgetId();

    protected abstract int nd_getDrawerOpenStringId();

    protected abstract int nd_getDrawerCloseStringId();




    @Override
    protected void onCreate( Bundle savedInstanceState )
        {
        super.onCreate( savedInstanceState );
        setupNavStructure();
        }



    private void setupNavStructure()
        {
        mDrawerWidget = (DrawerLayout)findViewById( nd_getDrawerWidgetId() );
        mDrawerFrame = (FrameLayout)findViewById( nd_getDrawerFrameId() );

        // Passing the toolbar makes the toggle put its drawer indicator on it.
        Toolbar mToolbar = getToolbar();
        // Each override keeps the toggle's own indicator behaviour through the super call and then
        // calls a hook, so subclasses override the hooks instead of the toggle.
        mDrawerToggle = new ActionBarDrawerToggle( this, mDrawerWidget, mToolbar, nd_getDrawerOpenStringId(), nd_getDrawerCloseStringId() )
            {
            @Override
            public void onDrawerClosed( View view )

                {
                // call stub
                super.onDrawerClosed( view );
                onNavDrawerClose( view );
                }



            @Override
            public void onDrawerOpened( View drawerView )
                {
                // call stub
                super.onDrawerOpened( drawerView );
                onNavDrawerOpen( drawerView );
                }



            @Override
            public void onDrawerSlide( View drawerView, float slideOffset )
                {
                super.onDrawerSlide( drawerView, slideOffset );
                onNavDrawerSlide( drawerView, slideOffset );
                }



            @Override
            public void onDrawerStateChanged( int newState )
                {
                // call stub
                super.onDrawerStateChanged( newState );
                onNavDrawerStateChanged( newState );
                }
            };

        // Registers the toggle so it receives slide, open, close and state events.
        mDrawerWidget.setDrawerListener( mDrawerToggle );

        mDrawerWidget.setDrawerShadow( R.drawable.nav_shadow, GravityCompat.START );
        // Needs a support action bar at this point; the home button it shows is handed to the
        // toggle in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setHomeButtonEnabled( true );
        // Starts with the closed-drawer title.
        setTitle( nd_getTitleOnDrawerClose() );
        }



    /**
     * Overriding this or the close hook without calling super drops the title swap and the menu
     * rebuild.
     */
    public void onNavDrawerOpen( View drawerView )
        {
        // for user interactions hijacking
        NavDrawerActivity.this.setTitle( nd_getTitleOnDrawerOpen() );
        NavDrawerActivity.this.supportInvalidateOptionsMenu();      // creates a call to onPrepareOptionsMenu()
        }



    public void onNavDrawerClose( View drawerView )
        {
        // for user interactions hijacking
        NavDrawerActivity.this.setTitle( nd_getTitleOnDrawerClose() );
        NavDrawerActivity.this.supportInvalidateOptionsMenu();      // creates a call to onPrepareOptionsMenu()
        }



    /**
     * No-op hook, called on every slide step with the offset the toggle received.
     */
    public void onNavDrawerSlide( View drawerView, float slideOffset )
        {
        // for user interactions hijacking
        }



    public void onNavDrawerStateChanged( int newState )
        {
        // for user interactions hijacking
        }



    @Override
    public boolean onOptionsItemSelected( MenuItem item )
        {

        // The toggle looks first, so a tap on the indicator opens or closes the drawer and is
        // consumed.
        if( mDrawerToggle.onOptionsItemSelected( item ) )   return true;

        return super.onOptionsItemSelected( item );
        }




    @Override
    protected void onPostCreate( Bundle savedInstanceState )

        {
        super.onPostCreate( savedInstanceState );
        // Runs after state restore, so the indicator matches a drawer that came back open.
        mDrawerToggle.syncState();
        }



    @Override
    public void onConfigurationChanged( Configuration newConfig )

        {
        super.onConfigurationChanged( newConfig );
        // Lets the toggle refresh its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged( newConfig );
        }


    ////////////////////////
    /// public interfaces
    ///////////////////////

    public void nd_setDrawerLockMode( int mode )

        {
        // Applies to every drawer of the layout, since no gravity or view is given.
        mDrawerWidget.setDrawerLockMode( mode );
        }



    public void nd_openDrawer()

        {
        // The frame must be a drawer child of the layout; DrawerLayout throws if it isn't.
        mDrawerWidget.openDrawer( mDrawerFrame );
        }



    public void nd_closeDrawer()

        {
        mDrawerWidget.closeDrawer( mDrawerFrame );
        }



    public boolean nd_isDrawerOpen()
        {
        return mDrawerWidget.isDrawerOpen( mDrawerFrame );
        }


    public void nd_setDrawerShadow( int drawableId )
        {
        // Replaces the shadow set at setup for the start-edge drawer.
        mDrawerWidget.setDrawerShadow( drawableId, GravityCompat.START );
        }


    }
