/*
 * Runs three Robolectric tests against the ApplicationPreferences singleton, writing settings
 * through its setters and then asking its permission and calendar queries. Each step reaches the
 * singleton through getInstance() again, so what one step writes (user email, groups, selected
 * group, holidays, work schedule) is what the next query reads. In the rights test, each change to
 * an EmailItem flag is followed by assigning myGroups again before the asserts. The holiday and
 * schedule tests build timestamps from dayAt plus HOUR and DAY offsets, so every check falls on a
 * known weekday whatever the run date.
 */
package net.selvovex.appointmentsplanner.utils

import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.EmailItem
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleCloudItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/**
 * The settings store: group rights, and the holiday and work-schedule rules that new appointments
 * are checked against.
 */
@RunWith(RobolectricTestRunner::class)
class ApplicationPreferencesTest {

    /**
     * A getter, not a stored value, so every use calls getInstance() again.
     */
    private val prefs get() = ApplicationPreferences.getInstance()

    @Test
    fun groupRightsComeFromTheUsersEntryInTheSelectedGroup() {
        val me = EmailItem("me@x.com", false)
        // The owner is a different address from the user's, so the user's rights come only from
        // the matching entry in emails.
        val group = MyGroupItem("Team", "owner@x.com", "g1").apply { accepted = true; emails = listOf(me) }
        prefs.userEmail = "me@x.com"
        prefs.myGroups = listOf(group)
        prefs.selectGroup(group, null)
        // Both appointments are built only to be passed to the rights checks; they differ only in
        // creator, so mine is the user's and theirs is another member's.
        val mine = appointment("me@x.com", HOUR)
        val theirs = appointment("other@x.com", 2 * HOUR)

        // a member with no rights may not add, edit (a status change is an edit) or delete
        assertFalse(prefs.canAddAppointments())
        assertFalse(prefs.canEditAppointment(mine))
        assertFalse(prefs.canDeleteAppointment(mine))
        var refusal: String? = null
        // The manager reports a refusal through its callback; comparing that text with the
        // validationAdministratorCheckFail string shows the edit path applies the same rights as
        // canEditAppointment.
        NewAppointmentsManager.getOrCreateInstance().editAppointment(mine, mine) { refusal = it }
        assertEquals(MainApplication.applicationContext.getString(R.string.validationAdministratorCheckFail), refusal)

        me.allowAddNewAppointments = true
        me.allowEditHisAppointments = true
        me.allowDeleteHisAppointments = true
        prefs.myGroups = listOf(group)
        assertTrue(prefs.canAddAppointments())
        assertTrue(prefs.canEditAppointment(mine))
        // The own-appointment flags grant nothing over another member's appointment.
        assertFalse(prefs.canEditAppointment(theirs))
        assertTrue(prefs.canDeleteAppointment(mine))
        assertFalse(prefs.canDeleteAppointment(theirs))
        // A null appointment is treated like another member's: refused here, allowed once the
        // others-delete right is set.
        assertFalse(prefs.canDeleteAppointment(null))

        me.allowEditOthersAppointments = true
        me.allowDeleteOthersAppointments = true
        prefs.myGroups = listOf(group)
        assertTrue(prefs.canEditAppointment(theirs))
        assertTrue(prefs.canDeleteAppointment(null))

        // the group's owner may do anything in it
        prefs.userEmail = "owner@x.com"
        // With the others-delete right off again, the delete below can succeed only because the
        // user now owns the group.
        me.allowDeleteOthersAppointments = false
        prefs.myGroups = listOf(group)
        // Reassigning myGroups keeps g1 as the current group.
        assertEquals("g1", prefs.currentGroup.groupId)
        assertTrue(prefs.canDeleteAppointment(null))
    }

    @Test
    fun anotherMembersHolidayBlocksItsDaysUnlessOnlyOnesOwnAreShown() {
        val monday = dayAt(Calendar.MONDAY)
        val group = MyGroupItem("Team", "me@x.com", "g1")
        prefs.userEmail = "me@x.com"
        prefs.myGroups = listOf(group)
        prefs.selectGroup(group, null)
        // Start and end are the same midnight, Thursday of the coming week, yet a query at 01:00
        // that day still reports the holiday.
        prefs.setGroupHolidays(listOf(HolidayItem("other@x.com", monday + 3 * DAY, monday + 3 * DAY, "Off")), "g1")
        assertTrue(prefs.hasHolidayForGroup(monday + 3 * DAY + HOUR))
        // With this flag set, the same hour is no longer reported as a holiday.
        prefs.isShowAllHolidaysFromGroup = true
        assertFalse(prefs.hasHolidayForGroup(monday + 3 * DAY + HOUR))
    }

    @Test
    fun theWorkScheduleDecidesWorkingDaysAndHours() {
        // Schedule times are seconds from midnight: 9 * 3600 = 32400 is 09:00 and 17 * 3600 =
        // 61200 is 17:00.
        prefs.workSchedule = WorkScheduleCloudItem().apply {
            mondayStartTime = 9 * 3600L
            mondayEndTime = 17 * 3600L
            tuesdayStartTime = WorkScheduleCloudItem.DAY_OFF
            tuesdayEndTime = WorkScheduleCloudItem.DAY_OFF
        }
        val monday = dayAt(Calendar.MONDAY)
        assertTrue(prefs.isWithinWorkHours(monday + 10 * HOUR))
        // 18:00 falls after Monday's 17:00 end.
        assertFalse(prefs.isWithinWorkHours(monday + 18 * HOUR))
        assertFalse(prefs.hasWorkScheduled(dayAt(Calendar.TUESDAY)))
        // a day without times set takes appointments at any hour
        assertTrue(prefs.hasWorkScheduled(dayAt(Calendar.WEDNESDAY)))
        assertTrue(prefs.isWithinWorkHours(dayAt(Calendar.WEDNESDAY) + 22 * HOUR))
    }

    /**
     * Start times are epoch milliseconds; HOUR gives 01:00 on 1 January 1970 in UTC.
     */
    private fun appointment(createdBy: String?, startTime: Long): Appointment =
        Appointment.Builder().withTitle("Client").withStartTime(startTime).withCreatedBy(createdBy).build()

    /** Midnight of that weekday in the coming week. */
    private fun dayAt(weekday: Int): Long = Calendar.getInstance().apply {
        // Starting from tomorrow means today's weekday is never chosen: run on a Monday,
        // dayAt(MONDAY) is seven days ahead.
        add(Calendar.DAY_OF_MONTH, 1)
        while (get(Calendar.DAY_OF_WEEK) != weekday) add(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private companion object {
        /**
         * Milliseconds, so DAY is 86,400,000.
         */
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
    }
}
