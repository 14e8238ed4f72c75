package net.dalmevia.android.clockworktomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioButton;
import android.view.ContextThemeWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.dalmevia.android.utils.widgets.TintableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources the code reaches by id, by number and by name, with the shapes the code casts them to. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final Resources res = ctx.getResources();

    private View inflate(int layout) {
        return LayoutInflater.from(ctx).inflate(layout, new FrameLayout(ctx), false);
    }

    /** Layouts only the legacy classes (out of the build) use. */
    private static final List<String> LEGACY = Arrays.asList("mother_activity", "activity_stats", "activity_main_legacy",
            "preferences_encloser", "taskgroups_encloser", "prefs_clockdesign", "prefs_profilesettings", "prefs_timers");

    @Test
    public void everyLayoutInflates() {
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            if (LEGACY.contains(name))
                continue;
            try {
                assertNotNull(name, inflate(res.getIdentifier(name, "layout", ctx.getPackageName())));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name, e);
            }
        }
    }

    @Test
    public void backgroundsAndContainersHaveTheShapesTheCodeCasts() {
        TransitionDrawable clockBg = (TransitionDrawable) inflate(R.layout.fragment_clock_screen2).getBackground();
        assertTrue(clockBg.getDrawable(1) instanceof GradientDrawable);

        View main = inflate(R.layout.activity_main);
        assertTrue(main.findViewById(R.id.btn_profile) instanceof TintableImageView);
        assertTrue(main.findViewById(R.id.mother_bar_bottom).getLayoutParams() instanceof ViewGroup.MarginLayoutParams);

        View dialog = inflate(R.layout.idlg_dialogbase);
        assertEquals(R.id.idlg_super_layout, dialog.getId());
        assertTrue(dialog.findViewById(R.id.idlg_buttons_layout).getLayoutParams() instanceof LinearLayout.LayoutParams);

        // the end-action radio groups are read by child index 0..2
        View timers = inflate(R.layout.activity_prefs_timers);
        RadioGroup rg = (RadioGroup) timers.findViewById(R.id.prefsTimerEndRadioLongBreak);
        assertEquals(R.id.prefsTimerEndActionExtend3, ((RadioButton) rg.getChildAt(2)).getId());
        assertTrue(timers.findViewById(R.id.prefsTimerTableExpandedPom).getLayoutParams() instanceof ViewGroup.MarginLayoutParams);

        assertEquals(R.id.logrecord_bg, inflate(R.layout.fragment_logs_taskrecap_item).getId());
        assertEquals(0, ((ViewGroup) inflate(R.layout.fragment_logs).findViewById(R.id.logs_fragment_summary_scroller)).getChildCount());
    }

    @Test
    public void resourcesReachedByNumberOrNameExist() {
        // TomatoTimer plays android.resource://<pkg>/2131230726 and 2131230727
        assertEquals("raw", res.getResourceTypeName(2131230726));
        assertEquals("raw", res.getResourceTypeName(2131230727));
        String pkg = ctx.getPackageName();
        for (String name : new String[] {"ic_pref_book", "ic_pref_chat", "ic_notif_pomodoro_level", "wear_action_abort", "ic_launcher"})
            assertTrue(name, res.getIdentifier(name, "drawable", pkg) != 0);
        LevelListDrawable notif = (LevelListDrawable) res.getDrawable(R.drawable.ic_notif_longbreak_level);
        notif.setLevel(10);
        assertNotNull(notif.getCurrent());
        assertEquals(0, res.getIntArray(R.array.clock_color_set).length % 8);
        assertEquals(res.getStringArray(R.array.arrTictacPercent).length, res.getStringArray(R.array.arrTictacPercentValue).length);
        assertEquals(res.getStringArray(R.array.mFrequencyLongBreak).length, res.getStringArray(R.array.mFrequencyLongBreakValue).length);
    }

    @Test
    public void sliderStyleableIndexesFollowTheCode() {
        // BaseSlider reads index 7 as the max value, AlphaSlider index 10 as its base colour
        assertEquals(R.attr.sliderMaxValue, R.styleable.BaseSlider[7]);
        assertEquals(R.attr.trackFillColor, R.styleable.BaseSlider[13]);
        assertEquals(R.attr.sliderBaseColor, R.styleable.AlphaSlider[10]);
    }

    /** Plays legacy ActivityPreferences' part: the framework inflates the preference XML. */
    public static class PrefsHost extends PreferenceActivity {
        @SuppressWarnings("deprecation")
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @SuppressWarnings("deprecation")
    @Test
    public void preferencesXmlHoldsTheKeysTheScreenFinds() {
        PrefsHost a = Robolectric.buildActivity(PrefsHost.class).create().get();
        for (String key : new String[] {"mForceEnglish", "mWidgetMargin", "mAlternateSoundPlayer", "infos_description",
                "mTaskerSessionEnd", "mFirstHourOfDay", "mTasklistFilename"})
            assertNotNull(key, a.findPreference(key));
        assertNotNull(a.findPreference("infos_description").getSummary());
        for (String group : new String[] {"group_profilesettings", "group_tasklist", "group_exp_pack"})
            assertTrue(group, a.getPreferenceScreen().removePreference(a.findPreference(group)));
        PreferenceGroup timers = (PreferenceGroup) a.findPreference("cat_timers");
        assertEquals("net.dalmevia.android.clockworktomato.ui.activities.PrefsTimersActivity",
                timers.getPreference(0).getIntent().getComponent().getClassName());
    }
}
