package net.selvovex.appointmentsplanner.dialogs;

import android.app.Activity;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.AppointmentsManager;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.utils.Utils;

/**
 * Asks before an appointment is deleted. A recurring appointment gets the choice of this
 * appointment only, this and the following ones, or the whole series; any other one is confirmed
 * with yes/no. An error from the store is shown to the user.
 */
public class DeleteAppointmentDialog {

    private static final int DELETE_THIS_ONLY = 0;
    private static final int DELETE_THIS_AND_NEXT = 1;
    private static final int DELETE_ALL = 2;

    public static void show(final Activity activity, final Appointment appointment) {
        if (Boolean.TRUE.equals(appointment.isRecurring())) {
            RadioItemsDialog.showRadioItems(activity, activity.getString(R.string.updated_recurring_title),
                    activity.getString(R.string.updated_recurring_message), new String[]{
                            activity.getString(R.string._delete_this_only), activity.getString(R.string.delete_this_and_next),
                            activity.getString(R.string.delete_all_appointments)}, DELETE_THIS_ONLY,
                    (dialog, which) -> delete(activity, appointment, which));
        } else {
            YesNoDialog.showTitledMessage(activity, appointment.getTitleConfidentialAware(),
                    activity.getString(R.string.confirm_message), v -> delete(activity, appointment, DELETE_THIS_ONLY));
        }
    }

    private static void delete(Activity activity, Appointment appointment, int scope) {
        AppointmentsManager.OnCompletation onDone = error -> {
            if (!Utils.isBlank(error)) {
                InfoDialog.showMessage(activity, error);
            }
        };
        NewAppointmentsManager manager = NewAppointmentsManager.Companion.getOrCreateInstance();
        if (scope == DELETE_THIS_AND_NEXT) {
            // The manager's series delete keeps the chosen occurrence, so it is deleted after.
            manager.deleteAppointment(appointment, false, error -> {
                if (Utils.isBlank(error)) {
                    manager.updateAppointment(appointment, onDone);
                } else {
                    onDone.onComplete(error);
                }
            });
        } else if (scope == DELETE_ALL) {
            manager.deleteAppointment(appointment, true, onDone);
        } else {
            // updateAppointment is the manager's single-appointment delete.
            manager.updateAppointment(appointment, onDone);
        }
    }
}
