/*
 * Routes appointment and person reads and writes to one of two stores, chosen from
 * ApplicationPreferences on every call: the local default-group stores (AppointmentsDBHelper,
 * PersonsDBHelper) or the group-copy stores (TempAppointmentsDBHelper, TempPersonsDBHelper).
 * Writes to the default group change the local database and report success through OnCompletation
 * with a null error before returning. Writes to any other group first check the network and, where
 * the method asks for it, a permission check in the preferences. They then go through
 * RCloudFirebase and pass its error string on. Multi-step operations chain callbacks, so each step
 * starts only after the previous one succeeds. It also expands a recurring appointment into at
 * most 60 dated copies, with one path for newer Android versions and a Calendar path for older
 * ones.
 */
package net.selvovex.appointmentsplanner.datastore

import android.os.Build
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Calendar
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.AppointmentsManager.OnCompletation
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

/**
 * Holds no state of its own; every branch reads ApplicationPreferences at call time, so a group
 * switch takes effect on the next call. getOrCreateInstance supplies the shared instance.
 */
class NewAppointmentsManager {

    /**
     * In the default group this gives all active local appointments; in any other group it gives
     * the stored group copies.
     */
    fun getCurrentAppointments(): List<Appointment> {
        return if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().allActiveAppointments
        } else {
            TempAppointmentsDBHelper.getInstance().groupAppointments
        }
    }

    /**
     * The appointments counted beside the persons list: those of the current group, as
     * getCurrentAppointments gives them.
     */
    fun getAppointmentsWithFilter(): List<Appointment> {
        return getCurrentAppointments()
    }

    /**
     * Picks one of six sources by testing, in order, whether the filter is empty or null, the
     * show-all flag, and the default group. Show-all is tested before the group, so with it set
     * both stores are merged whatever the current group is. Example: filter "an", show-all off,
     * non-default group reaches only the group search.
     */
    fun filterPersons(nameFilter: String? = null): MutableList<PersonsDBHelper.Person>  {
        val defaultGroup = ApplicationPreferences.getInstance().isDefaultGroup()
        val showAll = ApplicationPreferences.getInstance().isShowAllClients()
        return when {
            nameFilter.isNullOrEmpty() && showAll -> {
                val list = PersonsDBHelper.getInstance().allPersons
                val temp = TempPersonsDBHelper.getInstance().allPersons
                // Appends the group persons onto the list that allPersons returned, so default
                // entries come first and group entries follow; nothing removes a person that is
                // present in both.
                list.addAll(temp)
                list
            }
            nameFilter.isNullOrEmpty() && defaultGroup -> PersonsDBHelper.getInstance().allPersons
            // Reached only with an empty filter, show-all off and a non-default group.
            nameFilter.isNullOrEmpty() -> TempPersonsDBHelper.getInstance().personsInGroup
            showAll -> {
                val list = PersonsDBHelper.getInstance().searchPersons(nameFilter)
                val temp = TempPersonsDBHelper.getInstance().searchPersons(nameFilter)
                list.addAll(temp)
                list
            }
            defaultGroup -> {
                val list = PersonsDBHelper.getInstance().searchPersons(nameFilter)
                list
            }
            else -> {
                val list = TempPersonsDBHelper.getInstance().searchPersonsInGroup(nameFilter)
                list
            }
        }
    }

    /**
     * The bounds are passed unchanged to whichever helper the current group selects.
     */
    fun getAppointmentsBetween(startTime: Long, endTime: Long): List<Appointment> {
        return if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            val appointments = AppointmentsDBHelper.getInstance().getAppointmentsBetween(startTime, endTime)
            appointments
        } else {
            val tempAppointments = TempAppointmentsDBHelper.getInstance().getAppointmentsBetween(startTime, endTime)
            tempAppointments
        }
    }

    /**
     * filterByGroup is handed to the title-matching query of the selected store; a null value is
     * passed on as it is.
     */
    fun getAppointmentsBetweenByGroup(startTime: Long, endTime: Long, filterByGroup: String?): List<Appointment> {
        return if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            val appointments = AppointmentsDBHelper.getInstance().getAppointmentsBetweenForTitle(startTime, endTime, filterByGroup)
            appointments
        } else {
            val tempAppointments = TempAppointmentsDBHelper.getInstance().getAppointmentsByTitleBetween(startTime, endTime, filterByGroup)
            tempAppointments
        }
    }

    /**
     * An empty or null filter returns 0 without querying either store; any other value is counted
     * as a color in the selected store.
     */
    fun countAppointmentsMatching(filterByGroup: String?): Int {
        if (filterByGroup.isNullOrEmpty()) return 0
        return if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().countAppointmentsByColor(filterByGroup)
        } else {
            TempAppointmentsDBHelper.getInstance().countAppointmentsByColor(filterByGroup)
        }
    }

    fun countAppointments(): Int {
        return if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().countActiveAppointments()
        } else {
            TempAppointmentsDBHelper.getInstance().countGroupAppointments()
        }
    }

    /**
     * Counts in the store that the current group selects; the helper works out the day from
     * dateTime.
     */
    fun countAppointmentsOnDay(dateTime: Long): Int {
        return if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().countAppointmentsOnDay(dateTime)
        } else {
            TempAppointmentsDBHelper.getInstance().countAppointmentsOnDay(dateTime)
        }
    }

    /**
     * groupId only matters outside the default group. There, a non-null id limits the person's
     * appointments to that group, and a null id takes them from the whole group store. In the
     * default group both branches make the same call, so groupId has no effect.
     */
    fun getAppointmentsForPerson(person: PersonsDBHelper.Person?, groupId: String?): List<Appointment> {
        return when {
            groupId != null -> {
                if (ApplicationPreferences.getInstance().isDefaultGroup()) {
                    AppointmentsDBHelper.getInstance().getAppointmentsByPerson(person)
                } else {
                    TempAppointmentsDBHelper.getInstance().getAppointmentsForPersonInGroup(person, groupId)
                }
            }
            ApplicationPreferences.getInstance().isDefaultGroup() -> {
                AppointmentsDBHelper.getInstance().getAppointmentsByPerson(person)
            }
            else -> {
                TempAppointmentsDBHelper.getInstance().getAppointmentsForPerson(person)
            }
        }
    }

    /**
     * The default group returns the local upcoming list; other groups return the group copies from
     * today on.
     */
    fun getAppointmentsAll(): List<Appointment> {
        return if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().upcomingAppointments
        } else {
            TempAppointmentsDBHelper.getInstance().getAppointmentsFromToday()
        }
    }

    fun getAppointmentsOnDate(dateTime: Long): List<Appointment> {
        return if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().getAppointmentsOnDay(dateTime)
        } else {
            TempAppointmentsDBHelper.getInstance().getAppointmentsForDay(dateTime)
        }
    }

    /**
     * Returns matching description strings, not appointments, from the selected store.
     */
    fun searchAppointments(filter: String): List<String> {
        return if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().searchDescriptions(filter)
        } else {
            TempAppointmentsDBHelper.getInstance().searchDescriptions(filter)
        }
    }

    fun getFutureAppointments(): List<Appointment> {
        return if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().getAppointmentsAroundNow()
        } else {
            TempAppointmentsDBHelper.getInstance().getUpcomingAppointments()
        }
    }

    /**
     * Gives the same result as countAppointments, through the same two helper calls.
     */
    fun countAppointmentsTotal(): Int {
        return if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().countActiveAppointments()
        } else {
            TempAppointmentsDBHelper.getInstance().countGroupAppointments()
        }
    }

    /**
     * Saves the appointments one at a time from startIndex, each through addAppointment. It moves
     * to the next index only inside the previous save's success callback, so saves never overlap
     * and the list order is kept. onUpdate gets (index, false) after each success, (index, true)
     * on the first failure and (size, true) once the end is passed. A caller can tell failure from
     * completion only by comparing the index with the list size. Example: three saves that all
     * succeed give (0,false), (1,false), (2,false), (3,true).
     */
    private fun saveGroupAppointmentsFrom(appointments: List<Appointment>, group: MyGroupItem, startIndex: Int, onUpdate: ((Int, Boolean) -> Unit)?) {
        if (startIndex <= appointments.size -1) {
            val appointment = appointments.get(startIndex)
            // Sets the target group's id on the appointment object itself before saving, so the
            // caller's list sees the change.
            appointment.groupId = group.groupId
            addAppointment(appointment, group) { error ->
                if (error == null) {
                    onUpdate?.invoke(startIndex, false)
                    saveGroupAppointmentsFrom(appointments, group, startIndex + 1, onUpdate)
                } else {
                    onUpdate?.invoke(startIndex, true)
                }
            }
        } else {
            // With an empty list this fires at once with (0, true).
            onUpdate?.invoke(startIndex, true)
        }
    }

    /**
     * In the default group, deleteAll removes the whole series locally; otherwise only the part of
     * the series from this appointment on is removed. Success is reported before the method
     * returns. Other groups need the network and canDeleteAppointment, and the change is written
     * as a batch update of flagged copies.
     */
    fun deleteAppointment(appointment: Appointment, deleteAll: Boolean, onCompletation: OnCompletation) {
        if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            if (deleteAll) {
                AppointmentsDBHelper.getInstance().deleteRecurringSeries(appointment)
            } else {
                AppointmentsDBHelper.getInstance().deleteRecurringSeriesFrom(appointment)
            }
            onCompletation.onComplete(null)
        } else {
            if(!Utils.Network.isNetworkAvailable(MainApplication.applicationContext)) {
                onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.onlineInternalBadCode))
                return
            } else if (!ApplicationPreferences.getInstance().canDeleteAppointment(appointment)) {
                onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.validationAdministratorCheckFail))
                return
            }
            val recurringAppointments = TempAppointmentsDBHelper.getInstance().getRecurringAppointments(appointment, ApplicationPreferences.getInstance().currentGroup.groupId, 3)
            for (appointment1 in recurringAppointments) {
                // With deleteAll every copy is flagged deleted. Otherwise every copy gets its
                // series end set to this appointment's start, and only copies that start strictly
                // later are flagged. Example: copies at 9, 10 and 11 with a deletion at 10 leave 9
                // and 10 unflagged with end 10, and flag 11.
                if (deleteAll) {
                    appointment1.deleted = true
                } else {
                    appointment1.recurringEndTime = appointment.startTime
                    if (appointment1.startTime > appointment.startTime) {
                        appointment1.deleted = true
                    }
                }
            }
            // The whole fetched series is re-uploaded in one batch; the callback fires whenever
            // the remote write finishes.
            RCloudFirebase.getInstance().addAppointmentsToGroup(recurringAppointments, ApplicationPreferences.getInstance().currentGroup) { error ->
                onCompletation.onComplete(error)
            }
        }
    }

    /**
     * Writes straight to a local database, with no network or permission check. The default group
     * goes to the main stores unless forceTemp sends it to the group-copy stores; a non-default
     * group always uses the group-copy stores, keyed by startTime as a string. notify is passed
     * through so batch callers can hold back the per-item notices and send one at the end.
     */
    fun saveAppointmentLocally(appointment: Appointment, group: MyGroupItem, forceTemp: Boolean = false, notify: Boolean = true) {
        if (group.isDefault() && !forceTemp) {
            AppointmentsDBHelper.getInstance().insertAppointment(appointment, false, notify)
            PersonsDBHelper.getInstance().addFromAppointment(appointment)
        } else {
            TempAppointmentsDBHelper.getInstance().addAppointment(appointment, appointment.startTime.toString(), notify)
            TempPersonsDBHelper.getInstance().saveAppointment(appointment)
        }
    }

    /**
     * Targets whichever group the preferences mark as current when the call is made.
     */
    fun saveAppointmentToCurrentGroup(appointment: Appointment, onCompletation: OnCompletation) {
        addAppointment(appointment, ApplicationPreferences.getInstance().currentGroup, onCompletation)
    }

    /**
     * Sets createdBy to the user's email on the passed object before any branch, so the field is
     * set even when an online save fails. The default group is saved locally and reported with
     * null before returning. Other groups get the offline message string when there is no network;
     * otherwise the remote write calls onCompletation itself.
     */
    fun addAppointment(appointment: Appointment, myGroupItem: MyGroupItem, onCompletation: OnCompletation) {
        RLogger.logVerbose("addAppointment: 1")
        appointment.createdBy = ApplicationPreferences.getInstance().userEmail
        when {
            myGroupItem.isDefault() -> {
                saveAppointmentLocally(appointment, myGroupItem)
                onCompletation.onComplete(null)
            }
            !Utils.Network.isNetworkAvailable(MainApplication.applicationContext) -> {
                onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.onlineInternalBadCode))
            }
            else -> {
                RCloudFirebase.getInstance().addAppointmentToGroup(appointment, myGroupItem, onCompletation)
            }
        }
    }

    fun saveAppointments(appointments: List<Appointment>, onCompletation: OnCompletation) {
        val group = ApplicationPreferences.getInstance().currentGroup
        // Each appointment gets the default group's id and is saved locally with notify off. A
        // single notice of the change follows the loop, so listeners refresh once rather than once
        // per item.
        if (group.isDefault()) {
            appointments.forEach {
                it.groupId = group.groupId
                saveAppointmentLocally(it, group, notify = false)
            }
            AppointmentsDBHelper.getInstance().notifyAppointmentsModified()
            onCompletation.onComplete(null)
        } else if (!Utils.Network.isNetworkAvailable(MainApplication.applicationContext)) {
            onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.onlineInternalBadCode))
        } else {
            // Non-default groups send the whole list to the remote group in one batch call.
            RCloudFirebase.getInstance().addAppointmentsToGroup(appointments, group, onCompletation)
        }
    }

    /**
     * Starts the one-by-one save at index 0; saveGroupAppointmentsFrom describes the sequence of
     * onUpdate calls.
     */
    fun addAppointmentsToGroup(appointments: List<Appointment>, group: MyGroupItem, onUpdate: ((Int, Boolean) -> Unit)?) {
        saveGroupAppointmentsFrom(appointments, group,0, onUpdate)
    }

    /**
     * Saves locally in both cases; for a group the person is stored under the current group's id.
     */
    fun addPerson(person: PersonsDBHelper.Person?) {
        if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            PersonsDBHelper.getInstance().savePerson(person)
        } else {
            TempPersonsDBHelper.getInstance().savePerson(person, ApplicationPreferences.getInstance().currentGroup.groupId)
        }
    }

    /**
     * Removes the appointment from the current group. In the default group a signed-in user keeps
     * the row, flagged deleted, while a signed-out user has the row dropped. In other groups the
     * permission check runs before the network check, so a user without permission gets the
     * validationDeleteFail message even when offline.
     */
    fun updateAppointment(appointment: Appointment, onCompletation: OnCompletation) {
        if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            if (RFirebaseAuth.getInstance().isSignedIn()) {
                AppointmentsDBHelper.getInstance().markAppointmentDeleted(appointment, true)
            } else {
                AppointmentsDBHelper.getInstance().deleteAppointment(appointment)
            }
            onCompletation.onComplete(null)
        } else if (ApplicationPreferences.getInstance().canDeleteAppointment(appointment)) {
            if (!Utils.Network.isNetworkAvailable(MainApplication.applicationContext)) {
                onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.onlineInternalBadCode))
            } else {
                RCloudFirebase.getInstance().deleteAppointment(appointment, onCompletation)
            }
        } else {
            onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.validationDeleteFail))
        }
    }

    /**
     * In a group, permission is checked first, with a null appointment, then the network. A
     * permission failure reports the administrator message, not the delete message that
     * updateAppointment uses.
     */
    fun deleteAppointmentsFrom(startTime: Long, onCompletation: OnCompletation) {
        if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            // Same signed-in rule as a single deletion, applied to every appointment from the
            // given time on.
            if (RFirebaseAuth.getInstance().isSignedIn()) {
                AppointmentsDBHelper.getInstance().markAppointmentsDeletedFrom(startTime)
            } else {
                AppointmentsDBHelper.getInstance().purgeAppointmentsFrom(startTime)
            }
            onCompletation.onComplete(null)
        } else if (ApplicationPreferences.getInstance().canDeleteAppointment(null)) {
            if (!Utils.Network.isNetworkAvailable(MainApplication.applicationContext)) {
                onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.onlineInternalBadCode))
            } else {
                // Group deletion from a time goes through a remote page fetch starting at page 0.
                RCloudFirebase.getInstance().deleteAppointmentsFrom(0, startTime, onCompletation)
            }
        } else {
            onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.validationAdministratorCheckFail))
        }
    }

    /**
     * Removes the appointments in list order through updateAppointment, then recurses on the rest
     * of the list inside the success callback. The first error ends the chain and is reported;
     * removals that already happened stay. An empty list completes with null at once, and a null
     * completation still lets the chain run.
     */
    fun saveAppointmentsSequentially(appointments: List<Appointment>, completation: OnCompletation?) {
        if (appointments.isEmpty()) {
            completation?.onComplete(null)
        } else {
            updateAppointment(appointments.first()) { error ->
                if (error == null) {
                    saveAppointmentsSequentially(appointments.drop(1), completation)
                } else {
                    completation?.onComplete(error)
                }
            }
        }
    }

    /**
     * Removes the person from the main store in the default group, or from the group-copy store
     * under the current group's id.
     */
    fun deletePerson(person: PersonsDBHelper.Person?) {
        if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            PersonsDBHelper.getInstance().deletePerson(person)
        } else {
            TempPersonsDBHelper.getInstance().removePerson(person, ApplicationPreferences.getInstance().currentGroup.groupId)
        }
    }

    /**
     * The default group updates the row in place and records the person from after. In a group,
     * once permission and network pass, an unchanged start time clears before's local reminders
     * and alarms and saves after to the group. A changed start time first removes before through
     * updateAppointment and saves after only if that succeeds, so a failed removal leaves both
     * unchanged.
     */
    fun editAppointment(before: Appointment, after: Appointment, onCompletation: OnCompletation) {
        if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().updateAppointment(before, after)
            PersonsDBHelper.getInstance().addFromAppointment(after)
            onCompletation.onComplete(null)
        } else if (ApplicationPreferences.getInstance().canEditAppointment(before)) {
            if (!Utils.Network.isNetworkAvailable(MainApplication.applicationContext)) {
                onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.onlineInternalBadCode))
            } else if (before.startTime == after.startTime) {
                RemindersDBHelper.getInstance().deleteRemindersFor(before)
                RemindersManager.cancelAlarms(before)
                saveAppointmentToCurrentGroup(after) { error -> onCompletation.onComplete(error) }
            } else {
                updateAppointment(before) { error ->
                    if (error == null) {
                        // This inner error shadows the outer one; only the save's result reaches
                        // onCompletation.
                        saveAppointmentToCurrentGroup(after) { error -> onCompletation.onComplete(error) }
                    } else {
                        onCompletation.onComplete(error)
                    }

                }
            }
        } else {
            onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.validationAdministratorCheckFail))
        }
    }

    /**
     * The default group hands the change to the local helper. In a group, every stored copy with
     * the color is fetched, only the arguments that are not null overwrite their fields, and all
     * copies are re-uploaded in one batch. Example: price 50.0 with a null currency and null
     * duration changes only the price.
     */
    fun updateAppointmentsByColor(color: String, price: Double?, currency: String?, duration: Long?, onCompletation: OnCompletation) {
        if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().updateFutureAppointmentsByColor(color, price, currency, duration)
            onCompletation.onComplete(null)
        } else if (!Utils.Network.isNetworkAvailable(MainApplication.applicationContext)) {
            onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.onlineInternalBadCode))
        } else {
            val appointments = TempAppointmentsDBHelper.getInstance().getAppointmentsByColor(color)
            appointments.forEach {
                if (price != null) {
                    it.price = price
                }
                if (currency != null) {
                    it.currency = currency
                }
                if (duration != null) {
                    it.duration = duration
                }
            }
            RCloudFirebase.getInstance().addAppointmentsToGroup(appointments, ApplicationPreferences.getInstance().currentGroup) { error ->
                onCompletation.onComplete(error)
            }
        }
    }

    fun replaceRecurringAppointments(initialAppointment: Appointment, appointment: Appointment, replaceMode: Int, onCompletation: OnCompletation) {
        // with makes isDefaultGroup and currentGroup below resolve against the preferences
        // instance.
        with(ApplicationPreferences.getInstance()) {
            when {
                isDefaultGroup() -> {
                    AppointmentsDBHelper.getInstance().updateRecurringAppointments(initialAppointment, appointment, replaceMode)
                    onCompletation.onComplete(null)
                }
                !Utils.Network.isNetworkAvailable(MainApplication.applicationContext) -> {
                    onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.onlineInternalBadCode))
                }
                else -> {
                    // Fetches the stored copies of the series selected by replaceMode and replaces
                    // each with a duplicate of appointment. Each duplicate keeps only the copy's
                    // startTime, deleted flag and createdBy. initialAppointment is used only in
                    // the default-group branch.
                    val appointments = TempAppointmentsDBHelper.getInstance().getRecurringAppointments(appointment, currentGroup.groupId, replaceMode).map {
                        val newAppointment = appointment.duplicate()
                        newAppointment.startTime = it.startTime
                        newAppointment.deleted = it.deleted
                        newAppointment.createdBy = it.createdBy
                        newAppointment
                    }
                    RCloudFirebase.getInstance().addAppointmentsToGroup(appointments, currentGroup) { error ->
                        onCompletation.onComplete(error)
                    }
                }
            }
        }
    }

    /**
     * A reminderIndex of 2 writes the second pattern field; any other value writes the first. A
     * group fetches the copies with a due reminder for that index in the current group, sets the
     * pattern on each and uploads them in one batch.
     */
    fun setReminderPattern(pattern: String, reminderIndex: Int, onCompletation: OnCompletation) {
        if (ApplicationPreferences.getInstance().isDefaultGroup()) {
            AppointmentsDBHelper.getInstance().updateSmsTextPattern(pattern, reminderIndex)
            onCompletation.onComplete(null)
        } else if (!Utils.Network.isNetworkAvailable(MainApplication.applicationContext)) {
            onCompletation.onComplete(MainApplication.applicationContext.getString(R.string.onlineInternalBadCode))
        } else {
            val appointments: List<Appointment> = TempAppointmentsDBHelper.getInstance()
                    .getDueReminderAppointments(ApplicationPreferences.getInstance().currentGroup.groupId, reminderIndex)
            appointments.forEach {
                if (reminderIndex == 2) {
                    it.sMSReminderBeforeTextPattern2 = pattern
                } else {
                    it.sMSReminderBeforeTextPattern = pattern
                }
            }
            RCloudFirebase.getInstance().addAppointmentsToGroup(appointments, ApplicationPreferences.getInstance().currentGroup) { error ->
                onCompletation.onComplete(error)
            }
        }
    }

    /**
     * Calendar-based expansion. Input that is not recurring, or has type 0, is returned alone.
     * Otherwise the input itself is element 0, and each step moves one shared Calendar forward
     * from the previous occurrence, starting at startTime.
     */
    fun expandRecurrenceLegacy(appointment: Appointment): List<Appointment> {
        if (appointment.isRecurring != true || appointment.recurringType == 0) {
            return listOf(appointment)
        }
        
        val appointments = mutableListOf<Appointment>()
        val calendar = Calendar.getInstance()
        
        calendar.timeInMillis = appointment.startTime
        var date = appointment.startTime
        
        // A null interval means a step of one unit.
        val interval = appointment.recurringInterval ?: 1
        // A null count means no count limit, so only the end time or the 60-entry cap stops
        // the loop. Zero or negative counts fall back to 60.
        val maxOccurrences = (appointment.recurringOccurrences ?: Int.MAX_VALUE).let { if (it <= 0) 60 else minOf(it, 60) }
        // A null end becomes Long.MAX_VALUE, so the end check below never stops the loop.
        val endTime = appointment.recurringEndTime ?: Long.MAX_VALUE
        
        appointments.add(appointment)
        
        val recurringPattern = appointment.recurringValue ?: 0
        // The day of the month and the weekday are taken once from the start and reused on every
        // step. A month that was clamped short therefore does not move later months: day 31 gives
        // 28 in February, then 31 again in March.
        val originalDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        val originalDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        
        // Counts from 1 because the input already fills slot 0; with the cap at 60, at most 59
        // copies follow.
        for (counter in 1 until maxOccurrences) {
            when (appointment.recurringType) {
                // daily
                1 -> {
                    calendar.add(Calendar.DAY_OF_YEAR, interval)
                    date = calendar.timeInMillis
                }
                // weekly
                2 -> {
                    calendar.add(Calendar.WEEK_OF_YEAR, interval)
                    date = calendar.timeInMillis
                }
                // monthly: a positive pattern selects the n-th (5 = last) weekday of the month
                3 -> {
                    if (recurringPattern <= 0) {
                        calendar.add(Calendar.MONTH, interval)
                        calendar.set(Calendar.DAY_OF_MONTH, minOf(originalDayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
                    } else {
                        calendar.add(Calendar.MONTH, interval)
                        
                        val tempMonth = calendar.get(Calendar.MONTH)
                        // Pattern 5 steps back from the month's last day to the start's weekday,
                        // which gives the last such weekday.
                        if (recurringPattern == 5) {
                            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            while (calendar.get(Calendar.DAY_OF_WEEK) != originalDayOfWeek) {
                                calendar.add(Calendar.DAY_OF_MONTH, -1)
                            }
                        } else {
                            // Other patterns find the first start weekday in the month, then move
                            // forward pattern minus one weeks, stepping back a week if that leaves
                            // the month. Example: for a Tuesday start and pattern 2 in a month
                            // that begins on a Thursday, the first Tuesday is the 6th and the
                            // result is the 13th.
                            calendar.set(Calendar.DAY_OF_MONTH, 1)
                            while (calendar.get(Calendar.DAY_OF_WEEK) != originalDayOfWeek) {
                                calendar.add(Calendar.DAY_OF_MONTH, 1)
                            }
                            calendar.add(Calendar.WEEK_OF_YEAR, recurringPattern - 1)
                            if (calendar.get(Calendar.MONTH) != tempMonth) {
                                calendar.add(Calendar.WEEK_OF_YEAR, -1)
                            }
                        }
                    }
                    date = calendar.timeInMillis
                }
                // yearly: a pattern of 1..12 selects the month
                4 -> {
                    calendar.add(Calendar.YEAR, interval)
                    // A pattern of 1 to 12 moves the date into that month (1 means January, as
                    // Calendar months start at 0); any other pattern keeps the start's month.
                    if (recurringPattern in 1..12) {
                        calendar.set(Calendar.MONTH, recurringPattern - 1)
                    }
                    date = calendar.timeInMillis
                }
            }
            // Stops at the first date past endTime; the endTime > 0 test makes a zero or negative
            // end mean no limit.
            if (endTime > 0L && date > endTime) break
            appointments.add(appointment.duplicate().apply {
                startTime = date
            })
        }
        // Limits the result to the first 60 entries.
        val result = appointments.filterIndexed { index, _ ->  index < 60}
        return result
    }

    /**
     * Uses the java.time expansion on API 26 (Android 8.0) and later, where java.time exists, and
     * the Calendar one below that. The two paths differ: the java.time path starts at
     * recurringStartTime and returns an empty list for type 0, while the legacy path starts at
     * startTime and returns the input.
     */
    fun expandRecurrence(rule: Appointment): List<Appointment> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            expandRecurrenceJavaTime(rule)
        } else {
            expandRecurrenceLegacy(rule)
        }
    }

    /**
     * Returns an empty list when the type is 0, when the start time is missing or not positive, or
     * when the interval is missing or not positive. Otherwise it steps through local date-times in
     * the device's default zone, moving each step from the previous date.
     */
    fun expandRecurrenceJavaTime(rule: Appointment): List<Appointment> {
        val isRecurring = rule.recurringType == 0
        if (isRecurring || rule.recurringStartTime == null || (rule.recurringInterval ?: 0) <= 0 || (rule.recurringStartTime ?: 0L) <= 0L) {
            return listOf()
        }

        val startDateTime = Instant.ofEpochMilli(rule.recurringStartTime!!)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
        val endDateTime = when ((rule.recurringEndTime ?: 0L) > 0L) {
            true -> Instant.ofEpochMilli(rule.recurringEndTime ?: 0L)
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime()
            else -> null
        }
        // A null, zero or negative count means 60; a positive count is capped at 60.
        val maxOccurrences = (rule.recurringOccurrences ?: 0).let { if (it > 0) minOf(it, 60) else 60 }
        val occurrenceTimes = mutableListOf<Long>()
        var currentDateTime = startDateTime
        val originalDayOfWeek = startDateTime.dayOfWeek
        
        // The start is always the first entry and counts toward maxOccurrences, since index starts
        // at 1.
        occurrenceTimes.add(rule.recurringStartTime!!)

        var index = 1
        while (index < maxOccurrences) {
            when (rule.recurringType) {
                // daily
                1 -> {
                    currentDateTime = currentDateTime.plusDays(rule.recurringInterval!!.toLong())
                }
                // weekly
                2 -> {
                    currentDateTime = currentDateTime.plusWeeks(rule.recurringInterval!!.toLong())
                }
                // monthly
                3 -> {
                    // plusMonths already clamps to the month's last valid day. Value 0 then puts
                    // back the start's day wherever the month is long enough, so a start on day 31
                    // gives day 28 or 29 in February, then day 31 in March.
                    currentDateTime = currentDateTime.plusMonths(rule.recurringInterval!!.toLong())
                    when (rule.recurringValue) {
                        // same day of month, clamped to the month's last day
                        0 -> {
                            currentDateTime = currentDateTime.withDayOfMonth(
                                if (startDateTime.dayOfMonth > currentDateTime.with(TemporalAdjusters.lastDayOfMonth()).dayOfMonth) {
                                    currentDateTime.with(TemporalAdjusters.lastDayOfMonth()).dayOfMonth
                                } else {
                                    startDateTime.dayOfMonth
                                }
                            )
                        }
                        // Values 1 to 4 pick the n-th occurrence of the start's weekday in the new
                        // month, and 5 picks the last one; any other value keeps the date that
                        // plusMonths gave.
                        1 -> {
                            currentDateTime = currentDateTime.with(TemporalAdjusters.dayOfWeekInMonth(1, originalDayOfWeek))
                        }
                        2 -> {
                            currentDateTime = currentDateTime.with(TemporalAdjusters.dayOfWeekInMonth(2, originalDayOfWeek))
                        }
                        3 -> {
                            currentDateTime = currentDateTime.with(TemporalAdjusters.dayOfWeekInMonth(3, originalDayOfWeek))
                        }
                        4 -> {
                            currentDateTime = currentDateTime.with(TemporalAdjusters.dayOfWeekInMonth(4, originalDayOfWeek))
                        }
                        5 -> {
                            currentDateTime = currentDateTime.with(TemporalAdjusters.lastInMonth(originalDayOfWeek))
                        }
                    }
                }
                // yearly
                4 -> {
                    currentDateTime = currentDateTime.plusYears(rule.recurringInterval!!.toLong())
                }
                else -> {
                    // An unknown type ends the loop, leaving only the start entry.
                    break
                }
            }

            // Puts each occurrence on the start's local time of day. The conversion below uses the
            // zone rules for that date, so across a daylight-saving change the gap in milliseconds
            // shifts while the wall-clock time stays the same.
            currentDateTime = currentDateTime
                .withHour(startDateTime.hour)
                .withMinute(startDateTime.minute)
                .withSecond(startDateTime.second)
                .withNano(startDateTime.nano)

            val currentTime = currentDateTime
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()

            // An occurrence past the end time ends the loop; endDateTime serves only to show that
            // a positive end exists.
            if (endDateTime != null && currentTime > rule.recurringEndTime!!) {
                break
            }

            // Daily rules also stop once they pass 366 days after the start date, whatever the
            // count.
            if (rule.recurringType == 1 &&
                currentDateTime.toLocalDate().isAfter(startDateTime.toLocalDate().plusDays(366))
            ) {
                break
            }

            // only occurrences after the start count towards the limit
            if (currentTime > rule.recurringStartTime!!) {
                // Only times after the start are added and counted. A step that lands at or before
                // the start is skipped, and the loop goes on from it.
                occurrenceTimes.add(currentTime)
                index++
            }
        }

        // Each entry is a duplicate of the rule with only startTime replaced.
        return occurrenceTimes.map { startTime ->
            rule.duplicate().apply {
                this.startTime = startTime
            }
        }
    }

    companion object {
        @Volatile
        private var instance: NewAppointmentsManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second null check inside synchronized lets only one caller create it when several
         * make the first call at the same time.
         */
        fun getOrCreateInstance(): NewAppointmentsManager = instance ?:
            synchronized(this) {
                instance ?:
                NewAppointmentsManager().also { instance = it }
            }

    }
}
