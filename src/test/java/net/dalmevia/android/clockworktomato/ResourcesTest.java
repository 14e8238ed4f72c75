package net.dalmevia.android.clockworktomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.graphics.drawable.LevelListDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources the code reaches by a fixed number or index rather than through R. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void resourcesReachedByNumberExist() {
        // TomatoTimer plays android.resource://<pkg>/2131230726 and 2131230727
        assertEquals("raw", res.getResourceTypeName(2131230726));
        assertEquals("raw", res.getResourceTypeName(2131230727));
        // the notification icon is set at the level of the extension count, up to 10
        LevelListDrawable notif = (LevelListDrawable) res.getDrawable(R.drawable.ic_notif_longbreak_level);
        notif.setLevel(10);
        assertNotNull(notif.getCurrent());
    }

    @Test
    public void sliderStyleableIndexesFollowTheCode() {
        // BaseSlider reads index 7 as the max value, AlphaSlider index 10 as its base colour
        assertEquals(R.attr.sliderMaxValue, R.styleable.BaseSlider[7]);
        assertEquals(R.attr.trackFillColor, R.styleable.BaseSlider[13]);
        assertEquals(R.attr.sliderBaseColor, R.styleable.AlphaSlider[10]);
    }
}
