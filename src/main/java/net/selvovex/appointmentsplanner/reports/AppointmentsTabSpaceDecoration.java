/*
 * Gives every item in a RecyclerView the same padding, with horizontalSpace on the left and right
 * and verticalSpace on the top and bottom, and no special case for the first or last item.
 */
package net.selvovex.appointmentsplanner.reports;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AppointmentsTabSpaceDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpace;
    private final int verticalSpace;

    public AppointmentsTabSpaceDecoration(int horizontalSpace, int verticalSpace){
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = horizontalSpace;
        outRect.right = horizontalSpace;
        outRect.top = verticalSpace;
        outRect.bottom = verticalSpace;
    }

}
