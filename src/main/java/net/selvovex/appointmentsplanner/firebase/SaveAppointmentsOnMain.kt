/*
 * On the main thread, this notifies that appointments changed. It then either continues paging a
 * group's load from the last document or, once a batch comes back short, starts the live listener
 * for the group.
 */
package net.selvovex.appointmentsplanner.firebase

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.selvovex.appointmentsplanner.MainActivity
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem

internal suspend fun saveAppointmentsOnMain(
    snap: QuerySnapshot?,
    firebase: RCloudFirebase,
    item: MyGroupItem,
    lastDoc: DocumentSnapshot?
) = withContext(Dispatchers.Main) {
    try {
        AppointmentsDBHelper.getInstance().notifyAppointmentsModified()
        // A batch smaller than 500 documents means everything has been loaded
        if (snap!!.documents.size < 500L) {
            MainActivity.setRefreshRequested(false)
            RCloudFirebase.listenAppointmentsForGroup(firebase, item)
        } else {
            // A full batch means more documents may remain, so loading resumes after lastDoc; a
            // batch of 500 triggers another page, while 499 ends paging.
            RCloudFirebase.loadAppointmentsFromSnapshot(firebase, item, lastDoc)
        }
    } catch (e: Throwable) {
    }
}
