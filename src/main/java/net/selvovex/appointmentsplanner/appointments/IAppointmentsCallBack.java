/*
 * Declares the callbacks a listener receives around a load (start, finish, the loaded list) and
 * for single appointments that are added, updated or removed.
 */
package net.selvovex.appointmentsplanner.appointments;

import java.util.List;

import net.selvovex.appointmentsplanner.appointments.model.Appointment;

public interface IAppointmentsCallBack {
    void onLoadStarted();

    void onLoadFinished();

    void onAppointmentsLoaded(final List<Appointment> appointments);

    void onAppointmentAdded(final Appointment appointment);

    void onAppointmentUpdated(final Appointment appointment);

    void onAppointmentRemoved(final Appointment appointment);
}
