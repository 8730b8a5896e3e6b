/*
 * Saved view state that carries a map of named Bundles besides the parent state. writeToParcel
 * writes the parent state, the entry count, all keys as one string array and all bundles as one
 * typed array. The private constructor reads them back in exactly that order, so the two must
 * change together. CREATOR passes the class loader on to the parent when one is given.
 */
package state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel in) {
            return new ExtendableSavedState(in, null);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader cl) {
            return new ExtendableSavedState(in, cl);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

    public final SimpleArrayMap<String, Bundle> states;

    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        // The count comes first so the arrays can be allocated before reading, since
        // readStringArray and readTypedArray fill arrays of the expected length.
        final int size = in.readInt();
        final String[] keys = new String[size];
        in.readStringArray(keys);
        final Bundle[] values = new Bundle[size];
        in.readTypedArray(values, Bundle.CREATOR);

        states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++)
            states.put(keys[i], values[i]);
    }

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        final int size = states.size();
        dest.writeInt(size);

        final String[] strings = new String[size];
        final Bundle[] bundles = new Bundle[size];

        // Keys and values are taken at the same index, which keeps each name paired with its
        // Bundle.
        for (int i = 0; i < size; i++) {
            strings[i] = states.keyAt(i);
            bundles[i] = states.valueAt(i);
        }

        dest.writeStringArray(strings);
        dest.writeTypedArray(bundles, 0);
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" +
                Integer.toHexString(System.identityHashCode(this)) +
                " states=" + states + '}';
    }
}
