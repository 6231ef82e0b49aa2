/*
 * A text span that replaces the characters it covers with a filled rounded rectangle showing its
 * own text, centred. Width, sizes and paints are computed once in the constructor. `getSize`
 * reports that width so the line reserves it, and `draw` paints the box and text at the given x.
 */
package net.selvovex.appointmentsplanner.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import net.selvovex.appointmentsplanner.MainApplication;

public class IconReplacementSpan extends ReplacementSpan {

    private Context context;
    private float textSize, horizontalPadding;
    private float width;
    private float cornerRadius;
    private float minWidth;
    private String text;
    private int textColor;
    private int backgroundColor;

    private Paint backgroundPaint;
    private Paint textPaint;

    /**
     * Text of one character or fewer gets the fixed `minWidth`. Longer text gets its measured
     * bounds plus 2dp on each side. At density 2, 40 px bounds become 40+4+4=48 px.
     */
    private float measureWidth(String text, DisplayMetrics dm, float textSize){
        if (text.length() > 1){
            Paint p = new Paint();
            float textSizePre = textSize;
            p.setTextSize(textSizePre);
            Rect bounds = new Rect();
            p.getTextBounds(text, 0, text.length(), bounds);
            float pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
            return bounds.width() + (2 * pad);
        }else{
            return minWidth;
        }
    }

    /**
     * For empty or null text the constructor returns before setting any field, so `width` stays 0
     * and `getSize` reports 0. A null context falls back to the application context.
     */
    public IconReplacementSpan(Context context, int backgroundColor, int textColor, String text){
        if (TextUtils.isEmpty(text))
            return;
        this.context = context;
        if (context == null)
            this.context = MainApplication.applicationContext;
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();

        this.text = text;
        this.textColor = textColor;
        horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
        this.backgroundColor = backgroundColor;
        // `minWidth` equals `textSize` (16dp), so a single character gets a box exactly one
        // text-size wide.
        minWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
        width = measureWidth(text, dm, textSize);
        cornerRadius =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(this.backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);
        textPaint = new TextPaint();
        textPaint.setColor(this.textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        // Centre alignment makes `drawText` at `x + width/2` centre the text horizontally in the
        // box.
        textPaint.setTextAlign(Paint.Align.CENTER);

    }


    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (backgroundPaint == null)
            return;
        float fd_asc = backgroundPaint.getFontMetrics().descent;

        // The box fills the line from its top to its bottom, as wide as the precomputed width.
        RectF backgroundRectF = new RectF(x,
                top,
                x + width,
                bottom);

        canvas.drawRoundRect(backgroundRectF, cornerRadius, cornerRadius, backgroundPaint);

        float shiftTextY = textPaint.getFontMetrics().bottom;
        // Text is drawn on the surrounding line's baseline `y`, using this span's own paint rather
        // than the paint passed in.
        canvas.drawText(this.text, x + width/2, y, textPaint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // `fm` is left untouched, so the line's height still comes from the surrounding text.
        return (int) width;
    }
}
