package net.dalmevia.android.lib.colorwidgets;

import android.os.Parcel;
import android.os.Parcelable;

class ThicknessSliderSavedState extends BaseSliderSavedState {

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR =
		new ThicknessSliderSavedStateCreator();
	float thicknessMin;
	float thicknessMax;

	/**
	 * Fields are read after the base slider state, in the same order writeToParcel writes them.
	 */
	protected ThicknessSliderSavedState(Parcel in) {
		super(in);

		thicknessMin = in.readFloat();
		thicknessMax = in.readFloat();
	}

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
