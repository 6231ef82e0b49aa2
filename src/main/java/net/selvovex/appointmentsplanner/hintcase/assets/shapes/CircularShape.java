/*
 * Models a circular highlight whose geometry comes from a target view, or from the center of a
 * container when no view is given. updateFromView sets the center, bounding box and
 * highlightRadius, then sets radius to maxSize. draw paints a circle of the current radius,
 * resetRadius shrinks it to highlightRadius, and setRadius allows any value in between. Touch hits
 * are tested against highlightRadius, not against the drawn radius.
 */
package net.selvovex.appointmentsplanner.hintcase.assets.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.selvovex.appointmentsplanner.hintcase.Shape;

public class CircularShape extends Shape {

    /**
     * These defaults apply until updateFromView runs.
     */
    private float highlightRadius = 50f, radius = 10000f, maxSize = 10000f;

    /**
     * The circle uses the current radius, which may be anywhere from highlightRadius up to
     * maxSize, with the paint supplied by the base class.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(getCenterX(), getCenterY(), radius, getShapePaint());
    }

    @Override
    public boolean isTouchInside(MotionEvent event) {
        // Example: with center (100,100), a touch at (130,140) gives 30 and 40, a distance of 50.
        // That counts as inside for the default highlightRadius of 50, because the boundary is
        // inclusive.
        float x = Math.abs(event.getRawX() - getCenterX());
        float y = Math.abs(event.getRawY() - getCenterY());
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)) <= highlightRadius;
    }

    @Override
    public void resetRadius() {
        radius = highlightRadius;
    }

    @Override
    public void updateFromView(View v, ViewGroup viewGroup, int padding, Context context) {
        if (v != null) {
            // The measured sizes are ints, so the halving truncates: a 101 by 60 view with padding
            // 8 gives 50 + 8 = 58.
            highlightRadius = Math.max(v.getMeasuredWidth(), v.getMeasuredHeight()) / 2 + padding;
            // With a view, maxSize is the larger of the container's two dimensions.
            maxSize = (float) Math.max(viewGroup.getHeight(), viewGroup.getWidth());
            int[] xy = new int[2];
            // The center is the view's window location plus half its width and half its height.
            v.getLocationInWindow(xy);
            setCenterX(xy[0] + v.getWidth() / 2);
            setCenterY(xy[1] + v.getHeight() / 2);
            // The bounds are the square around the highlight circle, truncated to int.
            setLeft((int)(getCenterX() - highlightRadius));
            setRight((int)(getCenterX() + highlightRadius));
            setTop((int) (getCenterY() - highlightRadius));
            setBottom((int) (getCenterY() + highlightRadius));
            setWidth(highlightRadius * 2);
            setHeight(highlightRadius * 2);
        } else if (viewGroup != null){
            highlightRadius = 0;
            maxSize = (float) viewGroup.getHeight();
            setCenterX(viewGroup.getMeasuredWidth()/2);
            setCenterY(viewGroup.getMeasuredHeight()/2);
            setLeft(0);
            setTop(0);
            setRight(0);
            setBottom(0);
        }
        // Every call leaves the circle at full size. resetRadius is needed to bring it back to the
        // highlight size.
        radius = maxSize;
    }

    public float getRadius() {
        return radius;
    }

    public float getMaxSize() {
        return maxSize;
    }

    public float getHighlightRadius() {
        return highlightRadius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
