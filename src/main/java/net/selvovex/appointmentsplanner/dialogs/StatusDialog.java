/*
 * Shows a single-choice list for changing an appointment's status with the current status
 * preselected, and hands the caller's listener on to RadioItemsDialog.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import net.selvovex.appointmentsplanner.R;

public class StatusDialog {

    public static void showStatusDialog(Context context, int currentStatus, DialogInterface.OnClickListener listener) {
        String title = context.getString(R.string.change_status);
        String optionIncomplete = context.getString(R.string.incomplete);
        String optionComplete = context.getString(R.string.complete);
        String optionNone = context.getString(R.string.none);
        String optionCanceled = context.getString(R.string.canceled);
        String optionPending = context.getString(R.string.pending);

        // The array order must match the status numbering (0 none, 1 pending, 2 canceled, 3
        // complete, 4 incomplete), because the status value is used directly as the preselected
        // index.
        String[] statusOptions = {optionNone, optionPending, optionCanceled, optionComplete, optionIncomplete};

        int selectedIndex = 0;
        // Statuses 0 to 4 (Appointment.STATUS_*) map directly to the option order above. Any other
        // value preselects the first option, none.
        if (currentStatus >= 0 && currentStatus <= 4) {
            selectedIndex = currentStatus;
        }

        RadioItemsDialog.showRadioItemsSimple(context, title, statusOptions, selectedIndex, listener);
    }
}
