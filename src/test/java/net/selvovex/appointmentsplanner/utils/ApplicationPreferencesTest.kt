package net.selvovex.appointmentsplanner.utils

import android.app.Activity
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem
import net.selvovex.appointmentsplanner.holidays.HolidaysMVP
import net.selvovex.appointmentsplanner.holidays.presenter.HolidayPresenter
import net.selvovex.appointmentsplanner.holidays.view.HolidayAdapter
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.EmailItem
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.theme.Theme
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleCloudItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Locale

/**
 * The settings store: the appointment limit, group rights, settings kept over a restart, and the
 * holiday and work-schedule rules that new appointments are checked against.
 */
@RunWith(RobolectricTestRunner::class)
class ApplicationPreferencesTest {

    private val prefs get() = ApplicationPreferences.getInstance()

    @Before
    fun freshStoreUnpaid() {
        // The store is a process singleton; each test starts it over this test's application.
        restart()
        prefs.putBoolean("IS_FULL_PREMIUM", false)
        AppointmentsDBHelper.getInstance().deleteAllAppointments()
    }

    @Test
    fun aFreeUserStopsAtTwentyAppointmentsAndPremiumLiftsTheLimit() {
        val start = System.currentTimeMillis() + HOUR
        repeat(19) { AppointmentsDBHelper.getInstance().addAppointment(appointment(null, start + it * HOUR)) }
        assertTrue(prefs.canAddAppointments())

        AppointmentsDBHelper.getInstance().addAppointment(appointment(null, start + 19 * HOUR))
        assertFalse(prefs.canAddAppointments())

        // written the way BillingManager.activatePremium stores the paid state
        prefs.putBoolean("IS_FULL_PREMIUM", true)
        assertTrue(prefs.canAddAppointments())
    }

    @Test
    fun groupRightsComeFromTheUsersEntryInTheSelectedGroup() {
        val me = EmailItem("me@x.com", false)
        val group = MyGroupItem("Team", "owner@x.com", "g1").apply { accepted = true; emails = listOf(me) }
        prefs.userEmail = "me@x.com"
        prefs.myGroups = listOf(group)
        prefs.selectGroup(group, null)
        val mine = appointment("me@x.com", HOUR)
        val theirs = appointment("other@x.com", 2 * HOUR)

        // a member with no rights may not add, edit (a status change is an edit) or delete
        assertFalse(prefs.canAddAppointments())
        assertFalse(prefs.canEditAppointment(mine))
        assertFalse(prefs.canDeleteAppointment(mine))

        me.allowAddNewAppointments = true
        me.allowEditHisAppointments = true
        me.allowDeleteHisAppointments = true
        prefs.myGroups = listOf(group)
        assertTrue(prefs.canAddAppointments())
        assertTrue(prefs.canEditAppointment(mine))
        assertFalse(prefs.canEditAppointment(theirs))
        assertTrue(prefs.canDeleteAppointment(mine))
        assertFalse(prefs.canDeleteAppointment(theirs))
        assertFalse(prefs.canDeleteAppointment(null))

        me.allowEditOthersAppointments = true
        me.allowDeleteOthersAppointments = true
        prefs.myGroups = listOf(group)
        assertTrue(prefs.canEditAppointment(theirs))
        assertTrue(prefs.canDeleteAppointment(null))

        // the group's owner may do anything in it
        prefs.userEmail = "owner@x.com"
        me.allowDeleteOthersAppointments = false
        prefs.myGroups = listOf(group)
        assertEquals("g1", prefs.currentGroup.groupId)
        assertTrue(prefs.canDeleteAppointment(null))
    }

    @Test
    fun settingsAreReadBackAfterARestart() {
        val member = EmailItem("me@x.com", false).apply { isPriceConfidential = true }
        prefs.userEmail = "me@x.com"
        prefs.myGroups = listOf(MyGroupItem("Team", "owner@x.com", "g1").apply { accepted = true; emails = listOf(member) })
        prefs.selectGroup(prefs.groups[1], null)
        prefs.theme = Theme.DARK
        prefs.setLocale("pt-rBR")
        prefs.appDifferenceFormat = prefs.mapWeekPosition(0)
        prefs.colorLabelsForGroup["#FF0000"] = ColorLabelCloudItem("#FF0000").apply { label = "Cut"; price = 12.5 }
        prefs.saveColorLabels()
        val trip = HolidayItem("me@x.com", dayAt(Calendar.MONDAY), dayAt(Calendar.MONDAY), "Trip")
        prefs.holidays = listOf(trip)
        prefs.cloudWorkSchedules["g1"] = WorkScheduleCloudItem().apply { mondayStartTime = 9 * 3600L; mondayEndTime = 17 * 3600L }
        prefs.saveCloudWorkSchedules()
        val before = prefs

        restart()

        assertNotSame(before, prefs)
        assertEquals("g1", prefs.currentGroup.groupId)
        assertTrue(prefs.isPriceConfidential)
        assertEquals(Theme.DARK, prefs.theme)
        assertEquals(Locale("pt", "BR"), prefs.locale)
        assertEquals(0, prefs.toWeekdayIndex(prefs.appDifferenceFormat))
        assertEquals("Cut", prefs.getColorLabel("#ff0000")?.label)
        assertEquals(12.5, prefs.getColorLabel("#FF0000")?.price)
        assertEquals(listOf(trip), prefs.holidays)
        assertEquals(Pair(Pair(9L, 0L), Pair(17L, 0L)), prefs.getWorkTimeRangeWithOvernight(dayAt(Calendar.MONDAY)))
    }

    @Test
    fun aHolidaySavedOnTheHolidaysScreenBlocksItsDays() {
        // S19: a personal holiday saved through the screen's presenter is kept
        val monday = dayAt(Calendar.MONDAY)
        val presenter = HolidayPresenter(Robolectric.buildActivity(Activity::class.java).setup().get(), HolidaysView())
        assertTrue(presenter.saveHoliday(null, "Trip", monday, monday + DAY))
        assertTrue(prefs.hasHolidayAt(monday + DAY + 23 * HOUR))
        assertFalse(prefs.hasHolidayAt(monday + 2 * DAY))

        // another member's holiday in the selected group, unless only one's own are shown
        val group = MyGroupItem("Team", "me@x.com", "g1")
        prefs.userEmail = "me@x.com"
        prefs.myGroups = listOf(group)
        prefs.selectGroup(group, null)
        prefs.setGroupHolidays(listOf(HolidayItem("other@x.com", monday + 3 * DAY, monday + 3 * DAY, "Off")), "g1")
        assertTrue(prefs.hasHolidayForGroup(monday + 3 * DAY + HOUR))
        prefs.isShowAllHolidaysFromGroup = true
        assertFalse(prefs.hasHolidayForGroup(monday + 3 * DAY + HOUR))
    }

    @Test
    fun theWorkScheduleDecidesWorkingDaysAndHours() {
        prefs.workSchedule = WorkScheduleCloudItem().apply {
            mondayStartTime = 9 * 3600L
            mondayEndTime = 17 * 3600L
            tuesdayStartTime = WorkScheduleCloudItem.DAY_OFF
            tuesdayEndTime = WorkScheduleCloudItem.DAY_OFF
        }
        val monday = dayAt(Calendar.MONDAY)
        assertTrue(prefs.isWithinWorkHours(monday + 10 * HOUR))
        assertFalse(prefs.isWithinWorkHours(monday + 18 * HOUR))
        assertFalse(prefs.hasWorkScheduled(dayAt(Calendar.TUESDAY)))
        // a day without times set takes appointments at any hour
        assertTrue(prefs.hasWorkScheduled(dayAt(Calendar.WEDNESDAY)))
        assertTrue(prefs.isWithinWorkHours(dayAt(Calendar.WEDNESDAY) + 22 * HOUR))
    }

    private fun restart() {
        ApplicationPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun appointment(createdBy: String?, startTime: Long): Appointment =
        Appointment.Builder().withTitle("Client").withStartTime(startTime).withCreatedBy(createdBy).build()

    /** Midnight of that weekday in the coming week. */
    private fun dayAt(weekday: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, 1)
        while (get(Calendar.DAY_OF_WEEK) != weekday) add(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private class HolidaysView : HolidaysMVP.ViewOps {
        private val holidayAdapter = HolidayAdapter(Robolectric.buildActivity(Activity::class.java).setup().get(),
            object : HolidayAdapter.HolidayCallback {
                override fun onHolidayClicked(holiday: HolidayItem) {}
                override fun onDeleteRequested(holiday: HolidayItem) {}
            })
        override fun showProgress() {}
        override fun dismissProgress() {}
        override fun showErrorToast() {}
        override fun showEmailSpinner() {}
        override fun setGroups(groups: List<*>?, currentGroup: MyGroupItem?) {}
        override fun getAdapter(): HolidayAdapter = holidayAdapter
        override fun showList() {}
        override fun showEmptyState(drawableResource: Int, text: String?) {}
        override fun showEditDialog(holiday: HolidayItem?) {}
        override fun showNewHolidayDialog() {}
        override fun resetView() {}
        override fun showSwitch(message: String?, showOnCalendar: Boolean) {}
        override fun showInfoButton() {}
        override fun hideSwitchRow() {}
    }

    private companion object {
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
    }
}
