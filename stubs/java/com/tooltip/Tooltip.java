/*
 * Stand-in for the com.tooltip Tooltip library (not served by the build's registry): a small popup with a text
 * next to an anchor view, built with a Builder and shown in a PopupWindow below the anchor.
 */
package com.tooltip;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Builds a text view from the Builder's settings and shows it in a popup below the anchor inside
 * the constructor, so show() both creates and displays it; padding and corner radius scale with
 * screen density, and when requested the popup closes on outside touches or on a click.
 */
public class Tooltip {
    public interface OnDismissListener {
        void onDismiss();
    }

    private final PopupWindow popup;

    private Tooltip(Builder builder) {
        float density = builder.anchor.getResources().getDisplayMetrics().density;
        TextView text = new TextView(builder.anchor.getContext());
        text.setText(builder.text);
        text.setTextColor(builder.textColor);
        int padding = Math.round(8 * density);
        text.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(builder.backgroundColor);
        background.setCornerRadius(4 * density);
        text.setBackground(background);
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // a background lets touches outside reach the window, so a cancelable tooltip closes on them
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(builder.cancelable);
        if (builder.dismissOnClick) text.setOnClickListener(v -> popup.dismiss());
        if (builder.onDismissListener != null) popup.setOnDismissListener(builder.onDismissListener::onDismiss);
        popup.showAsDropDown(builder.anchor);
    }

    public static class Builder {
        private final View anchor;
        private CharSequence text = "";
        private int backgroundColor = Color.DKGRAY;
        private int textColor = Color.WHITE;
        private boolean cancelable;
        private boolean dismissOnClick;
        private OnDismissListener onDismissListener;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        public Tooltip show() {
            return new Tooltip(this);
        }
    }
}
