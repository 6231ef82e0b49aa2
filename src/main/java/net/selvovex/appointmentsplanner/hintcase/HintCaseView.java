package net.selvovex.appointmentsplanner.hintcase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.hintcase.assets.shapes.CircularShape;

/**
 * Coach mark: dims the whole window except a shape around the target view, and shows a title, a
 * text and a "next" button beside it. The button, or a tap inside the shape, closes the hint and
 * runs onNext; other touches are held back from the screen below.
 */
public class HintCaseView extends FrameLayout {

    private static final int DIM_COLOR = Color.argb(0xCC, 0, 0, 0);

    private final Shape shape;
    private final View target;
    private final Runnable onNext;
    private final LinearLayout textBlock;

    private HintCaseView(Context context, Shape shape, String title, String text, View target, Runnable onNext) {
        super(context);
        this.shape = shape;
        this.target = target;
        this.onNext = onNext;

        textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        textBlock.setPadding(padding, padding, padding, padding);

        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.WHITE);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textBlock.addView(titleView);
        }
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textBlock.addView(textView);

        Button nextButton = new Button(context);
        nextButton.setText(R.string.next);
        nextButton.setOnClickListener(v -> next());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        textBlock.addView(nextButton, buttonParams);

        addView(textBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * shape may be null, and a circle is then used.
     */
    public static HintCaseView create(Shape shape, String title, String text, View target, Runnable onNext) {
        return new HintCaseView(target.getContext(), shape != null ? shape : new CircularShape(), title, text, target, onNext);
    }

    /**
     * Lays the hint over the window of the target view, once the target has its size.
     */
    public void show() {
        ViewGroup root = (ViewGroup) target.getRootView();
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        post(this::placeOverTarget);
    }

    private void placeOverTarget() {
        shape.updateFromView(target, this, dp(8), getContext());
        shape.resetRadius();
        LayoutParams params = (LayoutParams) textBlock.getLayoutParams();
        // The text goes on the side of the target that has more room.
        if (shape.getCenterY() > getHeight() / 2f) {
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = Math.max(getHeight() - shape.getTop(), 0);
        } else {
            params.gravity = Gravity.TOP;
            params.topMargin = Math.max(shape.getBottom(), 0);
        }
        textBlock.setLayoutParams(params);
        invalidate();
    }

    private void next() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (onNext != null) {
            onNext.run();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The dim layer and the cut-out are drawn on their own layer, so clearing the shape shows
        // the screen below rather than a black hole.
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(DIM_COLOR);
        shape.draw(canvas);
        canvas.restoreToCount(saved);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && shape.isTouchInside(event)) {
            next();
        }
        return true;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
