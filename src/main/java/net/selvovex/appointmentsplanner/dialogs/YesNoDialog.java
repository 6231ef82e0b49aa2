/*
 * Builds a confirmation popup from the dialog_yes_no layout with a message, an optional title, yes
 * and no buttons and an optional third button. Each short overload fills in defaults and ends in
 * buildDialog: showMessage and showTitledMessage use the platform No and Yes labels,
 * showWithLabels passes no cancel callback, and showWithTwoActions keeps the third button hidden.
 * The yes, no and third buttons run their callback with a null view, then dismiss the dialog.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.Utils;

/**
 * Popup for two or more button, and the displayed text
 *
 * Third button can be hidden
 */
public class YesNoDialog {

    /**
     * No title is passed, so the header shows the image instead of a title.
     */
    public static void showMessage(Context context, String text, View.OnClickListener listener) {
        showWithLabels(context, null, text, context.getString(android.R.string.no), context.getString(android.R.string.yes), listener);
    }

    public static void showTitledMessage(Context context, String title, String text, View.OnClickListener listener) {
        showWithLabels(context, title, text, context.getString(android.R.string.no), context.getString(android.R.string.yes), listener);
    }

    /**
     * The No button only closes the dialog.
     */
    public static void showWithLabels(Context context, String title, String text, String cancel, String ok, View.OnClickListener listener) {
        showWithTwoActions(context, title, text, cancel, ok, listener, null);
    }

    /**
     * The third button stays hidden and its listener is null, so a back-press cancel runs no
     * callback.
     */
    public static void showWithTwoActions(Context context, String title, String text, String cancel, String okText,
                                           View.OnClickListener listener, View.OnClickListener listenerCancel) {
        buildDialog(context, title, text,
                cancel, okText, listener,
                listenerCancel, null, false);
    }

    public static void buildDialog(Context context, String title, String text, String cancel, String ok,
                                   View.OnClickListener listener, View.OnClickListener listenerCancel,
                                   View.OnClickListener listenerMaybe, boolean showMayBeButton) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context, R.style.DialogTheme);

        // A null parent with attachToRoot false returns the inflated view unattached, for the
        // builder to host.
        ViewGroup viewGroup = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_yes_no, viewGroup, false);

        final TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setText(text);
        final TextView tvHeaderTitle = (TextView) dialogView.findViewById(R.id.sdialog_header_title);

        tvHeaderTitle.setText(title);
        final AppCompatImageView imageHeader = (AppCompatImageView) dialogView.findViewById(R.id.imageHeader);
        // A blank title swaps the text header for the image header.
        if (Utils.isBlank(title)) {
            imageHeader.setVisibility(View.VISIBLE);
            tvHeaderTitle.setVisibility(View.GONE);
        }

        Button btnYes = (Button) dialogView.findViewById(R.id.btnYes);
        btnYes.setText(ok);
        Button btnNo = (Button) dialogView.findViewById(R.id.btnNo);
        btnNo.setText(cancel);

        builder.setView(dialogView);

        // Created before the click handlers so that they can dismiss it.
        Dialog dialog = builder.create();
        // Callbacks receive null rather than the clicked view, so listeners must not rely on their
        // argument; the callback runs before the dismiss.
        btnYes.setOnClickListener((View viewYes) -> {
                    if (listener != null) {
                        listener.onClick(null);
                    }
                    dialog.dismiss();

        });
        btnNo.setOnClickListener((View viewNo) -> {
                    if (listenerCancel != null) {
                        listenerCancel.onClick(null);
                    }
                    dialog.dismiss();
        });

        // A cancel, such as a back press, goes to the third-button listener, not to
        // listenerCancel.
        dialog.setOnCancelListener((DialogInterface interfaceDialog) -> {
                    if (listenerMaybe != null) {
                        listenerMaybe.onClick(null);
                    }
        });

        final Button btnMaybe = (Button) dialogView.findViewById(R.id.btnMaybe);
        // Without the flag, the third button gets no click handler.
        if (showMayBeButton) {
            btnMaybe.setVisibility(View.VISIBLE);
            btnMaybe.setOnClickListener(clickMaybe -> {
                if (listenerMaybe != null) {
                    listenerMaybe.onClick(null);
                }
                dialog.dismiss();
            });
        }
        // Outside taps no longer close the dialog, but back still cancels it through the cancel
        // listener above.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
