/*
 * Constraint layout that passes its width measure spec as the height spec too, so the height gets
 * the same constraint as the width and an exact width produces a square.
 */
package net.selvovex.appointmentsplanner.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class SquareConstraintLayout extends ConstraintLayout {
    public SquareConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
