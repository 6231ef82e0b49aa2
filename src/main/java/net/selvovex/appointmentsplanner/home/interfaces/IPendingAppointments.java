/*
 * Callback that the pending appointments adapter calls after each refresh.
 */
package net.selvovex.appointmentsplanner.home.interfaces;

/**
 * Interface for pending appointments data changes
 */
public interface IPendingAppointments {
    void onDataChanged();
}
