/*
 * Vertical LinearLayout with one normal-size floating action button at the bottom and a column of
 * mini sub-buttons above it, shown with a scale animation on expand and hidden on collapse. The
 * layout is the click listener for every button. onClick either runs the alternate main action,
 * expands, or collapses and then forwards the click to the sub-button's listener from
 * subButtonListeners. Sub-buttons are inserted at index 0 so the main button always stays the last
 * child, which expand and collapse rely on. Icons come from setMainButton or setMainButtonStyle;
 * until one of them runs, both icon fields are 0.
 */
package net.selvovex.appointmentsplanner.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import java.util.HashMap;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.Utils;

public class ExpandableFAB extends LinearLayout implements View.OnClickListener {

    private FloatingActionButton mainButton;
    /**
     * Sub-button view to its caller's listener. HashMap lookup on View uses identity, and the main
     * button has no entry.
     */
    private HashMap<View, OnClickListener> subButtonListeners;
    private int buttonMargin;
    private boolean expanded;
    /**
     * When non-null, main-button clicks go only to this listener and never expand or collapse.
     */
    private OnClickListener alternateClickListener;
    /**
     * Last main-button color, reused by addSubButtonWithDefaultColor.
     */
    private int color;
    private int collapseIconRes;
    private int expandIconRes;
    private OnClickListener selectListener;
    /**
     * Never changed in this class, so the animated branches are the ones that run.
     */
    private boolean animateChildren = true;
    private ExpandableChangedListener expandableChangedListener;
    private Context context;

    public ExpandableFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Shrinks the child to zero around its centre over 220 ms after the given delay. fillAfter
     * keeps it at scale 0 once finished. Its visibility stays VISIBLE, so it still takes its place
     * in the column.
     */
    private void animateOut(final View child, long delay) {
        ScaleAnimation scale;
        scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(220);
        scale.setInterpolator(new AccelerateInterpolator());
        scale.setFillEnabled(true);
        scale.setFillAfter(true);
        scale.setStartOffset(delay);
        child.startAnimation(scale);
    }

    /**
     * Grows the child from zero to full size around its centre. fillAfter holds the final
     * full-size frame.
     */
    private void animateIn(View child, long delay) {
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation
                .RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        scale.setDuration(220);
        scale.setInterpolator(new DecelerateInterpolator());
        scale.setStartOffset(delay);
        scale.setFillEnabled(true);
        scale.setFillAfter(true);
        child.startAnimation(scale);
    }

    private void init() {
        // Turning clipping off lets scaled buttons and their shadows draw outside this layout's
        // bounds.
        this.setClipChildren(false);
        this.setClipToPadding(false);
        subButtonListeners = new HashMap<>();
        expanded = false;
        buttonMargin = context.getResources().getDimensionPixelSize(R.dimen.expandable_fab_margin);
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);


        // Inflated from the same layout as the sub-buttons, then switched to normal size.
        mainButton = (FloatingActionButton) LayoutInflater.from(context).inflate(R.layout.expanded_mini_fab, null, false);
        mainButton.setSize(FloatingActionButton.SIZE_NORMAL);
        mainButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Added first, so it becomes the last child once sub-buttons are inserted at index 0.
        addView(mainButton);
        mainButton.setOnClickListener(this);
    }

    public void expand() {
        //Don't do anything if we are already expanded
        if (expanded) {
            return;
        }

        //Update our state
        expanded = true;

        //Update the button
        mainButton.setImageResource(expandIconRes);

        //Count the children (the last one is the main button)
        int n = getChildCount();
        // With only the main button there is nothing to animate, and this early return also skips
        // onExpand.
        if (n == 1) {
            return;
        }

        //Animate the expansion
        for (int i = 0; i < n - 1; i++) {
            View child = getChildAt(i);
            child.setEnabled(true);

            child.setVisibility(View.VISIBLE);

            if (animateChildren) {
                // The delay is 35 * (n - i). With three sub-buttons (n = 4), the top one (i = 0)
                // waits 140 ms and the one nearest the main button (i = 2) waits 70 ms, so buttons
                // appear from the bottom up.
                animateIn(child, /*collapse_speed_each*/ 35 * ((n - i)));
            } else {
                child.setVisibility(View.VISIBLE);
            }
        }

        if (expandableChangedListener != null) {
            expandableChangedListener.onExpand();
        }
    }

    public void setFabIconAfterSelect(int iconRes) {
    }

    public void setMainButtonStyle(int color, int collapseIcon, int expandIcon) {
        setMainButton(color, collapseIcon, expandIcon, null);
    }

    public void setMainButton(int color, int collapseIcon, int expandIcon, OnClickListener listener) {
        this.color = color;
        this.collapseIconRes = collapseIcon;
        this.expandIconRes = expandIcon;

        this.mainButton.setBackgroundTintList(ColorStateList.valueOf(color));
        // Picks the icon that matches the current state, so it is safe to call while expanded.
        mainButton.setImageResource(expanded ? this.expandIconRes : this.collapseIconRes);
        this.selectListener = listener;
    }

    public void addSubButton(int color, int icon, OnClickListener listener) {
        //Create a new button with some default style attributes
        final FloatingActionButton fab = (FloatingActionButton) LayoutInflater.from(context).inflate(R.layout.expanded_mini_fab, null, false);
        fab.setBackgroundColor(color);
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
        fab.setSize(FloatingActionButton.SIZE_MINI);
        fab.setClickable(true);
        fab.setOnClickListener(this);
        fab.setImageResource(icon);

        // Below API 21 elevation is set through the compat call.
        if (Build.VERSION.SDK_INT < 21) {
            fab.setCompatElevation(Utils.dpToPx(context, 2));
        } else {
            fab.setElevation(Utils.dpToPx(context, 2));
        }

        //Prepare layout parameters based on the above styles
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The bottom margin spaces each sub-button from the next button below it.
        params.bottomMargin = buttonMargin;

        fab.setLayoutParams(params);

        //Keep track of the listeners, because otherwise we don't have any access to them
        subButtonListeners.put(fab, listener);
        // Index 0 places the new button at the top of the column.
        addView(fab, 0);
        // If the layout is already expanded, the new button appears at once, without animation.
        if (!expanded) {
            fab.setVisibility(View.GONE);
        }
    }

    public void addSubButtonWithDefaultColor(int icon, OnClickListener listener) {
        addSubButton(color, icon, listener);
    }

    public void collapse() {
        //Don't do anything if we are already collapsed
        if (!expanded) {
            return;
        }

        //Update our state
        expanded = false;
        mainButton.setImageResource(collapseIconRes);

        //Count the children (the last one is the main button)
        int n = getChildCount();
        // Same early return as in expand, so onCollapse is not called when there are no
        // sub-buttons.
        if (n == 1) {
            return;
        }

        //Animate the collapse
        for (int i = 0; i < n - 1; i++) {
            View child = getChildAt(i);
            // Disabled views perform no clicks, so the scaled-away buttons cannot be tapped.
            child.setEnabled(false);

            if (animateChildren) {
                // The delay is 50 * i: the top button (i = 0) starts at once and lower ones
                // follow, so buttons disappear from the top down.
                animateOut(child,  /*collapse_speed_each*/50 *i);
            } else {
                child.setAlpha(0);
                child.setVisibility(View.GONE);
            }
        }

        if (expandableChangedListener != null) {
            expandableChangedListener.onCollapse();
        }
    }

    /**
     * Replaces the main icon and click behaviour until resetMainButton is called.
     */
    public void setAlternateMainButton(int icon, OnClickListener listener) {
        this.alternateClickListener = listener;
        mainButton.setImageResource(icon);
    }

    public void resetMainButton() {
        this.alternateClickListener = null;
        // Restores the icon that matches the current state.
        mainButton.setImageResource(expanded ? expandIconRes : collapseIconRes);
    }

    @Override
    public void onClick(View view) {
        //If the main button was clicked, do the animation and possibly the alt click
        if (view == mainButton) {
            // While expanded with no alternate listener, a main-button click falls through to
            // collapse, and the map lookup finds no listener to forward.
            if (alternateClickListener != null) {
                alternateClickListener.onClick(view);
                return;
            } else if (!expanded) {
                expand();
                return;
            }
        }

        //Collapse first, then forward the click to the sub button's listener
        collapse();
        OnClickListener listener = subButtonListeners.get(view);
        if (listener != null) {
            listener.onClick(view);
        }
    }

    public void setExpandableChangedListener(ExpandableChangedListener expandableChangedListener) {
        this.expandableChangedListener = expandableChangedListener;
    }

    /**
     * Callbacks run right after the state changes and the animations are started, not when the
     * animations finish.
     */
    interface ExpandableChangedListener {
        void onExpand();
        void onCollapse();
    }
}
