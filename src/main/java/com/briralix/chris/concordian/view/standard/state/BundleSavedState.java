/*
 * Saves a view's own values in a Bundle next to the parent's saved state. writeToParcel writes the
 * parent's state and then the bundle, and the private parcel constructor, reached through CREATOR,
 * reads them back in that same order.
 */
package com.briralix.chris.concordian.view.standard.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * A view's saved state: the parent's state plus a bundle for the view's own values.
 */
public class BundleSavedState extends View.BaseSavedState {

    /**
     * Starts empty so a view can fill it while saving; restoring replaces it with the bundle read
     * from the parcel.
     */
    private Bundle bundle = new Bundle();

    public BundleSavedState(Parcelable superState) {
        super(superState);
    }

    private BundleSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        bundle = in.readBundle(loader);
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeBundle(bundle);
    }

    public static final Parcelable.ClassLoaderCreator<BundleSavedState> CREATOR = new Parcelable.ClassLoaderCreator<BundleSavedState>() {
        @Override
        public BundleSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new BundleSavedState(in, loader);
        }

        @Override
        public BundleSavedState createFromParcel(Parcel in) {
            // When the caller passes no class loader, this class's own loader is used to read the
            // bundle.
            return new BundleSavedState(in, BundleSavedState.class.getClassLoader());
        }

        @Override
        public BundleSavedState[] newArray(int size) {
            return new BundleSavedState[size];
        }
    };
}
