/*
 * Shows the weekly statistics screen: a StatsView fills the window, framed by previous, next,
 * share and exit buttons whose panels a tap on the view hides or shows. A Calendar set just after
 * local midnight is the week pointer; the previous and next buttons move it by one week, pass it
 * to the view with AppData.weekStart and redraw. Its time survives recreation through the
 * saved-instance bundle. Long presses on the buttons are swallowed through a shared flag, and the
 * background layers are sized to the screen and tinted with AppData.backgroundColor.
 */
package net.dalmevia.android.clockworktomato;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Calendar;

import net.dalmevia.android.clockworktomato.export.CsvExporter;
import net.dalmevia.android.clockworktomato.widgets.StatsView;

//--------------------------------------------------------------------------------------------------
/**
 * weekly statistics activity
 */
public class ActivityStats extends Activity
{
    //--- UI -------------------------------------------------------------------------------------
    /** reference to myself */
    Context context;

    //--- UI -------------------------------------------------------------------------------------
    /** the stats view */
    private StatsView statsView;
    
    //--- UI -------------------------------------------------------------------------------------
    /** the exit button */
    private ImageView exitButton;
    /** the show-previous-week button */
    private ImageView prevButton;
    /** the show-next-week button */
    private ImageView nextButton;
    /** the share/export button */
    private ImageView shareButton;

    /** the current day pointer */
    private Calendar calendar;

    
    //----------------------------------------------------------------------------------------------
    /**
     * placeholder for initializations, currently none
     */
    private void initialize()
    {
    }

    
    //----------------------------------------------------------------------------------------------
    /**
     * manages the full-screen state of the dialog
     */
    private void setFullScreen(boolean activate)
    {
        if (activate) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    
    //----------------------------------------------------------------------------------------------
    /**
     * bind the UI elements to the Activity handles
     */
    private void bindViews()
    {
        // Called from onCreate after setContentView, so the flag is applied to the window that
        // already holds the layout.
        setFullScreen(true);

        prevButton = (ImageView)findViewById(R.id.btn_prev);
        nextButton = (ImageView)findViewById(R.id.btn_next);
        shareButton = (ImageView)findViewById(R.id.btn_share);
        exitButton = (ImageView)findViewById(R.id.btn_exit);
        
        // A tap on the chart shows or hides both button panels.
        statsView = (StatsView)findViewById(R.id.statsView);
        statsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                toggleControls();
            }
        });
        
        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showPreviousDay();
            }
        });
        
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showNextDay();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                shareStats();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exitStats();
            }
        });

        // All four buttons share one long-click handler, which sets suppressClick and then
        // performs a click; the click handler sees the flag, clears it and returns, so a long
        // press triggers no action.
        nextButton.setOnLongClickListener(longClickListener);
        prevButton.setOnLongClickListener(longClickListener);
        shareButton.setOnLongClickListener(longClickListener);
        exitButton.setOnLongClickListener(longClickListener);

        // Runs after statsView is bound, because it reads that view's background.
        configureBackground();
    }
    
    /** suppress multiple-click effect */
    boolean suppressClick = false;
    /** shared long-click handler of the control buttons */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View view) {
            // Set before performClick so that the click handler, called synchronously, sees it.
            suppressClick = true;
            view.performClick();
            return true;
        }
    };

    
    
    //----------------------------------------------------------------------------------------------
    /**
     * tweak the background layer-list to adapt to the screen size and the flavor theme
     */
    private void configureBackground()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        float x = (float)metrics.heightPixels;
        float y = (float)metrics.widthPixels;
        // r is the shorter screen side, for example 1080 on a 1080x1920 screen, and is used as the
        // gradient radius in pixels.
        float r = (x > y) ? y : x;

        // get the layer-list drawable (background)
        LayerDrawable bg = (LayerDrawable)statsView.getBackground();
        // get the transition drawable (first entry)
        TransitionDrawable td = (TransitionDrawable)bg.getDrawable(0);
        // The background must have a TransitionDrawable of two GradientDrawables at layer 0 and a
        // BitmapDrawable at layer 1, or these casts throw.
        BitmapDrawable img = (BitmapDrawable)bg.getDrawable(1);
        img.setColorFilter(AppData.backgroundColor, PorterDuff.Mode.MULTIPLY);
        
        // Both gradients get the same center and radius so the cross-fade between them keeps its
        // shape; only the first one is tinted.
        for (int i = 0; i < 2; i++) {
            GradientDrawable gd = (GradientDrawable)td.getDrawable(i);
            gd.setGradientCenter(0.5f, 0.59f);
            gd.setGradientRadius(r);
            if (i == 0) {
                gd.setColorFilter(AppData.backgroundColor, PorterDuff.Mode.MULTIPLY);
            }
            gd.invalidateSelf();
        }
        td.setCrossFadeEnabled(true);
        // resetTransition shows the first gradient again.
        td.resetTransition();
    }
    
    
    
    //----------------------------------------------------------------------------------------------
    /**
     * show the previous week
     */
    final void showPreviousDay()
    {
        // A click coming from the long-click handler is used up here and clears the flag instead
        // of moving the week.
        if (suppressClick) {
            suppressClick = false;
            return;
        }

        // Moves the pointer back by a whole week, so a Wednesday becomes the Wednesday before; the
        // view gets the new date plus the week start and is redrawn.
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        statsView.setStartDay(calendar, AppData.weekStart);
        refreshView();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * show the next week
     */
    final void showNextDay()
    {
        if (suppressClick) {
            suppressClick = false;
            return;
        }

        // Moves forward by one week with no upper bound, so weeks after today can be shown.
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        statsView.setStartDay(calendar, AppData.weekStart);
        refreshView();
    }

    //----------------------------------------------------------------------------------------------
    final void shareStats()
    {
        if (suppressClick) {
            suppressClick = false;
            return;
        }

        // The file name comes from resources and is passed to CsvExporter with this activity as
        // its context.
        exportCsv();
    }

    //----------------------------------------------------------------------------------------------
    final void exitStats()
    {
        if (suppressClick) {
            suppressClick = false;
            return;
        }

        // Exit behaves like the back key.
        onBackPressed();
    }


    //----------------------------------------------------------------------------------------------
    final void toggleControls()
    {
        LinearLayout layoutL = (LinearLayout)findViewById(R.id.layoutStatsLeft);
        // The left panel's visibility decides the new state for both panels, so they always flip
        // together; INVISIBLE keeps their space in the layout.
        boolean visible = (layoutL.getVisibility() == View.VISIBLE);
        int vis = (visible) ? View.INVISIBLE : View.VISIBLE;

        LinearLayout layoutR = (LinearLayout)findViewById(R.id.layoutStatsRight);
        layoutL.setVisibility(vis);
        layoutR.setVisibility(vis);
    }


    //----------------------------------------------------------------------------------------------
    /**
     * general refresh for the whole screen
     */
    private void refreshView()
    {
        // Only schedules a redraw; the start day must already be set on the view.
        statsView.invalidate();
    }

    
    //----------------------------------------------------------------------------------------------
    /**
     * dump the stats into a CSV file
     */
    private void exportCsv()
    {
        Resources res = context.getResources();
        CsvExporter exporter = new CsvExporter(context);
        exporter.export(res.getString(R.string.stats_CSV_filename));
    }

    
    //--- Standard Activity stuff ----------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        
        initialize();

        // The layout must be set before bindViews, which looks up views by id.
        setContentView(R.layout.activity_stats);

        bindViews();


        // start the stats at local midnight
        calendar = Calendar.getInstance();
        // Millisecond 1 rather than 0; with hour, minute and second zeroed, this is just after
        // local midnight today.
        calendar.set(Calendar.MILLISECOND, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
    }


    //----------------------------------------------------------------------------------------------
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so a saved value replaces the midnight date; with no saved value
        // the current time is used.
        long savedDate = savedInstanceState.getLong("Cal", Calendar.getInstance().getTimeInMillis());
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        calendar.setTimeInMillis(savedDate);
    }

    
    
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        // apply the current start day
        statsView.setStartDay(calendar, AppData.weekStart);
        // The start day is set and the view refreshed before super.onResume, using either the
        // calendar from onCreate or the restored one.
        refreshView();

        super.onResume();
    }
    
    
    //----------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Only the calendar's time in milliseconds is saved, and onRestoreInstanceState reads it
        // back under the same "Cal" key.
        outState.putLong("Cal", calendar.getTimeInMillis());
    }


    
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();
    }


    
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    
}
