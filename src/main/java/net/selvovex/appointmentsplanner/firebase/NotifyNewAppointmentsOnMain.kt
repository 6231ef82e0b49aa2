/*
 * Calls the database helper's notifyAppointmentsRefreshed on the Main dispatcher and suspends the
 * caller until it returns.
 */
package net.selvovex.appointmentsplanner.firebase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper

internal suspend fun notifyNewAppointmentsOnMain() = withContext(Dispatchers.Main) {
    AppointmentsDBHelper.getInstance().notifyAppointmentsRefreshed()
}
