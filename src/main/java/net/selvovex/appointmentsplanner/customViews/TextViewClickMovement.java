/*
 * Link movement method that reports which clickable span was single-tapped, as that span's text.
 * `onTouchEvent` saves the widget and spannable into fields, then feeds the event to a gesture
 * detector. The detector's listener reads those fields on confirmation.
 */
package net.selvovex.appointmentsplanner.customViews;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewClickMovement extends LinkMovementMethod {
    private GestureDetector gestureDetector;
    private OnTextViewClickMovementListener listener;
    private TextView textView;
    private Spannable spannable;

    public interface OnTextViewClickMovementListener {
        void onSpanClicked(String text);
    }

    class SimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        TextViewClickMovement movement;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Converts the touch into content coordinates by removing padding and adding scroll. It
         * then finds the line and character offset, and returns the text of the first
         * ClickableSpan covering that offset, or "" if there is none.
         */
        private String getClickedText(TextView widget, Spannable spannable, MotionEvent e) {
            // Get position
            int x = (int) e.getX();
            int y = (int) e.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            // Get click position
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // Find the clickable span under the touch
            ClickableSpan[] link = spannable.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                return spannable.subSequence(spannable.getSpanStart(link[0]), spannable.getSpanEnd(link[0])).toString();
            }
            return "";
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            String clickedText = getClickedText(movement.textView, 
                    movement.spannable, e);
            
            if (movement.listener != null) {
                // The listener is called even when no span was hit, and then receives "".
                movement.listener.onSpanClicked(clickedText);
            }
            
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable spannable, MotionEvent event) {
        this.textView = widget;
        this.spannable = spannable;
        if (gestureDetector == null) {
            SimpleOnGestureListener gestureListener = new SimpleOnGestureListener();
            gestureListener.movement = this;
            gestureDetector = new GestureDetector(widget.getContext(), gestureListener);
        }
        this.gestureDetector.onTouchEvent(event);
        // Always returns false, so the base link handling is not invoked and the touch is not
        // consumed here.
        return false;
    }

}
