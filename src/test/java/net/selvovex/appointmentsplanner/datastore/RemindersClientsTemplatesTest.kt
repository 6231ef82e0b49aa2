/*
 * Covers reminders and their alarms, clients in the personal and group stores, SMS template
 * history, and the last-appointment template, each through the store the screens use. Alarms are
 * read from Robolectric's shadow AlarmManager and kept only when their PendingIntent targets
 * NotificationBroadcastReceiver. That way each comparison of an action with its trigger time
 * covers reminder alarms only.
 */
package net.selvovex.appointmentsplanner.datastore

import net.selvovex.appointmentsplanner.appointment
import net.selvovex.appointmentsplanner.midnight
import android.app.AlarmManager
import android.content.Context
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.notifications.NotificationBroadcastReceiver
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar

/**
 * Reminders with their alarms, clients, the SMS template history and the last-appointment
 * template, through the stores as the screens use them.
 */
@RunWith(RobolectricTestRunner::class)
class RemindersClientsTemplatesTest {

    private val manager get() = NewAppointmentsManager.getOrCreateInstance()

    @Test
    fun remindersAreStoredScheduledRescheduledAndCancelled() {
        // alarms() keeps only NotificationBroadcastReceiver alarms. alarmSet() reduces each of
        // them to a pair of intent action and trigger time.
        val alarmManager = shadowOf(MainApplication.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        fun alarms() = alarmManager.scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == NotificationBroadcastReceiver::class.java.name }
        fun alarmSet() = alarms().map { shadowOf(it.operation).savedIntent.action to it.triggerAtTime }.toSet()

        val start = midnight(3) + 10 * HOUR
        // A notification one hour before the start and an SMS one day before, with the SMS text
        // set.
        val rita = appointment("Rita", start).apply {
            notificationBefore = HOUR
            sMSReminderBefore = DAY
            sMSReminderBeforeTextPattern = "See you tomorrow"
        }
        var result: String? = "not called"
        manager.saveAppointmentToCurrentGroup(rita) { result = it }
        assertNull(result)

        val stored = RemindersDBHelper.getInstance().getUpcomingReminders().map { it.type to it.timestampTrigger }.toSet()
        // Reminder type 0 fires at start − HOUR and type 1 at start − DAY + 1. For a 10:00 start
        // that gives 09:00 the same day, and 10:00:00.001 the day before.
        assertEquals(setOf(0 to start - HOUR, 1 to start - DAY + 1), stored)
        val expected = setOf("ACTION_SHOW_NOTIFICATION" to start - HOUR, "ACTION_SEND_SMS_1" to start - DAY + 1)
        assertEquals(expected, alarmSet())
        // Every reminder alarm must be exact and allowed while idle.
        assertTrue(alarms().all { it.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT && it.isAllowWhileIdle })

        // the alarms are rebuilt from the stored reminders once they are gone (as after a reboot)
        RemindersManager.cancelAllReminders()
        assertTrue(alarms().isEmpty())
        // Rescheduling from the stored reminders must produce the same action and time pairs as
        // before.
        RemindersManager.rescheduleReminders()
        assertEquals(expected, alarmSet())

        // a second client reminded at the same moment keeps its own alarm
        val bo = appointment("Bo", start + HOUR / 2).apply { notificationBefore = HOUR + HOUR / 2 }
        manager.saveAppointmentToCurrentGroup(bo) { assertNull(it) }
        assertEquals(2, alarms().count { it.triggerAtTime == start - HOUR })
        manager.updateAppointment(bo) { assertNull(it) }

        // Deleting Rita clears both her stored reminders and every receiver alarm.
        manager.updateAppointment(rita) { assertNull(it) }
        assertTrue(RemindersDBHelper.getInstance().getUpcomingReminders().isEmpty())
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun clientsAreAddedSearchedAndRemoved() {
        manager.addPerson(PersonsDBHelper.Person("Ann Lee", "0711"))
        manager.addPerson(PersonsDBHelper.Person("Bob Stone", "0722"))
        // filterPersons(null) lists every client. A text matches part of a name ("Sto") or a
        // number ("0711").
        assertEquals(listOf("Ann Lee", "Bob Stone"), manager.filterPersons(null).map { it.name }.sorted())
        assertEquals(listOf("Bob Stone"), manager.filterPersons("Sto").map { it.name })
        assertEquals(listOf("Ann Lee"), manager.filterPersons("0711").map { it.name })

        // The client is removed by passing an equal Person, not the stored instance.
        manager.deletePerson(PersonsDBHelper.Person("Ann Lee", "0711"))
        assertEquals(listOf("Bob Stone"), manager.filterPersons(null).map { it.name })

        // "show all clients" adds the people of the shared groups
        TempPersonsDBHelper.getInstance().savePerson(PersonsDBHelper.Person("Cleo Group", "0733"), "g1")
        ApplicationPreferences.getInstance().setShowAllClients(true)
        assertEquals(listOf("Bob Stone", "Cleo Group"), manager.filterPersons(null).map { it.name }.sorted())
        assertEquals(listOf("Cleo Group"), manager.filterPersons("Cleo").map { it.name })

        // saving a client again in one group leaves the same name in another group as it was
        TempPersonsDBHelper.getInstance().savePerson(PersonsDBHelper.Person("Cleo Group", "0744"), "g2")
        TempPersonsDBHelper.getInstance().savePerson(PersonsDBHelper.Person("Cleo Group", "0799"), "g1")
        // Saving "Cleo Group" again in g1 changes only g1's number, and g2 keeps 0744.
        assertEquals(setOf("g1" to "0799", "g2" to "0744"), TempPersonsDBHelper.getInstance().getAllPersons().map { it.group to it.number }.toSet())
    }

    @Test
    fun smsHistoryListsNewestFirstOnce() {
        val history = HistorySMSDBHelper.getInstance()
        // Only the increase over the earlier count is checked, so entries from before this test do
        // not matter.
        val before = history.entries.size
        Thread.sleep(5)
        history.addEntry("Your appointment is at (hour)")
        // The same text added twice yields one new entry, and it is listed first.
        history.addEntry("Your appointment is at (hour)")

        val entries = history.entries
        assertEquals(before + 1, entries.size)
        assertEquals("Your appointment is at (hour)", entries[0])
    }

    @Test
    fun lastAppointmentIsTheTemplateOfTheNext() {
        val last = LastAppointmentDBHelper.getInstance()
        val saved = appointment("Dora", midnight(1) + HOUR).apply {
            notificationBefore = 600_000L
            sMSReminderBefore = 7_200_000L
            sMSReminderBeforeTextPattern = "Hi, see you at (hour)"
            duration = 3_600L
            color = "#FF8800"
            price = 40.0
            currency = "EUR"
        }
        // createDefaultAppointment takes the lead times, duration, pattern, colour and currency
        // from the last saved appointment, but not the title.
        last.saveAppointment(saved)

        val template = Appointment.createDefaultAppointment()
        assertNull(template.title)
        assertEquals(listOf(600_000L, 7_200_000L, 3_600L), listOf(template.notificationBefore, template.sMSReminderBefore, template.duration))
        assertEquals(listOf("Hi, see you at (hour)", "#FF8800", "EUR"), listOf(template.sMSReminderBeforeTextPattern, template.color, template.currency))

        // a later save without a pattern keeps the earlier one
        last.saveAppointment(saved.duplicate().apply { sMSReminderBeforeTextPattern = null })
        assertEquals("Hi, see you at (hour)", Appointment.createDefaultAppointment().sMSReminderBeforeTextPattern)
    }



    private companion object {
        /**
         * Milliseconds again, with DAY equal to 24 × HOUR.
         */
        const val HOUR = 3_600_000L
        const val DAY = 86_400_000L
    }
}
