/*
 * Hosts a ClockRenderer, passing on padding and size from setRenderer, setPadding and
 * onSizeChanged, and handing it the time in onDraw. A timeMillis of 0 means no fixed time, so each
 * draw then uses the current clock.
 */
package net.dalmevia.android.libs.ui.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that draws a ClockRenderer, passing on its size and padding. It shows the time given to
 * setTime, or the current time while none was given.
 */
public class BaseFaceView extends View
    {
    protected ClockRenderer renderer;
    private long timeMillis = 0;

    public BaseFaceView( Context context )
        {
        super( context );
        }

    public BaseFaceView( Context context, AttributeSet attrs )
        {
        super( context, attrs );
        }

    public void setRenderer( ClockRenderer renderer )
        {
        this.renderer = renderer;
        // Before layout getWidth and getHeight can be 0; onSizeChanged later passes the real size.
        renderer.setPadding( getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() );
        renderer.setSize( getWidth(), getHeight() );
        invalidate();
        }

    public ClockRenderer getRenderer()
        {
        return renderer;
        }

    public void setTime( long timeMillis )
        {
        this.timeMillis = timeMillis;
        // Passing 0 returns the view to the live clock.
        invalidate();
        }

    @Override
    public void setPadding( int left, int top, int right, int bottom )
        {
        super.setPadding( left, top, right, bottom );
        // Padding set before any renderer is attached is picked up by setRenderer, which reads the
        // view's current padding.
        if( renderer != null )
            renderer.setPadding( left, top, right, bottom );
        }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
        {
        super.onSizeChanged( w, h, oldw, oldh );
        if( renderer != null )
            renderer.setSize( w, h );
        }

    @Override
    protected void onDraw( Canvas canvas )
        {
        super.onDraw( canvas );
        // Nothing here schedules redraws, so a live clock only moves when something invalidates
        // the view.
        if( renderer != null )
            renderer.draw( canvas, timeMillis != 0 ? timeMillis : System.currentTimeMillis() );
        }
    }
