/*
 * Shows a yes/no message dialog with a "don't show anymore" checkbox, and skips it once the user
 * has ticked the box and confirmed. The boolean preference under preferenceKey is both the skip
 * test and the place the checkbox state is saved. The caller's listener is called in three ways:
 * straight away with a null dialog when the dialog is skipped, through saveAndConfirm on yes, and
 * directly on no.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;

public class DontShowAnymoreDialog {

    /**
     * Runs only from the positive button. It saves the checkbox state under preferenceKey before
     * notifying the listener, so an unticked box writes false and keeps the dialog showing next
     * time.
     */
    private static void saveAndConfirm(
            String preferenceKey,
            AppCompatCheckBox checkBox,
            DialogInterface.OnClickListener listener,
            DialogInterface dialog,
            int which) {

        ApplicationPreferences.getInstance().putBoolean(preferenceKey, checkBox.isChecked());

        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    public static void showUnlessDismissed(
            Context context,
            String preferenceKey,
            String titleText,
            String messageText,
            DialogInterface.OnClickListener listener) {

        // The user already chose not to see this dialog again: confirm right away
        if (ApplicationPreferences.getInstance().getBoolean(preferenceKey, false)) {
            // The skipped path passes a null DialogInterface with BUTTON_POSITIVE, so a listener
            // must not use its dialog argument without a null check.
            if (listener != null) {
                listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_message_checkbox, null);
        builder.setView(dialogView);

        AppCompatCheckBox dontShowAnymoreCheckBox = dialogView.findViewById(R.id.dontShowAnymoreCheckBox);

        // Only the yes path saves the checkbox, so ticking the box and then pressing no still
        // shows the dialog next time.
        builder.setPositiveButton(android.R.string.yes, (dialog, which) ->
                saveAndConfirm(preferenceKey, dontShowAnymoreCheckBox, listener, dialog, which)
        );
        // The same listener serves both buttons, so it must tell them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        builder.setNegativeButton(android.R.string.no, listener);

        TextView titleTextView = dialogView.findViewById(R.id.title);
        titleTextView.setText(titleText);

        TextView messageTextView = dialogView.findViewById(R.id.message);
        messageTextView.setText(messageText);

        // With no title, the title row is removed and the layout's icon is shown in its place.
        if (titleText == null) {
            titleTextView.setVisibility(View.GONE);
            dialogView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
        }

        Dialog dialog = builder.create();
        // The window feature is requested on the created dialog before show(), because window
        // features must be set before the content is installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.full_dialog_background);

        dialog.show();
    }
}
