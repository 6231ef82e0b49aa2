/*
 * Applies one listener snapshot's document changes for a group to local storage. It then launches
 * a main-thread refresh notification and returns that job without waiting for it.
 */
package net.selvovex.appointmentsplanner.firebase

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.selvovex.appointmentsplanner.MainActivity
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.RLogger

internal fun processNewAppointmentChanges(snap: QuerySnapshot?, firebase: RCloudFirebase, item: MyGroupItem): Job {
    RLogger.logVerbose("Changes: ${snap?.documentChanges?.size}")
    // Each change checks the appointment limit first. Once the limit is reached, the listener is
    // removed, the refresh flag is cleared and only this change is skipped, because
    // return@forEachIndexed moves on to the next change.
    snap?.documentChanges?.forEachIndexed { index, documentChange ->
        if (BillingUtils.isAppointmentLimitReached()) {
            RCloudFirebase.getAppointmentsListener(firebase)?.remove()
            MainActivity.setRefreshRequested(false)
            return@forEachIndexed
        }
        val appointment = documentChange.document.toObject(Appointment::class.java)
        // Added and modified documents both take the same save path, with the same flags as the
        // initial group load.
        when (documentChange.type) {
            DocumentChange.Type.ADDED -> {
                NewAppointmentsManager.getInstance().saveAppointmentLocally(appointment, item, true, false)
            }
            DocumentChange.Type.MODIFIED -> {
                NewAppointmentsManager.getInstance().saveAppointmentLocally(appointment, item, true, false)
            }
            DocumentChange.Type.REMOVED -> {
                // Removed documents are not applied locally here.
            }
        }
        // Only the last change in the batch updates the stored timestamp, and only when that time
        // is positive; with 3 changes, index 2 carries it, even if that change was a removal.
        if (index == snap.documentChanges.size - 1 && (appointment.lastUpdateTimestamp?.time ?: 0L) > 0L) {
            RCloudFirebase.updateLastUpdateTimestamp(firebase, appointment.lastUpdateTimestamp?.time!!)
        }
    }

    return GlobalScope.launch {
        notifyNewAppointmentsOnMain()
    }
}
