package net.selvovex.appointmentsplanner.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import net.selvovex.appointmentsplanner.R;

public class StatusDialog {

    public static void showStatusDialog(Context context, int currentStatus, DialogInterface.OnClickListener listener) {
        String title = context.getString(R.string.change_status);
        String optionIncomplete = context.getString(R.string.incomplete);
        String optionComplete = context.getString(R.string.complete);
        String optionDone = context.getString(R.string.done);
        String optionCanceled = context.getString(R.string.canceled);
        String optionPending = context.getString(R.string.pending);

        String[] statusOptions = {optionIncomplete, optionComplete, optionDone, optionCanceled, optionPending};

        int selectedIndex = 0;
        // Statuses 0 to 4 map directly to the option order below. Any other value preselects the
        // first option, incomplete.
        if (currentStatus >= 0 && currentStatus <= 4) {
            selectedIndex = currentStatus;
        }

        RadioItemsDialog.showRadioItemsSimple(context, title, statusOptions, selectedIndex, listener);
    }
}
