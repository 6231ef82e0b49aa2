/*
 * Saves each appointment in one batch of a group's query snapshot locally and records the last
 * document's update time. It then hands the batch to saveAppointmentsOnMain, which either fetches
 * the next batch or starts listening.
 */
package net.selvovex.appointmentsplanner.firebase

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.selvovex.appointmentsplanner.MainActivity
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger

internal fun loadAppointmentsOfGroup(item: MyGroupItem, snap: QuerySnapshot?, firebase: RCloudFirebase) {
    RLogger.logVerbose("RCloudFirebase loading appointments from group")
    // Results for a group that is no longer the current one are dropped, and the refresh flag is
    // cleared.
    if (item.groupId != ApplicationPreferences.getInstance().currentGroup.groupId) {
        MainActivity.setRefreshRequested(false)
        return
    }

    var last = 0L
    var lastDoc: DocumentSnapshot? = null
    snap?.documents?.forEach {
        val app = it.toObject(Appointment::class.java)!!
        lastDoc = it
        // This value is overwritten on every pass, so only the final document's time reaches
        // updateLastUpdateTimestamp; it is 0 when that time is missing or the snapshot is empty.
        last = app.lastUpdateTimestamp?.time ?: 0L
        NewAppointmentsManager.getInstance().saveAppointmentLocally(app, item, true, false)
    }
    RCloudFirebase.updateLastUpdateTimestamp(firebase, last)

    GlobalScope.launch {
        saveAppointmentsOnMain(snap, firebase, item, lastDoc)
    }
}
