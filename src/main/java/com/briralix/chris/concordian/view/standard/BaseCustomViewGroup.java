/*
 * FrameLayout base that stores the saved state of each direct child inside its own
 * BundleSavedState instead of the shared window container. Children that reuse the same ids in
 * different instances therefore do not overwrite each other. dispatchSaveInstanceState and
 * dispatchRestoreInstanceState freeze and thaw only this view. This makes onSaveInstanceState and
 * onRestoreInstanceState the only path by which the children's state is saved and restored.
 */
package com.briralix.chris.concordian.view.standard;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.briralix.chris.concordian.view.standard.state.BundleSavedState;

public class BaseCustomViewGroup extends FrameLayout {

    public BaseCustomViewGroup(Context context) {
        super(context);
    }

    public BaseCustomViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCustomViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseCustomViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        // Only direct children are visited. saveHierarchyState captures each child's whole subtree
        // into a fresh SparseArray.
        for (int i = 0; i < getChildCount(); i++) {

            int viewId = getChildAt(i).getId();
            // If a view has no id, we won't save its state
            if (viewId != 0) {
                SparseArray<Parcelable> childrenArray = new SparseArray<>();
                getChildAt(i).saveHierarchyState(childrenArray);
                // Saving SparseArray (easily parcelabe) of each child view to a bundle
                bundle.putSparseParcelableArray(String.valueOf(viewId), childrenArray);
            }
        }
        // The children bundle goes under "childrenStates", the same key onRestoreInstanceState
        // reads back.
        BundleSavedState customViewSavedState = new BundleSavedState(superState);
        customViewSavedState.getBundle().putBundle("childrenStates", bundle);

        return customViewSavedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above. The wrapped superState
        // is restored first, before the children.
        BundleSavedState savedState = (BundleSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        Bundle bundle = savedState.getBundle();
        Bundle childrenStatesBundle = bundle.getBundle("childrenStates");

        for (int i = 0; i < getChildCount(); i++) {
            int viewId = getChildAt(i).getId();
            // If a view has no id, we didn't save its state
            if (viewId != 0 && childrenStatesBundle.containsKey(String.valueOf(viewId))) {
                SparseArray<Parcelable> childrenArray = childrenStatesBundle.getSparseParcelableArray(String.valueOf(viewId));
                getChildAt(i).restoreHierarchyState(childrenArray);
            }
        }
    }

    // Children states are kept in this view's own bundle, so only this view itself is
    // frozen and thawed here
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

}
