/*
 * Adds the given spacing below only the last item of the list, and gives every other item zero
 * offsets on all sides.
 */
package net.selvovex.appointmentsplanner.home.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PendingAppointmentsItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public PendingAppointmentsItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int itemCount = state.getItemCount();
        int itemPostion = parent.getChildAdapterPosition(view);

        // An item counts as last when parent.getChildAdapterPosition returns state.getItemCount() minus one; with spacing 16 and 5
        // items, only position 4 gets a bottom offset of 16.
        if (itemCount > 0 && itemPostion == itemCount - 1) {
            outRect.set(0, 0, 0, spacing);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }
}
