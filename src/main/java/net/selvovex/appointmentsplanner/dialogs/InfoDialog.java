/*
 * Builds custom-layout message dialogs with one or two buttons, all routed through showFullDialog.
 * The convenience methods fill in defaults and pass the button texts and listeners along in
 * crossed order. Each button click runs its listener with a null View and then dismisses the
 * dialog. A back-press cancel also runs the second button's listener, so that listener covers both
 * "exit" and "cancel".
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import net.selvovex.appointmentsplanner.R;

public class InfoDialog {

    /**
     * The listener receives null instead of the clicked view, so it cannot rely on its View
     * argument.
     */
    private static void onOkClicked(View.OnClickListener button1Listener, Dialog dialog, View v) {
        if (button1Listener != null) {
            button1Listener.onClick(null);
        }
        dialog.dismiss();
    }

    private static void onSecondButtonClicked(View.OnClickListener button2Listener, Dialog dialog, View v) {
        if (button2Listener != null) {
            button2Listener.onClick(null);
        }
        dialog.dismiss();
    }

    /**
     * This does not dismiss the dialog, because a cancel already dismisses it. It only makes
     * cancelling behave like pressing the second button.
     */
    private static void onDialogCancelled(View.OnClickListener button2Listener, DialogInterface dialog) {
        if (button2Listener != null) {
            button2Listener.onClick(null);
        }
    }

    /**
     * Gives a single button labelled with the app's own ok string and no listener, so the button
     * only dismisses the dialog.
     */
    public static void showMessage(Context context, String messageText) {
        showCustomMessage(context, null, messageText, null, context.getString(R.string.ok), null);
    }

    /**
     * Trace: showCustomMessage receives okButtonText=null and exitButtonText=ok, and
     * showFullDialog then gets "ok" as the first button's text, null as the second's, and listener
     * on the first button. The result is one visible button that runs listener.
     */
    public static void showMessageWithListener(Context context, String messageText, View.OnClickListener listener) {
        showCustomMessage(context, null, messageText, null, context.getString(android.R.string.ok), listener);
    }

    public static void showTitledMessage(Context context, String title, String message) {
        showCustomMessage(context, title, message, null, context.getString(R.string.ok), null);
    }

    /**
     * The parameter named dontShowAgainListener is passed on as the ok button listener; the ok button
     * shows exitButtonText and the second button, if any, okButtonText.
     */
    public static void showCustomMessage(Context context, String title, String message, String okButtonText, String exitButtonText, View.OnClickListener dontShowAgainListener) {
        showFullDialog(context, title, message, exitButtonText, okButtonText, dontShowAgainListener, null);
    }

    public static void showFullDialog(Context context, String title, String message, String okButtonText, String exitButtonText, View.OnClickListener okButtonListener, View.OnClickListener exitButtonListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.GenericDialogTheme);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_message_info, null, false);

        TextView messageView = dialogView.findViewById(R.id.infoMessage);
        messageView.setText(message);

        TextView titleTextView = dialogView.findViewById(R.id.title);
        titleTextView.setText(title);

        AppCompatImageView icon = dialogView.findViewById(R.id.icon);
        // A null title hides the title view and shows the icon instead.
        if (title == null) {
            icon.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
        }

        Button okButton = dialogView.findViewById(R.id.okButton);
        // Each button shows the text of the listener it runs; the second button stays hidden unless
        // exitButtonText is non-null.
        okButton.setText(okButtonText);

        Button exitButton = dialogView.findViewById(R.id.exitButton);
        // The exit button stays in the layout's default visibility unless a text is given.
        if (exitButtonText != null) {
            exitButton.setText(exitButtonText);
            exitButton.setVisibility(View.VISIBLE);
        }

        alertDialogBuilder.setView(dialogView);

        AlertDialog alertDialog = alertDialogBuilder.create();
        // The dialog is created before the click listeners are set, because each lambda needs the
        // AlertDialog instance to dismiss it.
        okButton.setOnClickListener(v -> onOkClicked(okButtonListener, alertDialog, v));
        exitButton.setOnClickListener(v -> onSecondButtonClicked(exitButtonListener, alertDialog, v));

        // Cancelling is reported through the exit button's listener, so a null exitButtonListener
        // makes a cancel just close the dialog.
        alertDialog.setOnCancelListener(dialog -> onDialogCancelled(exitButtonListener, dialog));

        // Touches outside the dialog are ignored, so only the buttons or the back key close it.
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();
    }
}
