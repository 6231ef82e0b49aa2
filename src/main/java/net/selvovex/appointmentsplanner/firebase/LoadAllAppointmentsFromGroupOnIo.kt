/*
 * Moves a group's snapshot processing off the main thread by running loadAppointmentsOfGroup on
 * the IO dispatcher and suspending until it finishes.
 */
package net.selvovex.appointmentsplanner.firebase

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem

internal suspend fun loadAllAppointmentsFromGroupOnIo(item: MyGroupItem, snap: QuerySnapshot?, firebase: RCloudFirebase) =
    withContext(Dispatchers.IO) {
    loadAppointmentsOfGroup(item, snap, firebase)
}
