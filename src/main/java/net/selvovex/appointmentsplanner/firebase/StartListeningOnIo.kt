/*
 * Processes a listener snapshot's changes on the IO dispatcher and clears the refresh flag once
 * the saves return; the notification job launched inside is not awaited.
 */
package net.selvovex.appointmentsplanner.firebase

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.selvovex.appointmentsplanner.MainActivity
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem

internal suspend fun startListeningOnIo(snap: QuerySnapshot?, firebase: RCloudFirebase, item: MyGroupItem) {
    withContext(
        Dispatchers.IO
    ) {
        processNewAppointmentChanges(snap, firebase, item)
    }
    MainActivity.setRefreshRequested(false)
}
