/*
 * Lists timer profiles from ProfileManager as rows of a RecyclerView, leaving out array entry 0.
 * Each row shows the profile icon on a circle of its colors, a row color taken from the clock
 * palette, the three durations, the sound flags and the end action icons. Tapping a row stores its
 * list position in selectedIndex and fires the right button's listener. saveValues then stores
 * that position plus one, which is the index into the profiles array. The constructor preselects
 * the profile whose name matches the active profile name.
 */
package net.dalmevia.android.utils.dialogs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.utils.TimeFormat;
import net.dalmevia.android.utils.widgets.GradientCircleDrawable;
import net.dalmevia.android.utils.widgets.TintableImageView;

/**
 * Single choice profile list dialog on top of the base dialog
 */
public final class ProfileListDialog extends ButtonDialog {
	/**
	 * Finds each child view of a row once, so binding does no further lookups.
	 */
	public static final class ProfileHolder extends RecyclerView.ViewHolder
	{
		final View rowView;
		final View tableBackground;
		final ImageView iconView;
		final TextView pomodoroDurationView;
		final TextView breakDurationView;
		final TextView longBreakDurationView;
		final TintableImageView tickingSoundView;
		final ImageView preEndSoundView;
		final ImageView endSoundView;
		final ImageView endActionView;
		final ImageView breakPreEndSoundView;
		final ImageView breakEndSoundView;
		final ImageView breakEndActionView;
		final ImageView longBreakPreEndSoundView;
		final ImageView longBreakEndSoundView;
		final ImageView longBreakEndActionView;

		public ProfileHolder(final View aRowView)
		{
			super(aRowView);
			rowView = aRowView.findViewById(R.id.item_row);
			tableBackground = aRowView.findViewById(R.id.idlg_profile_table_bg);
			iconView = (ImageView)aRowView.findViewById(R.id.idlg_profile_img_icon);
			pomodoroDurationView = (TextView)aRowView.findViewById(R.id.idlg_profile_tv_pomodoro_duration);
			breakDurationView = (TextView)aRowView.findViewById(R.id.idlg_profile_tv_break_duration);
			longBreakDurationView = (TextView)aRowView.findViewById(R.id.idlg_profile_longbreak_duration);
			tickingSoundView = (TintableImageView)aRowView.findViewById(R.id.idlg_profile_img_pom_tickingsound);
			preEndSoundView = (ImageView)aRowView.findViewById(R.id.idlg_profile_img_pom_preendsound);
			endSoundView = (ImageView)aRowView.findViewById(R.id.idlg_profile_img_pom_endsound);
			endActionView = (ImageView)aRowView.findViewById(R.id.idlg_profile_img_pom_endaction);
			breakPreEndSoundView = (ImageView)aRowView.findViewById(R.id.idlg_profile_img_brk_preendsound);
			breakEndSoundView = (ImageView)aRowView.findViewById(R.id.idlg_profile_img_brk_endsound);
			breakEndActionView = (ImageView)aRowView.findViewById(R.id.idlg_profile_img_brk_endaction);
			longBreakPreEndSoundView = (ImageView)aRowView.findViewById(R.id.idlg_profile_img_lbrk_preendsound);
			longBreakEndSoundView = (ImageView)aRowView.findViewById(R.id.idlg_profile_img_lbrk_endsound);
			longBreakEndActionView = (ImageView)aRowView.findViewById(R.id.idlg_profile_img_lbrk_endaction);
		}
	}
	
	public final class ProfileAdapter extends RecyclerView.Adapter
	{
		@Override public final int getItemCount()
		{
			// Entry 0 of profiles is never listed, so adapter position p shows profiles[p + 1];
			// e.g. 6 configs give 5 rows.
			return profiles.length - 1;
		}

		@Override public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
		{
			View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.idlg_profile_item, parent, false);
			return new ProfileHolder(row);
		}

		@Override public final void onBindViewHolder(final RecyclerView.ViewHolder aHolder, int pos)
		{
			final ProfileHolder holder = (ProfileHolder)aHolder;
			final ProfileManager.ProfileConfig prf = profiles[pos + 1];
			
			// Both sound icons are loaded again on every bind and shared by the six sound views of
			// the row.
			final Drawable soundOnIcon = activity.getResources().getDrawable(R.drawable.ic_volume_on_blk);
			final Drawable soundOffIcon = activity.getResources().getDrawable(R.drawable.ic_volume_off_blk);
			Drawable iconDrawable;
			
			holder.iconView.setImageResource(prf.iconResId);
			// The circle behind the icon is drawn from the profile's wall and left and right clock
			// colors.
			backgroundSetter.apply(holder.iconView, new GradientCircleDrawable(prf.colorWall, prf.colorClockLeft, prf.colorClockRight));

			// Find the nearest color in the color set and use the last shade of its group of 8
			final int[] colors = activity.getResources().getIntArray(R.array.clock_color_set);
			final int colorIndex = MotherActivity.nearestColorIndex(colors, prf.colorWall);
			// Picks the last index of the group of 8 that holds the nearest color; e.g. nearest
			// index 13 gives (13 / 8) * 8 + 7 = 15, and index 3 gives 7.
			final int paletteIndex = (colorIndex / 8) * 8 + 7;
			
			// The first group (index 7) gets a fixed light gray instead of its palette shade.
			holder.rowView.setBackgroundColor(paletteIndex == 7 ? 0xFFEFEFEF : colors[paletteIndex]);
			
			holder.pomodoroDurationView.setText(TimeFormat.formatDuration(prf.lengthPomodoro));
			holder.breakDurationView.setText(TimeFormat.formatDuration(prf.lengthBreak));
			holder.longBreakDurationView.setText(TimeFormat.formatDuration(prf.lengthLongBreak));
			
			
			// The ticking icon is light gray when ticking is at 0 percent and black otherwise.
			final int tictacColor = prf.tictacPercent == 0 ? 0xFFC0C0C0 : 0xFF000000;
			holder.tickingSoundView.setTintColor(tictacColor);
			holder.preEndSoundView.setImageDrawable(prf.hasPreEndSoundPomodoro ? soundOnIcon : soundOffIcon);
			holder.endSoundView.setImageDrawable(prf.hasEndSoundPomodoro ? soundOnIcon : soundOffIcon);
			holder.breakPreEndSoundView.setImageDrawable(prf.hasPreEndSoundBreak ? soundOnIcon : soundOffIcon);
			holder.breakEndSoundView.setImageDrawable(prf.hasEndSoundBreak ? soundOnIcon : soundOffIcon);
			holder.longBreakPreEndSoundView.setImageDrawable(prf.hasPreEndSoundLongBreak ? soundOnIcon : soundOffIcon);
			holder.longBreakEndSoundView.setImageDrawable(prf.hasEndSoundLongBreak ? soundOnIcon : soundOffIcon);
			// End action codes map to icons: 1 continue, 2 extend, any other value stop; the break
			// and long break switches below use the same mapping.
			switch (prf.endActionPomodoro) {
			case 1:
				iconDrawable = activity.getResources().getDrawable(R.drawable.ic_prf_end_continue);
				break;
			case 2:
				iconDrawable = activity.getResources().getDrawable(R.drawable.ic_prf_end_extend);
				break;
			default:
				iconDrawable = activity.getResources().getDrawable(R.drawable.ic_prf_end_stop);
				break;
			}
			holder.endActionView.setImageDrawable(iconDrawable);
			switch (prf.endActionBreak) {
			case 1:
				iconDrawable = activity.getResources().getDrawable(R.drawable.ic_prf_end_continue);
				break;
			case 2:
				iconDrawable = activity.getResources().getDrawable(R.drawable.ic_prf_end_extend);
				break;
			default:
				iconDrawable = activity.getResources().getDrawable(R.drawable.ic_prf_end_stop);
				break;
			}
			holder.breakEndActionView.setImageDrawable(iconDrawable);
			switch (prf.endActionLongBreak) {
			case 1:
				iconDrawable = activity.getResources().getDrawable(R.drawable.ic_prf_end_continue);
				break;
			case 2:
				iconDrawable = activity.getResources().getDrawable(R.drawable.ic_prf_end_extend);
				break;
			default:
				iconDrawable = activity.getResources().getDrawable(R.drawable.ic_prf_end_stop);
				break;
			}
			holder.longBreakEndActionView.setImageDrawable(iconDrawable);
			
			holder.tableBackground.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					// getAdapterPosition reads the row's position at click time instead of the pos
					// captured at bind time; it is the 0-based list position, one less than the
					// profiles index.
					selectedIndex = holder.getAdapterPosition();
					rightClickListener.onClick(v);
				}
			});
		}
	}

    private final ProfileManager.ProfileConfig[] profiles;

    /** Index of the selected profile in the list (0-based) */
	int selectedIndex = -1;
    
	private ProfileListDialog(final Activity activity)
	{
		super(activity);

		setFinishOnOutsideTouch(false);
		disableFinishOnInsideTouch();
		enableDimScreen();
		setButtonType(ButtonType.NONE);
		setTitleColor(TitleColor.DRKGRAY);
		setFinishOnOutsideTouch(true);
		
		// Load profiles and find the currently active one
		profiles = ProfileManager.buildProfileConfigs(); 
		// Checks profiles[1] to profiles[5], so the array needs at least 6 entries; the last
		// matching name wins, and selectedIndex stays -1 when none matches.
		for (int i = 0; i < 5; i++) {
			final String name = profiles[i + 1].profileName;
			final String activeProfileName = GlobalSettings.getActiveProfileName();
			if (name.equals(activeProfileName)) {
				selectedIndex = i;
			}
		}
		
	}
	
	public ProfileListDialog(final Activity activity, final String aTitle)
	{
		this(activity);

		// Set title
		setTitle(aTitle);
	}
		
	@Override protected final View createContentView(final FrameLayout parent) 
	{
		// Remove padding
		paddingBottom = paddingLeft = paddingRight = paddingTop = 0;
		
        RecyclerView rv = new RecyclerView(activity);
        rv.setAdapter(new ProfileAdapter());
        LinearLayoutManager lm = new LinearLayoutManager(activity);
        rv.setLayoutManager(lm);
        
        // Height of the recycler view: match parent in landscape, otherwise the screen width
		final int screenW = ScreenUtils.getScreenWidth(activity);
		final int screenH = ScreenUtils.getScreenHeight(activity);
		// In landscape (width greater than height) the list fills its parent; otherwise its height
		// equals the screen width, e.g. 1080 px on a 1080 by 1920 screen.
		final int maxHeight = screenW > screenH ? FrameLayout.LayoutParams.MATCH_PARENT : screenW;
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, maxHeight);
		rv.setLayoutParams(lp);
		
		return rv;
	}
	
	@Override protected final void saveValues()
	{
		super.saveValues();
		
		// The +1 turns the list position back into a profiles index; with no selection, 0 is
		// stored.
		putInt("DPP_profile_index", selectedIndex + 1);
	}
}
