/*
 * Keeps the local appointment, group, holiday, color label and settings data in step with Cloud
 * Firestore for the signed-in account. restartAllListeners, which the constructor runs once,
 * removes the four listener registrations. Then, for each data kind, it either does a full server
 * load or attaches a snapshot listener that asks only for documents newer than a timestamp mark
 * held in ApplicationPreferences. Each full load stores the newest lastUpdateTimestamp it saw, so
 * the next start goes straight to the incremental listener. Group and appointment writes go under
 * the accounts collection, keyed by user email, and under the groups collection, often as batches
 * that touch the owner's copy and every member's copy together. Backup methods copy local
 * appointments, holidays, work schedules, color labels and the settings profile to documents under
 * the account, and read them back.
 */
package net.selvovex.appointmentsplanner.firebase

import android.graphics.Color
import com.google.firebase.Firebase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.firestore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.selvovex.appointmentsplanner.MainActivity
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.datastore.AppointmentsManager
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper
import net.selvovex.appointmentsplanner.datastore.TempAppointmentsDBHelper
import net.selvovex.appointmentsplanner.datastore.TempPersonsDBHelper
import net.selvovex.appointmentsplanner.holidays.view.HolidayCloudItem
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.EmailItem
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.deepCopy
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleCloudItem
import java.util.Date

/**
 * Single shared instance, created through getInstance. Construction already attaches every
 * listener for the currently selected group, so creating it is not free of side effects.
 */
class RCloudFirebase {
    /**
     * Handles for the four live snapshot listeners. Each start method removes the previous
     * registration before assigning a new one, and stopListeners removes all four. A removed
     * registration stays in its field until a start method replaces it.
     */
    private var appointmentsListener: ListenerRegistration? = null
    private var groupsListener: ListenerRegistration? = null
    private var holidaysListener: ListenerRegistration? = null
    private var colorLabelsListener: ListenerRegistration? = null

    /**
     * Set by startBackup before any upload and cleared when its batch completes or when nothing
     * needs uploading. While it is set, another startBackup call reports success without doing
     * anything. It is a plain field, not volatile, and is read and written from task callbacks.
     */
    private var backupInProgress = false

    /**
     * Shared client used by every method here except hasAppointmentsBackup, which reads
     * Firebase.firestore directly.
     */
    private var firestore: FirebaseFirestore = Firebase.firestore

    /**
     * Because this runs on creation, the first getInstance call starts syncing for whatever group
     * is selected at that moment.
     */
    init {
        restartAllListeners()
    }

    // region Cloud timestamps
    internal fun setAppTimestamp(
        timestamp: Long,
        groupId: String? = ApplicationPreferences.getInstance().currentGroup.groupId
    ) {
        // The key embeds the group id, so each group keeps its own mark; a group id of abc gives
        // the key tms_app_abc. A null group id is written into the key as the text null by the
        // string template.
        ApplicationPreferences.getInstance().putLong("tms_app_$groupId", timestamp)
    }

    /**
     * Same per-group key scheme as setAppTimestamp, used for color labels. Its only caller passes
     * no group id, so the key is built from the group selected when the call runs.
     */
    private fun setColorsTimestamp(
        timestamp: Long,
        groupId: String? = ApplicationPreferences.getInstance().currentGroup.groupId
    ) {
        ApplicationPreferences.getInstance().putLong("tms_colors_$groupId", timestamp)
    }

    private fun setHolidaysTimestamp(
        timestamp: Long,
        groupId: String? = ApplicationPreferences.getInstance().currentGroup.groupId
    ) {
        ApplicationPreferences.getInstance().putLong("tms_holidays_$groupId", timestamp)
    }

    /**
     * A single key that is not tied to any group id, because the group list belongs to the account
     * as a whole.
     */
    fun setGroupsTimestamp(timestamp: Long) {
        ApplicationPreferences.getInstance().putLong("tms_groups", timestamp)
    }

    /**
     * Reads the mark for the group selected now. A result of 0 means no load has stored a mark
     * yet, and the start methods use that to choose a full load over an incremental listener.
     */
    private fun getAppointmentsTimestamp(): Long =
        ApplicationPreferences.getInstance().getLong("tms_app_${ApplicationPreferences.getInstance().currentGroup.groupId}", 0L)

    private fun getColorsTimestamp(): Long =
        ApplicationPreferences.getInstance().getLong("tms_colors_${ApplicationPreferences.getInstance().currentGroup.groupId}", 0L)

    private fun getGroupsTimestamp(): Long =
        ApplicationPreferences.getInstance().getLong("tms_groups", 0L)

    private fun getHolidaysTimestamp(): Long =
        ApplicationPreferences.getInstance().getLong("tms_holidays_${ApplicationPreferences.getInstance().currentGroup.groupId}", 0L)

    /**
     * Zeroes the appointment and holiday marks of every cached non-default group, plus the
     * group-list mark, so the next listener start does full loads again. Color label marks are not
     * reset here. Default groups are skipped, and the start methods never sync them.
     */
    fun resetTimestamps() {
        for (group in ApplicationPreferences.getInstance().myGroups) {
            if (!group.isDefault()) {
                setAppTimestamp(0L, group.groupId)
                setHolidaysTimestamp(0L, group.groupId)
            }
        }
        setGroupsTimestamp(0L)
    }
    // endregion

    fun isBackupInProgress(): Boolean = backupInProgress

    /**
     * Only snapshot listeners are removed here. One-shot get requests that are already sent still
     * deliver their callbacks afterwards, and a paged load stops only through its own group check.
     */
    fun stopListeners() {
        appointmentsListener?.remove()
        groupsListener?.remove()
        holidaysListener?.remove()
        colorLabelsListener?.remove()
        MainActivity.setRefreshRequested(false)
    }

    /**
     * Public alias that simply delegates to restartAllListeners.
     */
    fun restartListeners() {
        restartAllListeners()
    }

    /**
     * Stopping first ensures no old registration survives. Each start method then reads the
     * selected group from ApplicationPreferences, so calling this after the selected group changes
     * moves every listener to the new group. The holiday start also triggers the holiday and work
     * schedule backups, and the last two calls are one-off uploads that make their own checks.
     */
    fun restartAllListeners() {
        stopListeners()
        startListeningAppointmentsUpdates()
        startListeningGroupsUpdates()
        startListeningHolidaysUpdates()
        startListeningColorLabelsUpdates()
        updateFcmToken()
        postSettingsProfileIfNeeded()
    }

    /**
     * Turns an error into a localized message for the caller. Three Firestore codes each map to
     * their own string resource; any other code, a throwable that is not a
     * FirebaseFirestoreException, or null all fall through to the fallback resource. The callback
     * runs exactly once on every path.
     */
    private fun handleCloudError(e: Throwable?, onCompletation: AppointmentsManager.OnCompletation) {
        if (e is FirebaseFirestoreException) {
            if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                onCompletation.onComplete(MainApplication.appContext.getString(2131952136))
                return
            }
            if (e.code == FirebaseFirestoreException.Code.UNAUTHENTICATED) {
                onCompletation.onComplete(MainApplication.appContext.getString(2131951897))
                return
            }
            if (e.code == FirebaseFirestoreException.Code.NOT_FOUND) {
                onCompletation.onComplete(MainApplication.appContext.getString(2131951892))
                return
            }
        }
        onCompletation.onComplete(MainApplication.appContext.getString(2131952112))
    }

    // region Appointments listener
    private fun startListeningAppointmentsUpdates() {
        // The old listener is removed before the checks. Calling this while signed out, in the
        // default group, or with sync disabled by BillingUtils therefore also switches appointment
        // sync off.
        appointmentsListener?.remove()

        val myGroup = ApplicationPreferences.getInstance().currentGroup

        if (RFirebaseAuth.getInstance().isSignedIn() && !myGroup.isDefault() && !BillingUtils.isSyncDisabled()) {
            // A zero mark means no page has stored a timestamp yet, so every non-deleted
            // appointment is fetched page by page. Otherwise only documents changed after the mark
            // are listened for, and that includes deleted ones.
            if (getAppointmentsTimestamp() <= 0L) {
                loadAllAppointmentsFromGroup(myGroup)
            } else {
                startListeningNewAppointments(myGroup)
            }
        }
    }

    /**
     * The first call passes lastDocument as null; each later call passes the last document of the
     * previous page as the cursor. Pages are ordered by lastUpdateTimestamp ascending, so the mark
     * stored after each page is the newest seen so far. A start method that runs after the load is
     * interrupted finds a non-zero mark and listens from there instead of starting over.
     */
    private fun loadAllAppointmentsFromGroup(myGroup: MyGroupItem, lastDocument: DocumentSnapshot? = null) {
        MainActivity.setRefreshRequested(true)
        val query = firestore
            .collection("groups").document(myGroup.groupId ?: "")
            .collection("appointments")
            .whereEqualTo("deleted", false)
            .orderBy("lastUpdateTimestamp", Query.Direction.ASCENDING)
        // With a subscription, pages hold 500 documents and move forward with the cursor. Without
        // one, a call that carries a cursor returns at once, but a page limited to 20 never
        // reaches 500, so no such call is made.
        val pageQuery = if (BillingUtils.hasActiveSubscription()) {
            (if (lastDocument != null) query.startAfter(lastDocument) else query).limit(500)
        } else {
            // without a subscription only a first page of 20 appointments is loaded
            if (lastDocument != null) return
            query.limit(20)
        }
        // Source.SERVER skips the local cache, so the request fails when the device is offline.
        // The failure listener then clears the indicator and stores no mark.
        pageQuery.get(Source.SERVER)
            .addOnSuccessListener { snapshot ->
                GlobalScope.launch {
                    val documents = snapshot.documents
                    for (document in documents) {
                        // A document for which toObject returns null is skipped and not counted as
                        // an error.
                        val appointment = document.toObject(Appointment::class.java) ?: continue
                        TempAppointmentsDBHelper.getInstance().addAppointment(appointment, appointment.startTime.toString(), false)
                        TempPersonsDBHelper.getInstance().saveAppointment(appointment)
                    }
                    // Because of the ascending order, the last document of the page is the newest
                    // one. An empty page leaves the mark untouched, so a group with no
                    // appointments keeps 0 and repeats the full load on every start.
                    documents.lastOrNull()?.getDate("lastUpdateTimestamp")?.let {
                        setAppTimestamp(it.time, myGroup.groupId)
                    }
                    // A page that comes back with exactly 500 documents may not be the last one,
                    // so the next page is requested. For example, 1,234 documents are fetched as
                    // 500, 500 and 234. Only the short final page triggers notifyChanged and
                    // starts the listener.
                    // A load for a group that is no longer selected stops here.
                    if (ApplicationPreferences.getInstance().currentGroup.groupId != myGroup.groupId) return@launch
                    if (documents.size >= 500) {
                        loadAllAppointmentsFromGroup(myGroup, documents.last())
                    } else {
                        withContext(Dispatchers.Main) {
                            AppointmentsDBHelper.getInstance().notifyAppointmentsModified()
                            MainActivity.setRefreshRequested(false)
                        }
                        // This call runs on the background coroutine, outside withContext. It
                        // reads the mark that was just stored, so the listener only receives
                        // documents changed after the last one loaded.
                        startListeningNewAppointments(myGroup)
                    }
                }
            }
            .addOnFailureListener { exception ->
                RLogger.logException(exception)
                MainActivity.setRefreshRequested(false)
            }
    }

    /**
     * The query has a strict lower bound on lastUpdateTimestamp and no deleted filter, so soft
     * deletes also arrive here. The bound is fixed when the listener is attached, and every
     * snapshot carries all matching documents rather than only the changed ones. Each snapshot
     * therefore writes everything after the bound into the temp stores again, up to the limit of
     * 500.
     */
    private fun startListeningNewAppointments(myGroup: MyGroupItem) {
        appointmentsListener?.remove()

        appointmentsListener = firestore
            .collection("groups").document(myGroup.groupId ?: "")
            .collection("appointments")
            .whereGreaterThan("lastUpdateTimestamp", Date(getAppointmentsTimestamp()))
            .orderBy("lastUpdateTimestamp", Query.Direction.ASCENDING)
            .limit(500)
            .addSnapshotListener(MetadataChanges.EXCLUDE) { snapshot, e ->
                if (e != null) {
                    RLogger.logException(e)
                    return@addSnapshotListener
                }

                RLogger.log("RCloudFirebase new appointments")
                // The indicator is switched on for every snapshot, including the first one
                // delivered on attach, even when that snapshot holds no documents.
                MainActivity.setRefreshRequested(true)

                GlobalScope.launch {
                    // A null snapshot is treated as an empty page: nothing is written and the mark
                    // stays as it is.
                    val documents = snapshot?.documents.orEmpty()
                    for (document in documents) {
                        val appointment = document.toObject(Appointment::class.java) ?: continue
                        TempAppointmentsDBHelper.getInstance().addAppointment(appointment, appointment.startTime.toString(), false)
                        TempPersonsDBHelper.getInstance().saveAppointment(appointment)
                    }
                    // When the snapshot is empty the mark is not changed, so a re-attach would
                    // keep the same lower bound.
                    documents.lastOrNull()?.getDate("lastUpdateTimestamp")?.let {
                        setAppTimestamp(it.time, myGroup.groupId)
                    }
                    withContext(Dispatchers.Main) {
                        AppointmentsDBHelper.getInstance().notifyAppointmentsModified()
                        MainActivity.setRefreshRequested(false)
                        // A full page may hide newer changes, so the listener is attached again
                        // from the moved lower bound.
                        if (documents.size >= 500 && ApplicationPreferences.getInstance().currentGroup.groupId == myGroup.groupId) {
                            startListeningNewAppointments(myGroup)
                        }
                    }
                }
            }
    }
    // endregion

    // region Groups listener
    fun startListeningGroupsUpdates() {
        // Only a sign-in is required here. Unlike the appointment and holiday paths, the selected
        // group and the billing state are not checked.
        groupsListener?.remove()

        if (RFirebaseAuth.getInstance().isSignedIn()) {
            // The change listener is used at once only when a previous full load both set the
            // timestamp and left cached groups. Otherwise the whole group list is fetched again first.
            if (getGroupsTimestamp() > 0L && !ApplicationPreferences.getInstance().myGroups.isEmpty()) {
                // The change listener starts directly only when a full load has already set the
                // mark and left cached groups, as the comment above says.
                listenForGroupChanges()
            } else {
                // loadGroups calls its callback on success, on an empty result and on failure, so
                // a listener is attached in every case. After a failed first load the mark is
                // still 0, and the listener then covers every group document.
                loadGroups { listenForGroupChanges() }
            }
        }
    }

    private fun listenForGroupChanges() {
        // userEmail must be set before this runs, because the !! throws on null.
        groupsListener?.remove()

        // Every change after the mark triggers a reload of the whole list rather than applying the
        // single change. loadGroups moves the mark forward, but this listener keeps the bound it
        // had when attached.
        groupsListener = firestore.collection("accounts")
            .document(ApplicationPreferences.getInstance().userEmail!!)
            .collection("groups")
            .whereGreaterThan("lastUpdateTimestamp", Date(getGroupsTimestamp()))
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    RLogger.logException(e)
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    val changes = snapshot.documentChanges
                    // On attach, the first snapshot lists every matching document as added. It
                    // therefore triggers a reload only when something is newer than the mark.
                    if (changes != null && !changes.isEmpty()) {
                        loadGroups()
                    }
                }
            }
    }

    /**
     * Fetches all group documents of the account from the server in update order. The cached list
     * is replaced with the groups not marked deleted, and holidays are then loaded for each kept
     * group. The callback receives the kept groups; an empty list when the account has no group
     * documents, is signed out or has no email; or null when the request fails.
     */
    fun loadGroups(callback: ((List<MyGroupItem>?) -> Unit)? = null) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance()?.userEmail != null) {
                firestore.collection("accounts")
                    .document(ApplicationPreferences.getInstance()?.userEmail!!)
                    .collection("groups")
                    .orderBy("lastUpdateTimestamp", Query.Direction.ASCENDING)
                    .get(Source.SERVER)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            RLogger.log("RCloudFirebase loaded groups")
                            val result = task.result
                            // The decision uses the raw document count. When every document is
                            // marked deleted, the cached list becomes empty but the selected group
                            // is not reset, unlike the no-documents branch below.
                            if ((result?.documents?.size ?: 0) > 0) {
                                val groups = ArrayList<MyGroupItem>()
                                // A one-off query result lists every document once as added, in
                                // result order. The index therefore lines up with documents, and
                                // the last index is the newest document.
                                result?.documentChanges?.forEachIndexed { index, change ->
                                    val group = change.document.toObject(MyGroupItem::class.java)
                                    if (group.deleted != true) {
                                        groups.add(group)
                                    }
                                    // The object was already added to the list above, so filling
                                    // in the document id here also fixes the entry in the list.
                                    if (group.groupId.isNullOrEmpty()) {
                                        group.groupId = change.document.id
                                    }
                                    // With three documents, the mark is set at index 2 from the
                                    // newest one, even if that group is marked deleted. A missing
                                    // timestamp stores 0, which makes the next start do a full
                                    // load again.
                                    if (index == result.documents.size - 1) {
                                        setGroupsTimestamp(group.lastUpdateTimestamp?.time ?: 0L)
                                    }
                                }
                                // The callback runs before the holiday loads start. Those loads
                                // are started for every kept group, not only the selected one, and
                                // each needs a non-null groupId, which the fill-in above provides.
                                ApplicationPreferences.getInstance().myGroups = groups
                                callback?.invoke(groups)
                                for (group in groups) {
                                    loadHolidays(group.groupId!!)
                                }
                            } else {
                                // Reached only when the account has no group documents at all. It
                                // clears the cache and the selected group, then reports an empty
                                // list.
                                ApplicationPreferences.getInstance().clearMyGroups()
                                ApplicationPreferences.getInstance().resetSelectedGroup()
                                callback?.invoke(emptyList())
                            }
                        } else {
                            callback?.invoke(null)
                        }
                    }
                return
            }
        }
        // Reached when signed out or without an email. The callback still runs with an empty list,
        // so callers waiting on it can continue.
        callback?.invoke(emptyList())
    }
    // endregion

    // region Holidays listener
    fun startListeningHolidaysUpdates() {
        // Unlike the appointment path, the billing state is not checked here.
        holidaysListener?.remove()

        val myGroup = ApplicationPreferences.getInstance().currentGroup
        if (RFirebaseAuth.getInstance().isSignedIn() && !myGroup.isDefault()) {
            // Without a mark, only a one-off load runs and no listener is attached by this call.
            // The listener is attached on a later start, once that load has stored a mark.
            if (getHolidaysTimestamp() > 0L) {
                listenForHolidayChanges(myGroup)
            } else {
                loadHolidays(myGroup.groupId!!)
            }
        }

        // These two backups run whether or not the user is signed in or in the default group; each
        // makes its own sign-in check.
        backupHolidaysIfNeeded()
        backupWorkScheduleIfNeeded()
    }

    private fun listenForHolidayChanges(myGroup: MyGroupItem) {
        // Every change newer than the mark reloads all holiday documents of the group rather than
        // applying the change alone.
        holidaysListener?.remove()

        holidaysListener = firestore
            .collection("groups").document(myGroup.groupId ?: "")
            .collection("holidays")
            .whereGreaterThan("lastUpdateTimestamp", Date(getHolidaysTimestamp()))
            .orderBy("lastUpdateTimestamp", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    RLogger.logException(e)
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    val changes = snapshot.documentChanges
                    if (changes != null && !changes.isEmpty()) {
                        loadHolidays(myGroup.groupId!!)
                    }
                }
            }
    }

    /**
     * Each document in the group's holidays collection holds a list of holidays. All of these
     * lists are joined into one list for the group, in the update order of their documents, and
     * duplicates across documents are kept. The block holds the instance lock, which it shares
     * with loadColorLabelsForGroup's completion, while it writes preferences.
     */
    fun loadHolidays(groupId: String, callback: ((List<HolidayItem>?) -> Unit)? = null) {
        firestore.collection("groups").document(groupId)
            .collection("holidays")
            .orderBy("lastUpdateTimestamp", Query.Direction.ASCENDING)
            .get(Source.SERVER)
            .addOnCompleteListener { task ->
                synchronized(this@RCloudFirebase) {
                    if (task.isSuccessful) {
                        RLogger.log("RCloudFirebase holidaysLoaded")
                        val result = task.result
                        if ((result?.documents?.size ?: 0) > 0) {
                            val holidays = ArrayList<HolidayItem>()
                            result?.documentChanges?.forEachIndexed { index, change ->
                                val holidayCloudItem = change.document.toObject(HolidayCloudItem::class.java)
                                holidayCloudItem.holidays?.forEach { holidays.add(it) }
                                if (index == result.documents.size - 1) {
                                    // The mark is written with the explicit groupId, so a load for
                                    // a group other than the selected one updates that group's own
                                    // key.
                                    setHolidaysTimestamp(holidayCloudItem.lastUpdateTimestamp?.time ?: 0L, groupId)
                                }
                            }
                            // The holidays are saved before the refresh notification, so code
                            // reacting to the refresh reads the new list.
                            ApplicationPreferences.getInstance().setGroupHolidays(holidays, groupId)
                            AppointmentsDBHelper.getInstance().notifyAppointmentsRefreshed()
                            callback?.invoke(holidays)
                        } else {
                            // A group with no holiday documents gets removeGroupData called for
                            // its id, and the callback receives an empty list.
                            ApplicationPreferences.getInstance().removeGroupData(groupId)
                            callback?.invoke(emptyList())
                        }
                    } else {
                        // A failed request leaves the stored holidays and the mark untouched and
                        // reports null.
                        callback?.invoke(null)
                    }
                }
            }
    }
    // endregion

    // region Color labels listener
    fun startListeningColorLabelsUpdates() {
        // Without a mark, the labels are loaded first and the listener is attached from the
        // callback. The callback runs even when the load fails or finds nothing; the mark is then
        // still 0, so the listener covers every label.
        colorLabelsListener?.remove()

        val myGroup = ApplicationPreferences.getInstance().currentGroup
        if (RFirebaseAuth.getInstance().isSignedIn() && !myGroup.isDefault()) {
            if (getColorsTimestamp() > 0L) {
                listenForColorLabelChanges(myGroup.groupId)
            } else {
                loadColorLabelsForGroup(myGroup.groupId!!) {
                    listenForColorLabelChanges(myGroup.groupId)
                }
            }
        }
    }

    /**
     * Loads every label of the group and stores them in a map keyed by their color text, which
     * replaces the group's entry in colorLabels and is saved. Two labels with the same color
     * collapse into the later one in update order, and a label without a color is keyed by an
     * empty string. The callback receives the map, an empty map when there are no documents (the
     * stored entry is then left as it was), or null on failure.
     */
    private fun loadColorLabelsForGroup(
        groupId: String,
        callback: ((HashMap<String, ColorLabelCloudItem>?) -> Unit)? = null
    ) {
        RLogger.log("loadColorLabelsForGroup $groupId")
        firestore.collection("groups").document(groupId)
            .collection("settings").document("colors")
            .collection("labels")
            .orderBy("lastUpdateTimestamp", Query.Direction.ASCENDING)
            .get(Source.SERVER)
            .addOnCompleteListener { task ->
                synchronized(this@RCloudFirebase) {
                    if (task.isSuccessful) {
                        RLogger.log("RCloudFirebase holidaysLoaded")
                        val result = task.result
                        if ((result?.documents?.size ?: 0) > 0) {
                            val labels = ArrayList<ColorLabelCloudItem>()
                            result?.documentChanges?.forEachIndexed { index, change ->
                                val label = change.document.toObject(ColorLabelCloudItem::class.java)
                                labels.add(label)
                                if (index == result.documents.size - 1) {
                                    setColorsTimestamp(label.lastUpdateTimestamp?.time ?: 0L)
                                }
                            }
                            val colorsMap = HashMap<String, ColorLabelCloudItem>()
                            for (label in labels) {
                                colorsMap[label.color ?: ""] = label
                            }
                            ApplicationPreferences.getInstance().colorLabels[groupId] = colorsMap
                            ApplicationPreferences.getInstance().saveColorLabels()
                            callback?.invoke(colorsMap)
                        } else {
                            callback?.invoke(HashMap())
                        }
                    } else {
                        callback?.invoke(null)
                    }
                }
            }
    }

    private fun listenForColorLabelChanges(groupId: String?) {
        // With a null groupId, no listener is attached, and the previous one has already been
        // removed by the line below.
        RLogger.log("startListeningColorLabelsUpdates $groupId")
        colorLabelsListener?.remove()

        if (groupId != null) {
            colorLabelsListener = firestore
                .collection("groups").document(groupId)
                .collection("settings").document("colors")
                .collection("labels")
                .whereGreaterThan("lastUpdateTimestamp", Date(getColorsTimestamp()))
                .orderBy("lastUpdateTimestamp", Query.Direction.ASCENDING)
                .addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        RLogger.logException(e)
                        return@addSnapshotListener
                    }

                    if (snapshot != null) {
                        val changes = snapshot.documentChanges
                        if (changes != null && !changes.isEmpty()) {
                            loadColorLabelsForGroup(groupId)
                        }
                    }
                }
        }
    }

    /**
     * Writes one label into the selected group, using its color text as the document id. Posting
     * the same color again replaces the earlier document, since set without merge overwrites the
     * whole document. When signed out, without an email, with a null or empty color, or in the
     * default group, nothing is written and the callback receives false.
     */
    fun postColorLabel(color: ColorLabelCloudItem, callback: ((Boolean) -> Unit)?) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance().userEmail != null) {
                val colorValue = color.color
                if (colorValue != null && colorValue.length != 0 && !ApplicationPreferences.getInstance().isDefaultGroup) {
                    val groupId = ApplicationPreferences.getInstance().currentGroup.groupId!!
                    firestore.collection("groups").document(groupId)
                        .collection("settings").document("colors")
                        .collection("labels")
                        .document(color.color!!)
                        .set(color)
                        .addOnCompleteListener { task -> callback?.invoke(task.isSuccessful) }
                    return
                }
            }
        }
        callback?.invoke(false)
    }

    /**
     * Uploads only labels whose colors are in the changed list and that exist in the map stored
     * under MyGroupItem.DEFAULT_CREATED_BY, writing them under the account's settings. If two
     * colors are marked changed but only one has a stored label, one document is written and, on
     * success, both marks are cleared. When nothing qualifies or the user is signed out, the
     * callback is never called.
     */
    fun backupColorLabels(callback: ((Boolean) -> Unit)? = null) {
        val changedColors = ApplicationPreferences.getInstance().changedColorLabels
        if (RFirebaseAuth.getInstance().isSignedIn() && ApplicationPreferences.getInstance().userEmail != null && !changedColors.isEmpty()) {
            val email = ApplicationPreferences.getInstance().userEmail ?: ""
            val labels = ArrayList<ColorLabelCloudItem>()
            val colorsMap = ApplicationPreferences.getInstance().colorLabels[MyGroupItem.DEFAULT_CREATED_BY] ?: HashMap()
            for (color in changedColors) {
                val label = colorsMap[color]
                if (label != null) {
                    labels.add(label)
                }
            }
            if (labels.isEmpty()) return

            firestore.runBatch { batch ->
                for (label in labels) {
                    batch.set(
                        firestore.collection("accounts").document(email)
                            .collection("settings").document("colors")
                            .collection("labels").document(label.color ?: ""),
                        label
                    )
                }
            }.addOnCompleteListener { task ->
                if (task.exception == null) {
                    ApplicationPreferences.getInstance().clearChangedColorLabels()
                    callback?.invoke(true)
                } else {
                    callback?.invoke(false)
                }
            }
        }
    }

    /**
     * Merges the account's backed-up labels into the map under MyGroupItem.DEFAULT_CREATED_BY. A
     * backup label overwrites a local label with the same color, and local labels that have no
     * backup copy stay. An empty backup still reports true. The callback is not called when signed
     * out, when there is no email, or when the merge throws, since the catch only prints the
     * trace.
     */
    fun loadColorLabelsBackup(callback: ((Boolean) -> Unit)? = null) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance().userEmail != null) {
                firestore.collection("accounts").document(ApplicationPreferences.getInstance().userEmail!!)
                    .collection("settings").document("colors")
                    .collection("labels")
                    .get(Source.SERVER)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            try {
                                RLogger.log("RCloudFirebase loadColorLabelsBackup")
                                val result = task.result
                                if ((result?.documents?.size ?: 0) > 0) {
                                    val labels = ArrayList<ColorLabelCloudItem>()
                                    result?.documentChanges?.forEach { change ->
                                        labels.add(change.document.toObject(ColorLabelCloudItem::class.java))
                                    }
                                    // When no map exists yet, a new one is created and stored
                                    // below. Otherwise the existing map is filled in place and
                                    // then put back under the same key.
                                    val colorsMap = ApplicationPreferences.getInstance().colorLabels[MyGroupItem.DEFAULT_CREATED_BY]
                                        ?: HashMap()
                                    for (label in labels) {
                                        colorsMap[label.color ?: ""] = label
                                    }
                                    ApplicationPreferences.getInstance().colorLabels[MyGroupItem.DEFAULT_CREATED_BY] = colorsMap
                                    ApplicationPreferences.getInstance().saveColorLabels()
                                    callback?.invoke(true)
                                } else {
                                    callback?.invoke(true)
                                }
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        } else {
                            callback?.invoke(false)
                        }
                    }
            }
        }
    }
    // endregion

    // region Groups
    fun createGroup(groupName: String, callback: (MyGroupItem?) -> Unit) {
        // The group document is created with an id chosen by Firestore, and that id is then
        // written into its groupId field. The callback receives the group after that second write
        // completes, whether or not the write succeeded. It receives null when signed out, without
        // an email, or when the add fails.
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance()?.userEmail != null) {
                val group = MyGroupItem(groupName, ApplicationPreferences.getInstance().userEmail!!, "")
                firestore.collection("accounts").document(ApplicationPreferences.getInstance()?.userEmail!!)
                    .collection("groups")
                    .add(group)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // The id is copied into the local object before the update, so the
                            // returned group carries it even if the update fails.
                            group.groupId = task.result?.id ?: ""
                            RLogger.log("Created group Id: " + group.groupId)
                            firestore.collection("accounts").document(ApplicationPreferences.getInstance()?.userEmail!!)
                                .collection("groups").document(task.result?.id!!)
                                .update("groupId", task.result?.id)
                                .addOnCompleteListener { callback(group) }
                        } else {
                            callback(null)
                        }
                    }
                return
            }
        }
        callback(null)
    }

    /**
     * Appends the email to the member list. One batch then updates the owner's copy and writes a
     * full copy into the invited account, flagged as not accepted and editable. The caller's
     * groupItem is changed before the batch runs, so it still lists the new email if the batch
     * fails. An email that is already present is appended a second time.
     */
    fun addEmailToGroup(groupItem: MyGroupItem, email: String, callback: (Boolean) -> Unit) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance()?.userEmail != null) {
                val emails = ArrayList<EmailItem>()
                val currentEmails = groupItem.emails
                if (currentEmails != null) {
                    emails.addAll(currentEmails)
                }
                emails.add(EmailItem(email, true))
                groupItem.emails = emails
                val myGroupReference = firestore.collection("accounts").document(ApplicationPreferences.getInstance()?.userEmail!!)
                    .collection("groups").document(groupItem.groupId!!)
                val sharedGroupReference = firestore.collection("accounts").document(email)
                    .collection("groups").document(groupItem.groupId!!)
                // The copy is taken after the list is updated, so the invitee's copy also lists
                // the invitee. The two flags are set on the object returned by deepCopy, not on
                // groupItem.
                val sharedGroup = groupItem.deepCopy()
                sharedGroup.accepted = false
                sharedGroup.canEdit = true
                // The batch commits both writes or neither. The server timestamp makes the owner's
                // change pass the lastUpdateTimestamp filter of the group listener, and the
                // current locale language is stored alongside it.
                firestore.runBatch { batch ->
                    batch.update(
                        myGroupReference,
                        hashMapOf(
                            "emails" to groupItem.emails,
                            "lastUpdateTimestamp" to FieldValue.serverTimestamp(),
                            "language" to ApplicationPreferences.getInstance().locale.language
                        )
                    )
                    batch.set(sharedGroupReference, sharedGroup)
                }.addOnCompleteListener { task ->
                    if (task.exception == null) callback(true) else callback(false)
                }
                return
            }
        }
        callback(false)
    }

    /**
     * Removes every entry matching the email from the member list. One batch then updates the
     * owner's copy and overwrites the removed account's copy with one flagged deleted, not
     * editable and not accepted. Because that copy is written with set, the document is created if
     * it did not exist yet.
     */
    fun removeEmailFromGroup(groupItem: MyGroupItem, email: String, callback: (Boolean) -> Unit) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance()?.userEmail != null) {
                val emails = ArrayList<EmailItem>()
                groupItem.emails?.forEach { emailItem ->
                    if (emailItem.email != email) {
                        emails.add(emailItem)
                    }
                }
                groupItem.emails = emails
                val removedGroup = groupItem.deepCopy()
                removedGroup.deleted = true
                removedGroup.canEdit = false
                removedGroup.accepted = false
                val myGroupReference = firestore.collection("accounts").document(ApplicationPreferences.getInstance()?.userEmail!!)
                    .collection("groups").document(groupItem.groupId!!)
                val removedGroupReference = firestore.collection("accounts").document(email)
                    .collection("groups").document(groupItem.groupId!!)
                firestore.runBatch { batch ->
                    batch.update(
                        myGroupReference,
                        hashMapOf("emails" to groupItem.emails, "lastUpdateTimestamp" to FieldValue.serverTimestamp())
                    )
                    batch.set(removedGroupReference, removedGroup)
                }.addOnCompleteListener { task ->
                    if (task.exception == null) callback(true) else callback(false)
                }
                return
            }
        }
        callback(false)
    }

    /**
     * Copies the new values into the matching member entry of the local list. Both the owner's
     * copy and that member's copy are then updated, with canEdit taken from the given email item.
     * update needs an existing document, so a member without one makes the whole batch fail.
     */
    fun updateEmailInGroup(groupItem: MyGroupItem, email: EmailItem, callback: (Boolean) -> Unit) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance()?.userEmail != null) {
                groupItem.emails?.forEach { emailItem ->
                    if (emailItem.email == email.email) {
                        emailItem.copyValues(email)
                    }
                }
                val myGroupReference = firestore.collection("accounts").document(ApplicationPreferences.getInstance()?.userEmail!!)
                    .collection("groups").document(groupItem.groupId!!)
                val sharedGroupReference = firestore.collection("accounts").document(email.email)
                    .collection("groups").document(groupItem.groupId!!)
                firestore.runBatch { batch ->
                    batch.update(
                        myGroupReference,
                        hashMapOf("emails" to groupItem.emails, "lastUpdateTimestamp" to FieldValue.serverTimestamp())
                    )
                    batch.update(
                        sharedGroupReference,
                        hashMapOf(
                            "canEdit" to email.canEdit,
                            "emails" to groupItem.emails,
                            "lastUpdateTimestamp" to FieldValue.serverTimestamp()
                        )
                    )
                }.addOnCompleteListener { task ->
                    if (task.exception == null) callback(true) else callback(false)
                }
                return
            }
        }
        callback(false)
    }

    /**
     * A soft delete: each member's copy and the owner's copy get deleted set to true plus a server
     * timestamp, in one batch, and no document is removed. Only the caller's copy also gets
     * accepted set to false. A member whose document is missing fails the whole batch, since
     * update needs an existing document.
     */
    fun deleteGroup(groupItem: MyGroupItem, callback: (Boolean) -> Unit) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance()?.userEmail != null) {
                firestore.runBatch { batch ->
                    groupItem.emails?.forEach { emailItem ->
                        batch.update(
                            firestore.collection("accounts").document(emailItem.email)
                                .collection("groups").document(groupItem.groupId!!),
                            hashMapOf("deleted" to true, "lastUpdateTimestamp" to FieldValue.serverTimestamp())
                        )
                    }
                    batch.update(
                        firestore.collection("accounts").document(ApplicationPreferences.getInstance().userEmail!!)
                            .collection("groups").document(groupItem.groupId!!),
                        hashMapOf(
                            "accepted" to false,
                            "deleted" to true,
                            "lastUpdateTimestamp" to FieldValue.serverTimestamp()
                        )
                    )
                }.addOnCompleteListener { task ->
                    if (task.exception == null) callback(true) else callback(false)
                }
                return
            }
        }
        callback(false)
    }

    /**
     * Only the caller's own copy is flagged deleted and not accepted; the member list in the
     * owner's copy is not touched here.
     */
    fun leaveGroup(groupItem: MyGroupItem, callback: (Boolean) -> Unit) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance()?.userEmail != null) {
                firestore.collection("accounts").document(ApplicationPreferences.getInstance()?.userEmail!!)
                    .collection("groups").document(groupItem.groupId!!)
                    .update(
                        hashMapOf(
                            "deleted" to true,
                            "accepted" to false,
                            "lastUpdateTimestamp" to FieldValue.serverTimestamp()
                        )
                    )
                    .addOnCompleteListener { task ->
                        if (task.exception == null) callback(true) else callback(false)
                    }
                return
            }
        }
        callback(false)
    }

    /**
     * Writes the new name to the creator's copy, found through createdBy, and to each member's
     * copy in one batch. A null groupItem reports false without sending any request.
     */
    fun renameGroup(groupItem: MyGroupItem?, newName: String, callback: (Boolean) -> Unit) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance()?.userEmail != null && groupItem != null) {
                firestore.runBatch { batch ->
                    batch.update(
                        firestore.collection("accounts").document(groupItem.createdBy)
                            .collection("groups").document(groupItem.groupId!!),
                        hashMapOf("name" to newName, "lastUpdateTimestamp" to FieldValue.serverTimestamp())
                    )
                    groupItem.emails?.forEach { emailItem ->
                        batch.update(
                            firestore.collection("accounts").document(emailItem.email)
                                .collection("groups").document(groupItem.groupId!!),
                            hashMapOf("name" to newName, "lastUpdateTimestamp" to FieldValue.serverTimestamp())
                        )
                    }
                }.addOnCompleteListener { task ->
                    if (task.exception == null) callback(true) else callback(false)
                }
                return
            }
        }
        callback(false)
    }

    /**
     * Sets accepted to false on the caller's copy only. Unlike leaveGroup, the copy is not flagged
     * deleted, so it stays in the list that loadGroups keeps.
     */
    fun declineGroup(groupItem: MyGroupItem, callback: (Boolean) -> Unit) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance()?.userEmail != null) {
                firestore.collection("accounts").document(ApplicationPreferences.getInstance()?.userEmail!!)
                    .collection("groups").document(groupItem.groupId!!)
                    .update(hashMapOf("accepted" to false, "lastUpdateTimestamp" to FieldValue.serverTimestamp()))
                    .addOnCompleteListener { task ->
                        if (task.exception == null) callback(true) else callback(false)
                    }
                return
            }
        }
        callback(false)
    }

    /**
     * Sets accepted on the caller's own copy. The server timestamp makes the change visible to the
     * group listener on the caller's devices.
     */
    fun acceptGroup(groupItem: MyGroupItem, callback: (Boolean) -> Unit) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance()?.userEmail != null) {
                firestore.collection("accounts").document(ApplicationPreferences.getInstance()?.userEmail!!)
                    .collection("groups").document(groupItem.groupId!!)
                    .update(hashMapOf("accepted" to true, "lastUpdateTimestamp" to FieldValue.serverTimestamp()))
                    .addOnCompleteListener { task ->
                        if (task.exception == null) callback(true) else callback(false)
                    }
                return
            }
        }
        callback(false)
    }
    // endregion

    // region Group appointments
    fun addAppointmentToGroup(
        appointment: Appointment,
        groupItem: MyGroupItem?,
        onCompletation: AppointmentsManager.OnCompletation
    ) {
        // The document id is the startTime text, so two appointments with the same start time in
        // one group share one document. Merge keeps any stored fields that the mapped object does
        // not contain. With a null groupItem nothing is written and onCompletation is never
        // called, but the uid has already been assigned.
        appointment.uid = RFirebaseAuth.getInstance().currentUserId
        if (groupItem != null) {
            appointment.groupId = groupItem.groupId
            firestore.collection("groups").document(groupItem.groupId ?: "")
                .collection("appointments").document(appointment.startTime.toString())
                .set(appointment, SetOptions.merge())
                .addOnCompleteListener { task ->
                    if (task.exception == null) {
                        onCompletation.onComplete(null)
                    } else {
                        handleCloudError(task.exception, onCompletation)
                    }
                }
        }
    }

    /**
     * The permission checks come first, each with its own message resource. Blank groupId, uid and
     * createdBy are filled in on the caller's objects for the whole list, including items past the
     * batch limit. The first 499 are then written with merge, and on success the rest is passed on
     * recursively. For example, 1,200 appointments go as 499, 499 and 202; onCompletation runs
     * once, after the last batch or on the first failure, and batches already committed stay
     * written.
     */
    fun addAppointmentsToGroup(
        appointments: List<Appointment>,
        groupItem: MyGroupItem,
        onCompletation: AppointmentsManager.OnCompletation
    ) {
        if (!groupItem.canCreateAppointments()) {
            onCompletation.onComplete(MainApplication.appContext.getString(2131952132))
            return
        }
        if (!groupItem.canEditAppointments()) {
            onCompletation.onComplete(MainApplication.appContext.getString(2131952135))
            return
        }
        val email = ApplicationPreferences.getInstance().userEmail
        val uid = RFirebaseAuth.getInstance().currentUserId
        firestore.runBatch { batch ->
            appointments.forEachIndexed { index, appointment ->
                if (Utils.isBlank(appointment.groupId)) {
                    appointment.groupId = groupItem.groupId
                }
                if (Utils.isBlank(appointment.uid)) {
                    appointment.uid = uid
                }
                if (Utils.isBlank(appointment.createdBy)) {
                    appointment.createdBy = email
                }
                // a batch holds at most 499 appointments, the rest is sent afterwards
                if (index < 499) {
                    batch.set(
                        firestore.collection("groups").document(groupItem.groupId!!)
                            .collection("appointments").document(appointment.startTime.toString()),
                        appointment,
                        SetOptions.merge()
                    )
                }
            }
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                if (appointments.size > 499) {
                    // subList returns a view of the caller's list, so that list must not change
                    // while the chain of batches runs.
                    addAppointmentsToGroup(appointments.subList(499, appointments.size), groupItem, onCompletation)
                } else {
                    // task.exception is null on this branch, so the caller receives null as the
                    // success result.
                    onCompletation.onComplete(task.exception?.message)
                }
            } else {
                onCompletation.onComplete(task.exception?.message)
            }
        }
    }

    fun deleteAppointmentFromGroup(
        groupId: String,
        startTime: String,
        onCompletation: AppointmentsManager.OnCompletation
    ) {
        // A soft delete by flag plus server timestamp, so the change reaches other devices through
        // the incremental listener, which does not filter deleted documents. update fails with
        // NOT_FOUND when no document has that startTime id, and handleCloudError maps that code to
        // its own message.
        firestore.collection("groups").document(groupId)
            .collection("appointments").document(startTime)
            .update(hashMapOf("deleted" to true, "lastUpdateTimestamp" to FieldValue.serverTimestamp()))
            .addOnCompleteListener { task ->
                if (task.exception == null) {
                    onCompletation.onComplete(null)
                } else {
                    handleCloudError(task.exception, onCompletation)
                }
            }
    }

    fun deleteAppointment(appointment: Appointment, onCompletation: AppointmentsManager.OnCompletation) {
        // Always targets the currently selected group, whatever group id the appointment itself
        // carries.
        val groupId = ApplicationPreferences.getInstance().currentGroup.groupId
        deleteAppointmentFromGroup(groupId ?: "", appointment.startTime.toString(), onCompletation)
    }

    fun deleteAppointmentsFrom(page: Int, startTime: Long, onCompletation: AppointmentsManager.OnCompletation) {
        // At most 8 pages of 500 are processed per call, so up to 4,000 appointments. After that
        // the call reports success even if later appointments remain.
        if (page > 7) {
            MainActivity.setRefreshRequested(false)
            startListeningAppointmentsUpdates()
            onCompletation.onComplete(null)
            return
        }
        // The appointment listener is removed before the query, and every exit path restarts it.
        // No cursor is needed, because each committed batch sets deleted to true, so the same
        // query skips those documents next time. For example, starting at page 0, 1,100 matching
        // appointments take pages 0, 1 and 2 with 500, 500 and 100 documents.
        MainActivity.setRefreshRequested(true)
        appointmentsListener?.remove()
        val myGroup = ApplicationPreferences.getInstance().currentGroup
        firestore.collection("groups").document(myGroup.groupId ?: "")
            .collection("appointments")
            .whereGreaterThanOrEqualTo("startTime", startTime)
            .whereEqualTo("deleted", false)
            .limit(500)
            .get(Source.SERVER)
            .addOnSuccessListener { snapshot ->
                if (snapshot != null) {
                    firestore.runBatch { batch ->
                        snapshot.documents.forEach { document ->
                            batch.update(
                                firestore.collection("groups").document(myGroup.groupId ?: "")
                                    .collection("appointments").document(document.id),
                                hashMapOf("deleted" to true, "lastUpdateTimestamp" to FieldValue.serverTimestamp())
                            )
                        }
                    }.addOnCompleteListener { task ->
                        if (task.exception == null) {
                            val size = snapshot.documents?.size ?: 0
                            // a full page means more appointments may remain
                            if (size == 500) {
                                deleteAppointmentsFrom(page + 1, startTime, onCompletation)
                            } else {
                                MainActivity.setRefreshRequested(false)
                                startListeningAppointmentsUpdates()
                                onCompletation.onComplete(null)
                            }
                        } else {
                            MainActivity.setRefreshRequested(false)
                            startListeningAppointmentsUpdates()
                            handleCloudError(task.exception, onCompletation)
                        }
                    }
                } else {
                    // A null snapshot is reported with the fallback message, and the listener is
                    // restarted as on the other exits.
                    MainActivity.setRefreshRequested(false)
                    startListeningAppointmentsUpdates()
                    onCompletation.onComplete(MainApplication.appContext.getString(2131952112))
                }
            }
            .addOnFailureListener { exception ->
                MainActivity.setRefreshRequested(false)
                startListeningAppointmentsUpdates()
                handleCloudError(exception, onCompletation)
            }
    }
    // endregion

    // region Account backup
    fun updateFcmToken() {
        // Posts the messaging token only when it differs from the last token stored after a
        // successful post. One batch writes the token as lastToken on the fcmtokens settings
        // document and as its own document in the nested collection, so tokens posted earlier stay
        // listed. A failed batch leaves lastFcmTokenPosted unchanged, so the next restart tries
        // again.
        if (RFirebaseAuth.getInstance().isSignedIn() && ApplicationPreferences.getInstance().userEmail != null) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }
                val token = task.result
                if (token != ApplicationPreferences.getInstance().lastFcmTokenPosted) {
                    val settingsReference = firestore.collection("accounts")
                        .document(ApplicationPreferences.getInstance().userEmail!!)
                        .collection("settings").document("fcmtokens")
                    val tokenReference = firestore.collection("accounts")
                        .document(ApplicationPreferences.getInstance().userEmail!!)
                        .collection("settings").document("fcmtokens")
                        .collection("fcmtokens").document(token)
                    firestore.runBatch { batch ->
                        batch.set(
                            settingsReference,
                            hashMapOf("lastToken" to token, "lastUpdateTimestamp" to FieldValue.serverTimestamp()),
                            SetOptions.merge()
                        )
                        batch.set(
                            tokenReference,
                            hashMapOf("id" to token, "lastUpdateTimestamp" to FieldValue.serverTimestamp()),
                            SetOptions.merge()
                        )
                    }.addOnCompleteListener { batchTask ->
                        if (batchTask.exception == null) {
                            ApplicationPreferences.getInstance().lastFcmTokenPosted = token
                        }
                    }
                }
            }
        }
    }

    fun postWorkSchedule(
        workScheduleCloudItem: WorkScheduleCloudItem,
        groupId: String,
        callback: ((Boolean) -> Unit)?
    ) {
        // Stores the schedule for one group under the account's workschedule collection, keyed by
        // group id. loadWorkScheduleBackup later reads these documents into cloudWorkSchedules.
        // The callback is not called when signed out or without an email.
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance().userEmail != null) {
                firestore.collection("accounts").document(ApplicationPreferences.getInstance().userEmail!!)
                    .collection("workschedule").document(groupId)
                    .set(workScheduleCloudItem)
                    .addOnCompleteListener { task -> callback?.invoke(task.isSuccessful) }
            }
        }
    }

    fun backupHolidaysIfNeeded(callback: ((Boolean) -> Unit)? = null) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            // The holiday list is posted only while shouldPostHolidayBackup is set, and the flag
            // is cleared after success, so a failed post is retried on a later call. set without
            // merge replaces the whole document.
            if (ApplicationPreferences.getInstance().userEmail != null && ApplicationPreferences.getInstance().shouldPostHolidayBackup) {
                val holidayCloudItem = HolidayCloudItem()
                holidayCloudItem.holidays = ApplicationPreferences.getInstance().holidays
                firestore.collection("accounts").document(ApplicationPreferences.getInstance().userEmail!!)
                    .collection("holidays").document("holidays")
                    .set(holidayCloudItem)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            ApplicationPreferences.getInstance().shouldPostHolidayBackup = false
                        }
                        callback?.invoke(task.isSuccessful)
                    }
            }
        }
    }

    fun postSettingsProfileIfNeeded() {
        RLogger.log("postSettingsProfileIfNeeded")
        val preferences = ApplicationPreferences.getInstance()
        // the profile is posted at most once a day
        val dayPassed = System.currentTimeMillis() - preferences.settingsProfilePostTime > 86400000L
        // settingsProfileLoaded is set only by loadSettingsProfile. Until the cloud profile has
        // been read, this method never posts, so local values cannot overwrite the stored profile
        // first.
        if (RFirebaseAuth.getInstance().isSignedIn() && preferences.userEmail != null && preferences.settingsProfileLoaded && dayPassed) {
            val lastPostedProfile = preferences.lastPostedSettingsProfile
            val currentProfile = preferences.settingsProfile
            // The values are compared with equals. When they are equal, nothing is sent and the
            // post time is not moved, so the check runs again on the next call.
            if (lastPostedProfile != currentProfile) {
                RLogger.log("postSettingsProfileIfNeeded different")
                firestore.collection("accounts").document(preferences.userEmail!!)
                    .collection("settings").document("profile")
                    .set(currentProfile, SetOptions.merge())
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Both values change only after a successful write, so a failed post
                            // is retried on the next restart.
                            preferences.lastPostedSettingsProfile = currentProfile
                            preferences.settingsProfilePostTime = System.currentTimeMillis()
                        }
                    }
            }
            RLogger.log("postSettingsProfileIfNeeded end")
            return
        }
        RLogger.log("postSettingsProfileIfNeeded not posting")
    }

    fun backupWorkScheduleIfNeeded(callback: ((Boolean) -> Unit)? = null) {
        val preferences = ApplicationPreferences.getInstance()
        // Uses the same flag scheme as backupHolidaysIfNeeded. The personal schedule uses the
        // fixed document id workschedule in the collection where postWorkSchedule writes per-group
        // documents, and loadWorkScheduleBackup tells them apart by that id.
        if (RFirebaseAuth.getInstance().isSignedIn() && preferences.userEmail != null && preferences.shouldPostWorkScheduleBackup) {
            val workSchedule = preferences.workSchedule
            firestore.collection("accounts").document(preferences.userEmail!!)
                .collection("workschedule").document("workschedule")
                .set(workSchedule)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        preferences.shouldPostWorkScheduleBackup = false
                    }
                    callback?.invoke(task.isSuccessful)
                }
        }
    }

    fun loadAppointmentsBackup(lastDocument: DocumentSnapshot?, callback: (Boolean) -> Unit) {
        // Restores the account's backup into the main local store page by page: call it with null,
        // and each full page of 500 passes its last document as the next cursor. For example,
        // exactly 1,000 documents take pages of 500, 500 and an empty third page before finishing.
        // The callback receives true after the short last page; a failure on any page gives false,
        // and rows already inserted stay. userEmail must be set, since !! throws on null.
        MainActivity.setRefreshRequested(true)
        val query = firestore.collection("accounts").document(ApplicationPreferences.getInstance().userEmail!!)
            .collection("appointments")
            .orderBy("lastUpdateTimestamp", Query.Direction.ASCENDING)
            .limit(500)
        (if (lastDocument != null) query.startAfter(lastDocument) else query)
            .get(Source.SERVER)
            .addOnSuccessListener { snapshot ->
                snapshot?.documents?.forEach { document ->
                    val appointment = document.toObject(Appointment::class.java)!!
                    AppointmentsDBHelper.getInstance().insertAppointment(appointment, true, false)
                    PersonsDBHelper.getInstance().addFromAppointment(appointment)
                }
                if (snapshot.documents.size < 500) {
                    MainActivity.setRefreshRequested(false)
                    callback(true)
                    // The notification runs after the callback, on the main-thread task callback.
                    AppointmentsDBHelper.getInstance().notifyAppointmentsModified()
                } else {
                    loadAppointmentsBackup(snapshot.documents[snapshot.documents.size - 1], callback)
                }
            }
            .addOnFailureListener { exception ->
                MainActivity.setRefreshRequested(false)
                callback(false)
                RLogger.logException(exception)
            }
    }

    /**
     * At most one kind of upload runs per call. Color labels are posted in the background without
     * waiting for them. Then either pending appointments are written, or, only when there are
     * none, deleted ones are removed from the backup, so deletions wait for a later call. Local
     * rows are marked uploaded or removed only after their batch succeeds.
     */
    fun startBackup(callback: RFirebaseAuth.OnCompletionCallback<*>?) {
        try {
            RLogger.log("BACKUP startBackup backup called")
            if (backupInProgress) {
                RLogger.log("BACKUP Not starting backup because there is another backup in progress")
                callback?.onSuccess(null)
                return
            }
            // Set before any work starts. The batch callbacks, the no-work exit and the catch each
            // clear it again.
            backupInProgress = true
            backupColorLabels()
            val appointments = AppointmentsDBHelper.getInstance().unuploadedAppointments
            if (appointments.size > 0) {
                RLogger.log("BACKUP Start uploading backup for: " + appointments.size)
                // Each appointment is stored under its startTime text with set and no merge, which
                // replaces the backup copy of that document.
                firestore.runBatch { batch ->
                    for (appointment in appointments!!) {
                        batch.set(
                            firestore.collection("accounts").document(ApplicationPreferences.getInstance().userEmail!!)
                                .collection("appointments").document(appointment.startTime.toString()),
                            appointment
                        )
                    }
                }.addOnCompleteListener { task ->
                    backupInProgress = false
                    if (task.exception == null) {
                        for (appointment in appointments!!) {
                            AppointmentsDBHelper.getInstance().markAppointmentUploaded(appointment)
                        }
                        ApplicationPreferences.getInstance().updateLastBackupTime()
                        callback?.onSuccess(null)
                    } else {
                        callback?.onError(task.exception?.message)
                    }
                }
                return
            }
            RLogger.log("BACKUP Not starting appointments backup because there are no appointments to backup")
            val deletedAppointments = AppointmentsDBHelper.getInstance().deletedUnuploadedAppointments
            if (deletedAppointments.size > 0) {
                RLogger.log("BACKUP Start uploading backup for deleted: " + deletedAppointments.size)
                // Unlike group appointments, which are only flagged, these backup copies are
                // really deleted. After success the local rows are removed as well.
                firestore.runBatch { batch ->
                    for (appointment in deletedAppointments!!) {
                        batch.delete(
                            firestore.collection("accounts").document(ApplicationPreferences.getInstance().userEmail!!)
                                .collection("appointments").document(appointment.startTime.toString())
                        )
                    }
                }.addOnCompleteListener { task ->
                    backupInProgress = false
                    if (task.exception == null) {
                        for (appointment in deletedAppointments!!) {
                            AppointmentsDBHelper.getInstance().removeAppointment(appointment, false)
                        }
                        callback?.onSuccess(null)
                        ApplicationPreferences.getInstance().updateLastBackupTime()
                    } else {
                        callback?.onError(task.exception?.message)
                    }
                }
                return
            }
            RLogger.log("BACKUP Not starting deleted appointments backup because there are no appointments to backup")
            backupInProgress = false
            callback?.onSuccess(null)
        } catch (e: Throwable) {
            backupInProgress = false
            RLogger.logOrReportException(e, "BACKUP startBackup RFirebaseAuth", true)
            callback?.onError(e.message)
        }
    }

    fun loadHolidaysBackup(callback: ((Boolean) -> Unit)? = null) {
        // Merges by set union of the backup holidays and the local ones, so items that HashSet
        // considers equal collapse into one, and the original order is not kept. A thrown
        // exception is swallowed without calling the callback, and the callback is also skipped
        // when signed out or without an email.
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance().userEmail != null) {
                firestore.collection("accounts").document(ApplicationPreferences.getInstance().userEmail!!)
                    .collection("holidays").document("holidays")
                    .get(Source.SERVER)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            try {
                                RLogger.log("RCloudFirebase loaded holidays backup")
                                val result = task.result
                                val holidayCloudItem = result?.toObject(HolidayCloudItem::class.java)
                                val holidays = HashSet<HolidayItem>()
                                holidays.addAll(holidayCloudItem?.holidays ?: emptyList())
                                holidays.addAll(ApplicationPreferences.getInstance().holidays)
                                ApplicationPreferences.getInstance().holidays = holidays.toList()
                                callback?.invoke(true)
                            } catch (e: Throwable) {
                            }
                        } else {
                            callback?.invoke(false)
                        }
                    }
            }
        }
    }

    fun postHolidays(holidays: List<HolidayItem>, callback: ((Boolean) -> Unit)?) {
        // Writes the given list into the selected group's holidays collection under a document
        // named by the user's email. Each member therefore owns one document there, and
        // loadHolidays joins all of them. The callback is not called when signed out or without an
        // email.
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance().userEmail != null) {
                val holidayCloudItem = HolidayCloudItem()
                holidayCloudItem.holidays = holidays
                val groupId = ApplicationPreferences.getInstance().currentGroup.groupId
                firestore.collection("groups").document(groupId!!)
                    .collection("holidays").document(ApplicationPreferences.getInstance().userEmail!!)
                    .set(holidayCloudItem)
                    .addOnCompleteListener { task -> callback?.invoke(task.isSuccessful) }
            }
        }
    }

    fun loadSettingsProfile() {
        // settingsProfileLoaded becomes true as soon as the request succeeds, even when no
        // document exists, which opens the gate in postSettingsProfileIfNeeded. Each field is
        // applied only when it is present, so a stored profile without a setting keeps the local
        // value. autoBackup can switch auto backup on but never off. userEmail must be set, since
        // !! throws on null.
        firestore.collection("accounts").document(ApplicationPreferences.getInstance().userEmail!!)
            .collection("settings").document("profile")
            .get(Source.SERVER)
            .addOnCompleteListener { task ->
                try {
                    if (task.isSuccessful) {
                        val preferences = ApplicationPreferences.getInstance()
                        preferences.settingsProfileLoaded = true
                        RLogger.log("RCloudFirebase loadSettingsProfile")
                        val result = task.result
                        if (result.exists()) {
                            val item = result!!.toObject(SettingsProfileCloudItem::class.java)
                            if (item != null) {
                                item.is24Format?.let { preferences.is24HourFormat = it }
                                item.isFirstMonth?.let { preferences.isFirstMonth = it }
                                item.scheduleHourFrom?.let { preferences.scheduleHourFrom = it.toInt() }
                                item.scheduleHourTo?.let { preferences.scheduleHourTo = it.toInt() }
                                item.autoBackup?.let { autoBackup ->
                                    if (autoBackup) {
                                        preferences.isAutoBackup = autoBackup
                                    }
                                }
                                item.autoBackupOnlyWifi?.let { preferences.isAutoBackupOnlyWifi = it }
                                item.showAddress?.let { preferences.isShowAddress = it }
                                item.showNotes?.let { preferences.isShowNotesField = it }
                                item.showPrice?.let { preferences.isShowPriceField = it }
                                item.showStatus?.let { preferences.isShowStatusField = it }
                                item.showNotificationField?.let { preferences.isShowNotificationField = it }
                                item.showSmsField?.let { preferences.isShowSmsField = it }
                                item.showSmsConfirmationField?.let { preferences.isShowConfirmSmsField = it }
                                item.showDurationField?.let { preferences.isShowDurationField = it }
                                item.showColorField?.let { preferences.isShowColorField = it }
                                item.showRecurringField?.let { preferences.isShowRecurringField = it }
                                item.allowTwoReminders?.let { preferences.isAllowTwoReminders = it }
                                item.showOnlyYourHolidays?.let { preferences.isShowAllHolidaysFromGroup = it }
                                item.startWeekWithSunday?.let { preferences.isStartWeekWithSunday = it }
                                item.isOldStyle?.let { preferences.isOldStyleEnabled = it }
                                item.isTimeSlotChosen?.let { preferences.isTimeSlotChosen = it }
                                item.dailySize?.let { preferences.dailySize = it.toInt() }
                                // Color.parseColor throws on text it cannot parse. The catch below
                                // then skips the remaining fields and the last-posted update,
                                // while settingsProfileLoaded is already true.
                                item.myHolidayColor?.let { preferences.myHolidayColor = Color.parseColor(it) }
                                item.othersHolidayColor?.let { preferences.othersHolidayColor = Color.parseColor(it) }
                                item.notWorkingDayColor?.let { preferences.noWorkingDayColor = Color.parseColor(it) }
                                item.appointmentsCountColor?.let {
                                    preferences.appointmentsCountColor = Color.parseColor(it)
                                }
                                item.showAllClients?.let { preferences.isShowAllClients = it }
                                item.reminderMethod?.let { preferences.reminderMethod = it }
                                item.countryCode?.let { preferences.countryCode = it }
                                item.preferredWhatsAppPackage?.let { preferences.preferredWhatsAppPackage = it }
                                // The applied profile is recorded as the last posted one, so
                                // postSettingsProfileIfNeeded sends nothing until a local setting
                                // changes.
                                preferences.lastPostedSettingsProfile = preferences.settingsProfile
                            }
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
    }

    fun hasAppointmentsBackup(callback: (Boolean) -> Unit) {
        // Fetches at most five documents only to learn whether any exist. There is no
        // Source.SERVER here, so when offline the answer may come from the cache. Both a failure
        // and an empty result give false.
        Firebase.firestore.collection("accounts").document(ApplicationPreferences.getInstance().userEmail!!)
            .collection("appointments")
            .limit(5)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    if (!task.result!!.isEmpty) {
                        callback(true)
                        return@addOnCompleteListener
                    }
                }
                callback(false)
            }
    }

    fun loadWorkScheduleBackup(callback: ((Boolean?) -> Unit)? = null) {
        if (RFirebaseAuth.getInstance().isSignedIn()) {
            if (ApplicationPreferences.getInstance().userEmail != null) {
                // Reads every document in the account's workschedule collection. The one with id
                // workschedule becomes the personal schedule, and each other one is stored in
                // cloudWorkSchedules under its id. The callback receives true when documents
                // existed, false after clearing the cloud schedules when none did, null on
                // failure, and nothing when signed out.
                firestore.collection("accounts").document(ApplicationPreferences.getInstance().userEmail!!)
                    .collection("workschedule")
                    .get(Source.SERVER)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            RLogger.log("RCloudFirebase loaded WorkSchedule backup")
                            val result = task.result
                            if ((result?.documents?.size ?: 0) > 0) {
                                result?.documentChanges?.forEach { change ->
                                    val workSchedule = change.document.toObject(WorkScheduleCloudItem::class.java)
                                    if (change.document.id == "workschedule") {
                                        ApplicationPreferences.getInstance().workSchedule = workSchedule
                                    } else {
                                        ApplicationPreferences.getInstance().cloudWorkSchedules[change.document.id] = workSchedule
                                    }
                                }
                                ApplicationPreferences.getInstance().saveCloudWorkSchedules()
                                callback?.invoke(true)
                            } else {
                                ApplicationPreferences.getInstance().clearCloudWorkSchedules()
                                callback?.invoke(false)
                            }
                        } else {
                            callback?.invoke(null)
                        }
                    }
            }
        }
    }
    // endregion

    companion object {
        /**
         * Volatile, so a thread that reads the field outside the lock sees a fully constructed
         * instance.
         */
        @Volatile
        private var INSTANCE: RCloudFirebase? = null

        /**
         * Double-checked locking: the fast path reads the field without the lock. Inside the lock
         * the field is read again, so two threads racing on first use create one instance and
         * start the listeners only once.
         */
        fun getInstance(): RCloudFirebase {
            var existing: RCloudFirebase? = INSTANCE
            if (existing == null) {
                synchronized(this) {
                    existing = INSTANCE
                    if (existing == null) {
                        existing = RCloudFirebase()
                        INSTANCE = existing
                    }
                }
            }
            return existing!!
        }
    }
}
