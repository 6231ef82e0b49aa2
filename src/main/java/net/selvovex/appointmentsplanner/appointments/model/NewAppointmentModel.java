/*
 * Writes appointments from the new-appointment screen and reports each outcome to the presenter
 * callback given at construction. Every write goes through the NewAppointmentsManager singleton
 * with a completion callback; the callback tests the error string with Utils.isBlank, logs the
 * saved fields to analytics on success, then calls either onSuccess or onError. Recurring input is
 * either replaced as a series or expanded into occurrences, each shifted by advanceToFreeSlot
 * before the list is saved. A flag decides whether successful single saves also write to the
 * last-appointment store. Conflict checks consult three stores: active appointments, reminders and
 * temporary appointments.
 */
package net.selvovex.appointmentsplanner.appointments.model;

import android.content.Context;

import java.util.List;

import net.selvovex.appointmentsplanner.appointments.NewAppointmentMVP;
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper;
import net.selvovex.appointmentsplanner.datastore.AppointmentsManager;
import net.selvovex.appointmentsplanner.datastore.LastAppointmentDBHelper;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper;
import net.selvovex.appointmentsplanner.datastore.TempAppointmentsDBHelper;
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class NewAppointmentModel implements NewAppointmentMVP.ModelOps {
    /**
     * Must be non-null: it is dereferenced without a check in every completion callback and in
     * updateAppointment's series branch.
     */
    private NewAppointmentMVP.ModelToPresenterOps presenter;
    private Context context;
    /**
     * Starts false, so successful saves record the last appointment until
     * setLastAppointmentSaveDisabled(true) is called; nothing in the class resets it.
     */
    private boolean lastAppointmentSaveDisabled = false;

    public NewAppointmentModel(Context context, NewAppointmentMVP.ModelToPresenterOps presenter) {
        this.presenter = presenter;
        this.context = context;
    }


    public boolean hasConflict(Appointment appointment) {
        // Short-circuits, so reminders and temporary appointments are queried only when the
        // earlier stores report no match.
        return AppointmentsDBHelper.getInstance().existsActiveAppointment(appointment) || RemindersDBHelper.getInstance().hasReminder(appointment)
                || TempAppointmentsDBHelper.getInstance().hasAppointmentAt(appointment);
    }

    public void updateAppointment(final Appointment oldAppointment, final Appointment appointment) {
        // The branch is chosen from the old appointment, not the new one: only an old appointment
        // that is recurring and has a recurring start time gets a series replacement.
        if(oldAppointment.isRecurring() && oldAppointment.getRecurringStartTime() != null) {
            NewAppointmentsManager.Companion.getOrCreateInstance().replaceRecurringAppointments(oldAppointment, appointment, presenter.getRecurrenceType(), new AppointmentsManager.OnCompletation() {
                @Override
                public void onComplete(String error) {
                    // Unlike the single-edit branch, the series path does not call
                    // saveLastAppointment on success.
                    if(Utils.isBlank(error)) {
                        AnalyticsManager.INSTANCE.logAppointmentSavedFields(appointment, true);
                        // Recurrence settings are logged only when isRecurring equals
                        // Boolean.TRUE; false, or null from a boxed result, skips this step.
                        if (Boolean.TRUE.equals(appointment.isRecurring())) {
                            AnalyticsManager.INSTANCE.logAppointmentRecurringSettings(appointment);
                        }
                        presenter.onSuccess();
                    }else{
                        presenter.onError(error);
                    }
                }
            });
        }else {
            NewAppointmentsManager.Companion.getOrCreateInstance().editAppointment(oldAppointment, appointment, new AppointmentsManager.OnCompletation() {
                @Override
                public void onComplete(String error) {
                    if(Utils.isBlank(error)) {
                        // Written before onSuccess so that the presenter's success handling
                        // follows the last-appointment write, subject to
                        // lastAppointmentSaveDisabled.
                        saveLastAppointment(appointment);
                        AnalyticsManager.INSTANCE.logAppointmentSavedFields(appointment, true);
                        if (Boolean.TRUE.equals(appointment.isRecurring())) {
                            AnalyticsManager.INSTANCE.logAppointmentRecurringSettings(appointment);
                        }
                        presenter.onSuccess();
                    }else{
                        presenter.onError(error);
                    }
                }
            });
        }
    }

    // Moves the start time forward one unit at a time until no stored item uses it.
    public void advanceToFreeSlot(Appointment appointment) {
        // The three store singletons are fetched once, outside the loop, rather than on every try.
        AppointmentsDBHelper appHelper = AppointmentsDBHelper.getInstance();
        RemindersDBHelper remHelper = RemindersDBHelper.getInstance();
        TempAppointmentsDBHelper tempHelper = TempAppointmentsDBHelper.getInstance();
        // Caps the search at 1000 steps; if every tried time is taken, the appointment ends 1000
        // units later and the caller is not told.
        int maxTries = 1000;
        for(int i = 0; i < maxTries; i++){
            // The time is bumped before the first check, so even a free start moves; e.g. start
            // 5000 with 5001 free ends at 5001, and the passed object is changed in place.
            appointment.setStartTime(appointment.getStartTime() + 1);
            // Uses the same three-store test as hasConflict; the empty then-branch keeps looping
            // while the time is taken, and the else exits at the first free time.
            if(appHelper.existsActiveAppointment(appointment) || remHelper.hasReminder(appointment) || tempHelper.hasAppointmentAt(appointment)){
            }else break;
        }
    }

    public boolean hasPendingAppointments(){
        int total = NewAppointmentsManager.Companion.getOrCreateInstance().countAppointments();
        // Zero or a negative count from the manager both give false.
        return total > 0;
    }

    public void deleteAppointment(final Appointment appointment){
        // A recurring appointment is expanded and saved as a list of occurrences; any other
        // appointment is saved alone to the current group.
        if(appointment.isRecurring()) {
            List<Appointment> appos = NewAppointmentsManager.Companion.getOrCreateInstance().expandRecurrence(appointment);
            for(Appointment app: appos){
                // Occurrences are checked only against the stores, not against each other within
                // this list.
                advanceToFreeSlot(app);
            }
            NewAppointmentsManager.Companion.getOrCreateInstance().saveAppointments(appos, new AppointmentsManager.OnCompletation() {
                @Override
                public void onComplete(String error) {
                    RLogger.logVerbose("onComplete 3 recurring: " + error);
                    if(Utils.isBlank(error)) {
                        // Analytics gets false here, whereas the update paths pass true.
                        AnalyticsManager.INSTANCE.logAppointmentSavedFields(appointment, false);
                        if (Boolean.TRUE.equals(appointment.isRecurring())) {
                            AnalyticsManager.INSTANCE.logAppointmentRecurringSettings(appointment);
                        }
                        presenter.onSuccess();
                    }else{
                        presenter.onError(error);
                    }
                    RLogger.logVerbose("onComplete: 4 recurring");
                }
            });
        }else {
            NewAppointmentsManager.Companion.getOrCreateInstance().saveAppointmentToCurrentGroup(appointment, new AppointmentsManager.OnCompletation() {
                @Override
                public void onComplete(String error) {
                    RLogger.logVerbose("onComplete 3: " + error);
                    if(Utils.isBlank(error)) {
                        // Runs before saveLastAppointment, and both run before onSuccess; the
                        // recurring branch calls neither.
                        onAppointmentDeleted(appointment);
                        saveLastAppointment(appointment);
                        AnalyticsManager.INSTANCE.logAppointmentSavedFields(appointment, false);
                        if (Boolean.TRUE.equals(appointment.isRecurring())) {
                            AnalyticsManager.INSTANCE.logAppointmentRecurringSettings(appointment);
                        }
                        presenter.onSuccess();
                    }else{
                        presenter.onError(error);
                    }
                    RLogger.logVerbose("onComplete: 4");
                }
            });
        }
    }


    /**
     * Called from the success paths of the single edit, the non-recurring branch of
     * deleteAppointment and updateAppointmentOnly, and never from a recurring branch.
     */
    public void saveLastAppointment(Appointment appointment) {
        if(!lastAppointmentSaveDisabled){
            LastAppointmentDBHelper.getInstance().saveAppointment(appointment);
        }
    }

    /**
     * Runs after a successful non-recurring save. It currently does nothing.
     */
    public void onAppointmentDeleted(Appointment appointment) {

    }

    public void setLastAppointmentSaveDisabled(boolean lastAppointmentSaveDisabled) {
        // The flag is read when a completion callback runs, not when the save starts, so a save
        // still pending at this call sees the new value.
        this.lastAppointmentSaveDisabled = lastAppointmentSaveDisabled;
    }

    /**
     * Saves the appointment to the current group, then on success records the last appointment and
     * reports the save as an update.
     */
    public void updateAppointmentOnly(final Appointment appointment) {
        // Unlike updateAppointment, this never replaces a recurring series, whatever the
        // appointment's recurrence.
        NewAppointmentsManager.Companion.getOrCreateInstance().saveAppointmentToCurrentGroup(appointment, new AppointmentsManager.OnCompletation() {
            @Override
            public void onComplete(String error) {
                if(Utils.isBlank(error)) {
                    saveLastAppointment(appointment);
                    AnalyticsManager.INSTANCE.logAppointmentSavedFields(appointment, true);
                    if (Boolean.TRUE.equals(appointment.isRecurring())) {
                        AnalyticsManager.INSTANCE.logAppointmentRecurringSettings(appointment);
                    }
                    presenter.onSuccess();
                }else{
                    presenter.onError(error);
                }
            }
        });
    }
}
