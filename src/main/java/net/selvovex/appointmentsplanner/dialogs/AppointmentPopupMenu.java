/*
 * Builds the popup menu of actions for one appointment and carries out the chosen action.
 * createMenu picks one of two menu layouts depending on whether the status field is shown, hides
 * entries that do not apply, and routes every click to handleMenuItem. Most actions either start
 * NewAppointmentActivity with the appointment as an extra or open a dialog, and some first check
 * the matching permission in ApplicationPreferences and show an info message when it is refused. A
 * status change updates the appointment in place, saves it through the appointments manager, and
 * restores the old status if the save reports an error.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import kotlin.Unit;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.appointments.view.NewAppointmentActivity;
import net.selvovex.appointmentsplanner.datastore.AppointmentsManager;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.reports.tabs.appointments.AppointmentsTabFragment;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.Utils;

public class AppointmentPopupMenu {

    public static PopupMenu createMenu(final Activity activity, View anchorView, Appointment appointment) {
        PopupMenu popup = new PopupMenu(activity, anchorView);
        if(ApplicationPreferences.getInstance().isShowStatusField()) {
            popup.inflate(R.menu.appointment_statuses_menu);
            // The two menu layouts place the copy-to-group entry at different indexes, 3 here and
            // 2 below, so the index must follow the layout that was inflated; it is only visible
            // when more than one group exists.
            popup.getMenu().getItem(3).setVisible(ApplicationPreferences.getInstance().hasMultipleGroups());
        } else {
            popup.inflate(R.menu.appointment_status_less_menu);
            popup.getMenu().getItem(2).setVisible(ApplicationPreferences.getInstance().hasMultipleGroups());
        }
        // The last entry (show on map) only makes sense when an address is set
        popup.getMenu().getItem(popup.getMenu().size()-1).setVisible(!Utils.isBlank(appointment.getAddress()));
        // The lambda captures the activity and appointment, so every later click acts on this
        // exact appointment object.
        popup.setOnMenuItemClickListener(item -> handleMenuItem(activity,appointment,item));
        return popup;
    }

    private static boolean handleMenuItem(Activity activity,Appointment appointment,MenuItem item){
        switch (item.getItemId()) {
            case R.id.check_in:
                // Despite the item id, this action dials the appointment's number, using its
                // confidentiality-aware form.
                Utils.dialNumber(activity,appointment.getNumberConfidentialAware());
                break;
            case R.id.duplicate:
                if (ApplicationPreferences.getInstance().canAddAppointments()) {
                    Intent i = new Intent(activity, NewAppointmentActivity.class);
                    // The copy gets a recurring start time of 0 so it is not tied to the
                    // original's recurrence, and the type extra is 2 here versus 1 for a plain
                    // edit.
                    Appointment appointment1 = appointment.duplicate();
                    appointment1.setRecurringStartTime(0L);
                    i.putExtra("APPOINTMENT", appointment1);
                    i.putExtra("type", 2);
                    activity.startActivity(i);
                } else {
                    // When adding is not allowed, only a message from a string resource is shown
                    // and no activity starts.
                    InfoDialog.showMessage(activity, activity.getString(2131952132));
                }
                break;
            case R.id.delete:
                if (ApplicationPreferences.getInstance().canDeleteAppointment(appointment)) {
                    DeleteAppointmentDialog.show(activity, appointment);
                } else {
                    InfoDialog.showMessage(activity, activity.getString(2131952133));
                }
                break;
            case R.id.edit:
                Intent i = new Intent(activity, NewAppointmentActivity.class);
                i.putExtra("APPOINTMENT", appointment);
                i.putExtra("type", 1);
                activity.startActivity(i);
                break;
            case R.id.copy_to_other_group:
                ArrayList<Appointment> items = new ArrayList<>();
                items.add(appointment);
                // The dialog takes a list, so the single appointment is wrapped in one, and its
                // completion flag is discarded.
                AppointmentsTabFragment.Companion.showCopyToGroupDialog(activity, items, AppointmentPopupMenu::ignoreResult);
                break;
            case R.id.show_on_map:
                Utils.openMap(activity,appointment.getAddressConfidentialAware());
                break;
            case R.id.status:
                if(ApplicationPreferences.getInstance().canEditAppointment(appointment)) {
                    StatusDialog.showStatusDialog(activity, appointment.getStatus(),
                            (dialog,status)-> applyStatus(activity,appointment,dialog,status));
                } else {
                    InfoDialog.showMessage(activity, activity.getString(2131952135));
                }
                break;
            case R.id.stopwatch:
                Utils.sendMessage(activity,appointment.getNumberConfidentialAware());
                break;
            case R.id.share:
                ShareTextDialog.share(activity,appointment);
                break;
        }
        // Every branch, including an unknown id, falls through to false, so no click is reported
        // as consumed.
        return false;
    }

    /**
     * Kotlin callbacks must return Unit, so this method discards the flag and returns the Unit
     * singleton.
     */
    private static Unit ignoreResult(Boolean finished) {
        return Unit.INSTANCE;
    }

    private static void applyStatus(Activity activity, Appointment appointment, DialogInterface dialog, int status) {
        // The status dialog may pass no dialog instance, so dismissing is guarded.
        if(dialog != null) {
            dialog.dismiss();
        }
        // The status is set on the shared instance before saving, so any view holding this object
        // shows the new status while the save runs; it is put back if the save fails.
        final Integer previousStatus = appointment.getStatus();
        appointment.setStatus(status);
        // The same object is passed as both the old and the new appointment, and a completion
        // error message is shown to the user.
        NewAppointmentsManager.Companion.getOrCreateInstance().editAppointment(appointment, appointment, new AppointmentsManager.OnCompletation() {
            @Override
            public void onComplete(String errorMessage) {
                // A null or blank message means the save succeeded and nothing further happens.
                if (!Utils.isBlank(errorMessage)) {
                    appointment.setStatus(previousStatus);
                    // The message is posted to the UI thread because the completion callback may
                    // run on another thread.
                    activity.runOnUiThread(() -> InfoDialog.showMessage(activity, errorMessage));
                }
            }
        });
    }

}
