/*
 * Turns flings into left or right swipe callbacks. Only horizontal travel is measured, against a
 * threshold from `Utils.dpToPx(context, 80)`, and fling velocity is ignored.
 */
package net.selvovex.appointmentsplanner.customViews;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import net.selvovex.appointmentsplanner.utils.Utils;

public class ParentGestureListener extends GestureDetector.SimpleOnGestureListener {

    private OnParentEventGestureListener listener;
    private int threshold;

    public interface OnParentEventGestureListener {
        void onSwipeRight();
        void onSwipeLeft();
    }

    public ParentGestureListener(Context context, OnParentEventGestureListener listener) {
        this.threshold = Utils.dpToPx(context, 80);
        this.listener = listener;
    }

    private boolean isSwipeLeft(MotionEvent e1, MotionEvent e2) {
        return e1.getX() - e2.getX() > threshold;
    }

    private boolean isSwipeRight(MotionEvent e1, MotionEvent e2) {
        return e2.getX() - e1.getX() > threshold;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Left is tested first; a fling under the threshold either way calls nothing. It always
        // returns true, so every fling counts as handled.
        if (isSwipeLeft(e1, e2)) {
            listener.onSwipeLeft();
        } else if (isSwipeRight(e1, e2)) {
            listener.onSwipeRight();
        }
        return true;
    }

}
