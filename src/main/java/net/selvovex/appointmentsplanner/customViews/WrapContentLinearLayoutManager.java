/*
 * LinearLayoutManager whose layout pass and `onAttachedToWindow` override run the superclass code but
 * discard any Exception it throws. `supportsPredictiveItemAnimations` always returns false.
 */
package net.selvovex.appointmentsplanner.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Any Exception from the superclass layout is swallowed, leaving the children as that
            // partial pass left them.
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) { }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        try {
            super.onAttachedToWindow(view);
        } catch (Exception e) { }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
