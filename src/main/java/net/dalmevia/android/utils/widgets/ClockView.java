package net.dalmevia.android.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;

import net.dalmevia.android.clock.AnalogClockView;
import net.dalmevia.android.libs.ui.Views.BaseFaceView;

/**
 * The clock screen's clock: a face view that owns an AnalogClockView and draws it at the current
 * time.
 */
public class ClockView extends BaseFaceView {

    public ClockView(Context context) {
        super(context);
        setRenderer(new AnalogClockView());
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRenderer(new AnalogClockView());
    }
}
