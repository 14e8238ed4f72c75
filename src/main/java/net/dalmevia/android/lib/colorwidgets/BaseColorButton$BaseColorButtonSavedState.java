/*
 * Carries a BaseColorButton's swatch color, border color, border thickness and corner ratio
 * through view state saving. writeToParcel appends them after the superclass state, and the parcel
 * constructor, reached through CREATOR, reads them back.
 */
package net.dalmevia.android.lib.colorwidgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class BaseColorButtonSavedState extends View.BaseSavedState {
	int swatchColor;
	int borderColor;
	float borderThickness;
	float roundedCornerRatio;

	/**
	 * Android looks up this public static field by name to rebuild the state from a parcel.
	 */
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR =
		new BaseColorButtonSavedStateCreator();

	/**
	 * Reads two ints then two floats in the exact order writeToParcel writes them. Changing one
	 * order without the other misaligns every value.
	 */
	protected BaseColorButtonSavedState(Parcel in) {
		super(in);
		swatchColor = in.readInt();
		borderColor = in.readInt();
		borderThickness = in.readFloat();
		roundedCornerRatio = in.readFloat();
	}


	BaseColorButtonSavedState(Parcelable superState) {
		super(superState);
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		super.writeToParcel(dst, flags);
		dst.writeInt(swatchColor);
		dst.writeInt(borderColor);
		dst.writeFloat(borderThickness);
		dst.writeFloat(roundedCornerRatio);
	}
}

/** Parcelable creator of {@link BaseColorButtonSavedState}. */
final class BaseColorButtonSavedStateCreator implements Parcelable.Creator<BaseColorButtonSavedState> {
	@Override
	public BaseColorButtonSavedState createFromParcel(Parcel in) {
		return new BaseColorButtonSavedState(in);
	}

	@Override
	public BaseColorButtonSavedState[] newArray(int size) {
		return new BaseColorButtonSavedState[size];
	}
}
