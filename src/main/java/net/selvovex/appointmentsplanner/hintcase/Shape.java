package net.selvovex.appointmentsplanner.hintcase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The highlighted area of a hint: its geometry is taken from the target view, and draw cuts it
 * out of the dimmed overlay with the shape paint, which clears what is under it.
 */
public abstract class Shape {

    private float centerX, centerY;
    private int left, top, right, bottom;
    private float width, height;
    private final Paint shapePaint;

    public Shape() {
        shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shapePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public abstract void draw(Canvas canvas);

    public abstract boolean isTouchInside(MotionEvent event);

    public abstract void resetRadius();

    /**
     * v is the target view (may be null), parent the overlay the shape is drawn in, padding the
     * margin around the target in pixels.
     */
    public abstract void updateFromView(View v, ViewGroup parent, int padding, Context context);

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public Paint getShapePaint() {
        return shapePaint;
    }
}
