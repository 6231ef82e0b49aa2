/*
 * Horizontal scroller for use inside a horizontally paging parent. It records where a touch went
 * down. On a mostly horizontal move, once the content is scrolled fully to the edge in that
 * direction, it returns false without scrolling so the gesture is not consumed here. All other
 * events scroll normally.
 */
package net.selvovex.appointmentsplanner.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewForViewPager extends HorizontalScrollView {
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // These down coordinates are the origin for the deltas measured on later MOVE
                // events.
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float diffX = motionEvent.getX() - downX;
                float diffY = motionEvent.getY() - downY;
                // For example, a move 30 px right and 10 px down counts as horizontal.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // user is scrolling left/right - NOT up/down

                    if (diffX > 0 && getScrollX() == 0) {
                        // user at left edge - allow swiping right (= viewpager previous page)
                        return false;
                    }

                    // For example, with a child 1000 px wide, this view 400 px wide and scrollX at
                    // 600, 600+400 ≥ 1000, so the content is at its right edge.
                    final View view = (View) getChildAt(0);
                    final int leftEdge = view.getWidth();
                    if (diffX < 0 && (getScrollX() + getWidth()) >= leftEdge) {
                        // user at right edge - allow swiping left (= viewpager next page)
                        return false;
                    }
                }
                break;
        }
        return super.onTouchEvent(motionEvent); // allow motionEvent to scroll the ScrollView
    }
    float downX, downY;

    protected HorizontalScrollViewForViewPager() {
        super(null);
    }

    public HorizontalScrollViewForViewPager(Context context) {
        super(context);
    }

    public HorizontalScrollViewForViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
