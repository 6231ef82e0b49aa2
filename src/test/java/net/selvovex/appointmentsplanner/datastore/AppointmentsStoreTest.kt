/*
 * Tests the appointment stores without any screen, calling NewAppointmentsManager,
 * AppointmentsDBHelper and NewAppointmentModel directly. What was stored is read back by day, as a
 * count, or as the full current list. Callbacks are expected to receive null, and the save helper
 * fails the test if its callback never runs or passes a message. Times are built from midnight(n)
 * plus multiples of HOUR and DAY, so each appointment falls on a known day.
 */
package net.selvovex.appointmentsplanner.datastore

import net.selvovex.appointmentsplanner.appointment
import net.selvovex.appointmentsplanner.midnight
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.appointments.IAppointmentsCallBack
import net.selvovex.appointmentsplanner.appointments.NewAppointmentMVP
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.appointments.model.NewAppointmentModel
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/**
 * Appointments of the personal store and of a group's mirror, through NewAppointmentsManager as
 * the screens call it, on the app's real SQLite databases.
 */
@RunWith(RobolectricTestRunner::class)
class AppointmentsStoreTest {

    /**
     * The manager is looked up on every use, not kept.
     */
    private val manager get() = NewAppointmentsManager.getOrCreateInstance()

    @Test
    fun personalAppointmentIsAddedListedEditedAndDeleted() {
        val day = midnight(2)
        // The two fields use different units. notificationBefore is in milliseconds (900_000 is 15
        // minutes), and duration is 2_700, the count that reads as 45 minutes if taken in seconds
        // as the editor test stores 1:30 as 5400.
        save(appointment("Ann", day + 10 * HOUR).apply { notificationBefore = 900_000L; duration = 2_700L })

        val listed = manager.getAppointmentsOnDate(day)
        assertEquals(listOf("Ann"), listed.map { it.title })
        // S2: the lead time and the length come back each in its own field
        assertEquals(900_000L, listed[0].notificationBefore)
        assertEquals(2_700L, listed[0].duration)

        // editAppointment takes the stored row and an edited copy. Afterwards the day lists only
        // the new title and the 12:00 start.
        val edited = listed[0].duplicate().apply { title = "Ann Lee"; startTime = day + 12 * HOUR }
        manager.editAppointment(listed[0], edited) { assertNull(it) }
        assertEquals(listOf("Ann Lee" to day + 12 * HOUR), manager.getAppointmentsOnDate(day).map { it.title to it.startTime })

        // the manager's deleting call is named updateAppointment
        manager.updateAppointment(edited) { assertNull(it) }
        // The deleted row no longer appears on its day.
        assertTrue(manager.getAppointmentsOnDate(day).isEmpty())
    }

    @Test
    fun listenersHearAnAddAsAddedAndADeleteAsRemoved() {
        // S1
        val events = mutableListOf<String>()
        // Only adds and removals are recorded. Every other callback is left empty.
        val listener = object : IAppointmentsCallBack {
            override fun onLoadStarted() {}
            override fun onLoadFinished() {}
            override fun onAppointmentsLoaded(appointments: List<Appointment>?) {}
            override fun onAppointmentAdded(appointment: Appointment) { events += "added ${appointment.title}" }
            override fun onAppointmentUpdated(appointment: Appointment) {}
            override fun onAppointmentRemoved(appointment: Appointment) { events += "removed ${appointment.title}" }
        }
        // The listener is registered on AppointmentsDBHelper itself and removed again before the
        // assertion.
        AppointmentsDBHelper.getInstance().addCallBack(listener)
        val bo = appointment("Bo", midnight(3) + HOUR)
        save(bo)
        manager.updateAppointment(bo) { assertNull(it) }
        AppointmentsDBHelper.getInstance().removeCallBack(listener)

        assertEquals(listOf("added Bo", "removed Bo"), events)
    }

    @Test
    fun anAppointmentAtTheNextMidnightCountsOnTheNextDayOnly() {
        // S17
        val day = midnight(2)
        // "Late" is at 23:00 and "Midnight" at the following midnight. Each is counted on exactly
        // one day.
        save(appointment("Late", day + 23 * HOUR))
        save(appointment("Midnight", day + DAY))

        assertEquals(1, manager.countAppointmentsOnDay(day))
        assertEquals(1, manager.countAppointmentsOnDay(day + DAY))
    }

    @Test
    fun theNewAppointmentScreenSavesWhatItStores() {
        // S4: the model's save paths are named deleteAppointment and updateAppointmentOnly
        val results = mutableListOf<String>()
        // The presenter records each onSuccess and onError in order. getRecurrenceType answers 1.
        val presenter = object : NewAppointmentMVP.ModelToPresenterOps {
            override fun onError(error: String?) { results += "error $error" }
            override fun onSuccess() { results += "ok" }
            override fun getRecurrenceType() = 1
        }
        val model = NewAppointmentModel(MainApplication.applicationContext, presenter)

        model.deleteAppointment(appointment("New client", midnight(2) + HOUR))
        model.updateAppointmentOnly(appointment("Kept", midnight(3) + HOUR))

        // Both model calls must report success, and each appointment must land on its own day.
        assertEquals(listOf("ok", "ok"), results)
        assertEquals(listOf("New client"), manager.getAppointmentsOnDate(midnight(2)).map { it.title })
        assertEquals(listOf("Kept"), manager.getAppointmentsOnDate(midnight(3)).map { it.title })
    }

    @Test
    fun recurringSeriesIsExpandedAndEditedForThisFollowingAndAll() {
        val start = midnight(2) + 10 * HOUR
        // A weekly rule with interval 1 and 4 occurrences. recurringEndTime 0 leaves the
        // occurrence count as its only bound.
        val rule = appointment("Weekly", start).apply {
            isRecurring = true
            recurringType = Appointment.RECURRING_TYPE_WEEKLY
            recurringInterval = 1
            recurringStartTime = start
            recurringOccurrences = 4
            recurringEndTime = 0
        }
        val series = manager.expandRecurrence(rule)
        assertEquals(4, series.size)
        manager.saveAppointments(series) { assertNull(it) }
        // Captured once, before any edit, so stored[i] still refers to the original occurrences in
        // the calls below.
        val stored = manager.getCurrentAppointments().sortedBy { it.startTime }
        fun titles() = manager.getCurrentAppointments().sortedBy { it.startTime }.map { it.title }

        // The last argument selects the reach of the edit, as the titles show: 1 changes only this
        // occurrence, 2 this one and the later ones, and 3 all of them.
        manager.replaceRecurringAppointments(stored[1], stored[1].duplicate().apply { title = "This" }, 1) { assertNull(it) }
        assertEquals(listOf("Weekly", "This", "Weekly", "Weekly"), titles())
        manager.replaceRecurringAppointments(stored[2], stored[2].duplicate().apply { title = "Following" }, 2) { assertNull(it) }
        assertEquals(listOf("Weekly", "This", "Following", "Following"), titles())
        manager.replaceRecurringAppointments(stored[0], stored[0].duplicate().apply { title = "All" }, 3) { assertNull(it) }
        assertEquals(List(4) { "All" }, titles())

        // deleting "from this one on" keeps the chosen occurrence and the earlier ones
        manager.deleteAppointment(stored[1], false) { assertNull(it) }
        assertEquals(stored.take(2).map { it.startTime }, manager.getCurrentAppointments().map { it.startTime }.sorted())
        // With true, deleting from the first occurrence removes the whole series.
        manager.deleteAppointment(stored[0], true) { assertNull(it) }
        assertTrue(manager.getCurrentAppointments().isEmpty())
    }

    @Test
    fun aGroupsMirrorIsListedApartFromThePersonalStore() {
        val prefs = ApplicationPreferences.getInstance()
        // The group is owned by the same email that is set as the user, and selecting it leaves
        // the default group.
        prefs.setUserEmail("me@example.com")
        val group = MyGroupItem("Team", "me@example.com", "g1")
        prefs.setMyGroups(listOf(group))
        prefs.selectGroup(group, null)
        assertFalse(prefs.isDefaultGroup())

        val day = midnight(2)
        val shared = appointment("Shared", day + 9 * HOUR).apply { groupId = "g1" }
        // saveAppointmentLocally writes into the group's mirror. The group's listing on this day
        // shows only the row dated that day.
        manager.saveAppointmentLocally(shared, group)
        manager.saveAppointmentLocally(appointment("Next day", day + DAY).apply { groupId = "g1" }, group)
        assertEquals(listOf("Shared"), manager.getAppointmentsOnDate(day).map { it.title })
        assertEquals(1, manager.countAppointmentsOnDay(day))

        // a change from the group replaces the mirrored row; a deletion hides it
        manager.saveAppointmentLocally(shared.duplicate().apply { title = "Shared again" }, group)
        assertEquals(listOf("Shared again"), manager.getAppointmentsOnDate(day).map { it.title })
        manager.saveAppointmentLocally(shared.duplicate().apply { deleted = true }, group)
        assertTrue(manager.getAppointmentsOnDate(day).isEmpty())

        // After resetSelectedGroup the personal store is listed again, and the group's next-day
        // row does not appear there.
        prefs.resetSelectedGroup()
        assertTrue(manager.getAppointmentsOnDate(day + DAY).isEmpty())
    }

    private fun save(appointment: Appointment) {
        // result starts as a non-null sentinel, so a callback that never runs also fails
        // assertNull.
        var result: String? = "not called"
        manager.saveAppointmentToCurrentGroup(appointment) { result = it }
        assertNull(result)
    }



    private companion object {
        /**
         * Both constants are in milliseconds, and DAY is 24 × HOUR.
         */
        const val HOUR = 3_600_000L
        const val DAY = 86_400_000L
    }
}
