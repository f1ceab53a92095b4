/*
 * Saves and restores a view's selected index and expanded flag through a Parcel, after the state
 * written by the superclass. Fields must be read in the same order they are written: the index
 * first, then the flag as an int.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public final class ViewStateSaved extends AbsSavedState {
    public static final Parcelable.Creator<ViewStateSaved> CREATOR = new SavedStateCreator(1);
    public boolean expanded;
    public int selectedIndex;

    public ViewStateSaved(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        this.selectedIndex = parcel.readInt();
        // Any nonzero int reads as true, and writeToParcel writes 1 or 0.
        this.expanded = parcel.readInt() != 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.selectedIndex);
        parcel.writeInt(this.expanded ? 1 : 0);
    }

    /**
     * Used when saving state; the two fields keep their default values of 0 and false until they
     * are set.
     */
    public ViewStateSaved(Parcelable parcelable) {
        super(parcelable);
    }
}
