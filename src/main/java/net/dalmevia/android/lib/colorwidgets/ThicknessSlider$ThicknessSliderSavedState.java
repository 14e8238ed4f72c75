/*
 * Carries a ThicknessSlider's minimum and maximum thickness through view state saving. The two
 * floats follow the base slider state in the parcel and are read back by the creator held in
 * CREATOR.
 */
package net.dalmevia.android.lib.colorwidgets;

import android.os.Parcel;
import android.os.Parcelable;

import net.dalmevia.android.utils.widgets.BaseSlider.BaseSliderSavedState;

class ThicknessSliderSavedState extends BaseSliderSavedState {

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR =
		new ThicknessSliderSavedStateCreator();
	float thicknessMin;
	float thicknessMax;

	/**
	 * The superclass reads its own fields first, so the minimum and then the maximum must follow
	 * in writeToParcel's order.
	 */
	protected ThicknessSliderSavedState(Parcel in) {
		super(in);

		thicknessMin = in.readFloat();
		thicknessMax = in.readFloat();
	}

	/**
	 * On restore these values pass through setThicknessRange, which reorders them and widens a
	 * near-empty range.
	 */
	ThicknessSliderSavedState(Parcelable superState) {
		super(superState);
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		super.writeToParcel(dst, flags);

		dst.writeFloat(thicknessMin);
		dst.writeFloat(thicknessMax);
	}
}

/** Parcelable creator of {@link ThicknessSliderSavedState}. */
final class ThicknessSliderSavedStateCreator implements Parcelable.Creator<ThicknessSliderSavedState> {
	@Override
	public ThicknessSliderSavedState createFromParcel(Parcel in) {
		return new ThicknessSliderSavedState(in);
	}

	@Override
	public ThicknessSliderSavedState[] newArray(int size) {
		return new ThicknessSliderSavedState[size];
	}
}
