/*
 * Drives reminder delivery end to end under Robolectric and checks each outcome against the
 * reminders database and the shadow system services. Each test saves an appointment with SMS and
 * notification offsets through saveAppointment. It then enters the app through a screen, a
 * broadcast receiver, a service or the widget. The result is read back through states(), the
 * shadow AlarmManager, NotificationManager or SmsManager. Pending main-looper work is run with
 * idle() or awaited with awaitUntil before asserting, because scheduling and sending can finish
 * after the triggering call returns.
 */
package net.selvovex.appointmentsplanner.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.telephony.SmsManager
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import net.selvovex.appointmentsplanner.MainActivity
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.view.NewAppointmentActivity
import net.selvovex.appointmentsplanner.awaitUntil
import net.selvovex.appointmentsplanner.clickYes
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper
import net.selvovex.appointmentsplanner.datastore.RemindersManager
import net.selvovex.appointmentsplanner.home.saveAppointment
import net.selvovex.appointmentsplanner.home.startedIntents
import net.selvovex.appointmentsplanner.idle
import net.selvovex.appointmentsplanner.openApp
import net.selvovex.appointmentsplanner.openFromDrawer
import net.selvovex.appointmentsplanner.tapPopupItem
import net.selvovex.appointmentsplanner.notifications.NotificationBroadcastReceiver
import net.selvovex.appointmentsplanner.services.BootReceiver
import net.selvovex.appointmentsplanner.services.SendSMSService
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.widgets.NextAppointmentsWidget
import net.selvovex.appointmentsplanner.widgets.NextAppointmentsWidgetRefreshReceiver
import net.selvovex.appointmentsplanner.widgets.NextAppointmentsWidgetService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reminders list, their delivery (notifications, SMS, background sender), boot and the home-screen widget. */
@RunWith(RobolectricTestRunner::class)
class RemindersDeliveryTest {
    /**
     * A getter, so the application context is looked up on every use rather than held by the test
     * instance.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = ApplicationPreferences.getInstance()
    /**
     * Captured once per test instance, and JUnit builds a new instance for each test, so every
     * offset within a test is measured from the same moment.
     */
    private val now = System.currentTimeMillis()

    /**
     * Runs before every test, storing WAS_ONBOARDING_SHOW as true before any activity is built.
     */
    @Before
    fun onboardingDone() = prefs.putBoolean("WAS_ONBOARDING_SHOW", true)

    /**
     * Reduces every stored reminder to a (type, status) pair. Because the result is a set, two
     * reminders with the same pair appear once, so assertions check which pairs exist, not how
     * many rows there are.
     */
    private fun states() = RemindersDBHelper.getInstance().getAllReminders().map { it.type to it.status }.toSet()

    @Test
    fun smsBannerListsTodaysUnsentSmsRemindersAndSendsThem() {
        // The start is 40 minutes ahead. The SMS is due 30 minutes before it, which is 10 minutes
        // from now, and the notification 20 minutes before it, which is 20 minutes from now, so
        // both fall today.
        saveAppointment("Rita", now + 2_400_000L, smsBefore = 1_800_000L, notificationBefore = 1_200_000L)
        val main = openApp()
        // The banner tap only records a start request; the next line builds RemindersActivity from
        // that recorded intent.
        main.findViewById<View>(R.id.banner_card).performClick()
        val screen = Robolectric.buildActivity(RemindersActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        // Measured and laid out by hand so the RecyclerView binds row 0 and
        // findViewHolderForAdapterPosition can return it.
        val list = screen.findViewById<RecyclerView>(R.id.recyclerview_profile_reminders).apply { measure(1000, 2000); layout(0, 0, 1000, 2000) }
        assertEquals("1", screen.findViewById<TextView>(R.id.text_header).text)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        val status = row.findViewById<TextView>(R.id.reminder_item_status)
        assertTrue(status.isShown)
        assertEquals(screen.getString(R.string.reminder_status_scheduled), status.text)

        // without the SMS permission it is asked for and nothing is sent
        row.findViewById<View>(R.id.reminder_item_send_button).performClick()
        // Both pairs keep status 0 after the tap made without the permission.
        assertEquals(setOf(1 to 0, 0 to 0), states())
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // The result is discarded here, so the single() below expects exactly one intent, coming
        // from the second send tap.
        startedIntents(screen)
        row.findViewById<View>(R.id.reminder_item_send_button).performClick()
        val composer = startedIntents(screen).single()
        assertEquals(Intent.ACTION_SENDTO, composer.action)
        // The composer is addressed to the number as saved by saveAppointment, with its space
        // kept.
        assertEquals("smsto:0711 222", composer.dataString)
        assertEquals("See you soon", composer.getStringExtra("sms_body"))
        // Only the pair of type 1 moves to status 1; the pair of type 0 is untouched.
        assertEquals(setOf(1 to 1, 0 to 0), states())
        assertEquals("0", screen.findViewById<TextView>(R.id.text_header).text) // a sent one leaves the banner's list
    }

    @Test
    fun remindersListShowsMarkedSentAsSentAndDeletingCancelsTheAlarm() {
        saveAppointment("Rita", now + 2_400_000L, smsBefore = 1_800_000L, notificationBefore = 1_200_000L)
        val alarms = shadowOf(MainApplication.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val screen = openFromDrawer<RemindersActivity>(R.string.reminder_title).get()
        // Waits for the last_powered_on preference, which the label ties to the start-up
        // rescheduling, so the alarm check at the end does not race it.
        awaitUntil("the start's rescheduling done") { prefs.getString("last_powered_on", null) != null }
        val list = screen.findViewById<RecyclerView>(R.id.recyclerview_profile_reminders)
        // Re-measures on each call because rows change after the mark and delete actions, and a
        // stale layout could leave the holder unbound.
        fun row(i: Int) = list.apply { measure(1000, 2000); layout(0, 0, 1000, 2000) }.findViewHolderForAdapterPosition(i)!!.itemView
        // Row 0 is opened, its popup's mark-sent item tapped and the confirm dialog accepted; then
        // the looper runs the update.
        row(0).performClick(); tapPopupItem(R.id.reminder_menu_mark_sent); clickYes(); idle() // the SMS reminder
        assertEquals(screen.getString(R.string.reminder_status_sent), row(0).findViewById<TextView>(R.id.reminder_item_status).text)

        // The idle() between the tap and clickYes lets the confirm dialog appear before it is
        // accepted.
        row(1).findViewById<View>(R.id.reminder_item_delete_button).performClick(); idle(); clickYes(); idle() // the notification
        // The deleted reminder's pair is gone, and the marked one now has status 2, distinct from
        // the status 1 seen after a real send.
        assertEquals(setOf(1 to 2), states())
        // No alarm is left after both reminders are handled.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun reminderNotificationsOpenTheAppWhichSendsTheSms() {
        // The start is 2 hours ahead, the SMS due 1 hour before it and the notification 30 minutes
        // before it. The receiver is called directly, so no alarm has to fire.
        val rita = saveAppointment("Rita", now + 7_200_000L, smsBefore = 3_600_000L, notificationBefore = 1_800_000L)
        val receiver = NotificationBroadcastReceiver()
        for (action in listOf("ACTION_SHOW_NOTIFICATION", "ACTION_SEND_SMS_1"))
            receiver.onReceive(app, Intent(app, NotificationBroadcastReceiver::class.java).setAction(action).putExtra("APPOINTMENT", rita))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Keyed by channel, so if two notifications shared a channel only the last would be kept.
        val byChannel = shadowOf(manager).allNotifications.associateBy { it.channelId }
        val notification = byChannel.getValue("reminder_notification_id")
        val sms = byChannel.getValue("sms_reminder_channel_id")
        // The reminder notification carries two actions, and their saved intents' actions are
        // checked in order.
        assertEquals(listOf("ACTION_CALL", "ACTION_SEND_EMPTY_SMS"), notification.actions.map { shadowOf(it.actionIntent).savedIntent.action })
        assertEquals(app.getString(R.string.sms_reminder_hint, "Rita"), shadowOf(sms).bigText.toString())
        // Each receiver call moved a different pair. Type 0 went to status 1 by being shown, while
        // type 1 is still 0 because posting the SMS prompt does not send.
        assertEquals(setOf(0 to 1, 1 to 0), states())

        // tapping the SMS notification sends the reminder text and clears the notification
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // Building MainActivity with the content intent's saved intent acts as the tap. The
        // permission is granted first, so the send goes through SmsManager.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(sms.contentIntent).savedIntent).setup()
        assertEquals("See you soon", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.text)
        assertEquals(setOf(0 to 1, 1 to 1), states())
        // Only the SMS notification was removed; the reminder notification stays posted.
        assertEquals(listOf("reminder_notification_id"), shadowOf(manager).allNotifications.map { it.channelId })
    }

    @Test
    fun inWhatsAppModeTheSmsNotificationOpensTheWhatsAppLinkOnceACountryCodeIsSet() {
        // The number is given with spaces so the link built from it shows them stripped.
        val rita = saveAppointment("Rita", now + 7_200_000L, smsBefore = 3_600_000L, number = "612 345 678")
        prefs.setReminderMethod("whatsapp")
        NotificationBroadcastReceiver().onReceive(app, Intent(app, NotificationBroadcastReceiver::class.java).setAction("ACTION_SEND_SMS_1").putExtra("APPOINTMENT", rita))
        // The single posted notification's content intent, reused for both taps below.
        val tap = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent).savedIntent
        val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
        // A browser activity filtering https links on wa.me is registered so the VIEW intent has a
        // handler to resolve to.
        shadowOf(app.packageManager).run { addActivityIfNotPresent(browser); addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https"); addDataAuthority("wa.me", null) }) }

        // With the country code blank, the tap opens nothing and the pair stays at status 0.
        prefs.setCountryCode("")
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals(setOf(1 to 0), states())

        prefs.setCountryCode("ES")
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        // Worked example: country ES gives calling code 34, and the spaces in "612 345 678" are
        // removed, giving 34612345678. The body "See you soon" is percent-encoded as
        // See%20you%20soon.
        assertEquals(Uri.parse("https://wa.me/34612345678?text=See%20you%20soon"), startedIntents(main).single { it.action == Intent.ACTION_VIEW }.data)
        assertEquals(setOf(1 to 1), states())
    }

    @Test
    fun backgroundSenderSendsOnlyWhileTheReminderExists() {
        val rita = saveAppointment("Rita", now + 7_200_000L, smsBefore = 3_600_000L)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // Builds a fresh service on each call. TIMESTAMP is the appointment start, and
        // PHONE_NUMBER and TEXT_MESSAGE are the send details. startCommand(0, 1) delivers the
        // intent with flags 0 and start id 1.
        fun send() = Robolectric.buildService(SendSMSService::class.java, Intent(app, SendSMSService::class.java)
            .putExtra("TIMESTAMP", rita.startTime).putExtra("PHONE_NUMBER", "0711 222").putExtra("TEXT_MESSAGE", "See you soon"))
            .create().startCommand(0, 1)
        send()
        assertEquals("See you soon", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.text)
        // A background send moves the reminder to status 1, just as the in-app send does.
        assertEquals(setOf(1 to 1), states())

        RemindersDBHelper.getInstance().deleteAllReminders()
        // Cleared so the null check below can pass only if the second call sends nothing.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
        send()
        // With no reminder rows left, the same intent sends nothing.
        assertNull(shadowOf(SmsManager.getDefault()).lastSentTextMessageParams)
    }

    @Test
    fun bootReschedulesTheAlarms() {
        saveAppointment("Rita", now + 7_200_000L, smsBefore = 3_600_000L, notificationBefore = 1_800_000L)
        val alarms = shadowOf(MainApplication.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Clears every alarm first, so the count after boot comes only from the receiver.
        RemindersManager.cancelAllReminders()
        assertTrue(alarms.scheduledAlarms.isEmpty())

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Rescheduling completes after the receiver call returns, hence the wait; the two alarms
        // are one per reminder.
        awaitUntil("alarms rescheduled") { alarms.scheduledAlarms.size == 2 }
    }

    @Test
    fun widgetListsUpcomingAppointmentsAndItsPlusOpensTheEditor() {
        saveAppointment("Rita", now + 7_200_000L)
        // Sam is 30 hours ahead, so the list spans more than today.
        saveAppointment("Sam", now + 30 * 3_600_000L)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Creates one NextAppointmentsWidget instance; its id is used to read its RemoteViews.
        val id = widgets.createWidgets(NextAppointmentsWidget::class.java, R.layout.next_appointtments_widget, 1).single()

        val factory = Robolectric.buildService(NextAppointmentsWidgetService::class.java).create().get().onGetViewFactory(Intent())
        // Called before count and getViewAt, following the RemoteViewsFactory lifecycle.
        factory.onCreate()
        // Each RemoteViews is applied against the app context to inflate a real view whose title
        // can be read. Rows come out in start order, Rita before Sam.
        val titles = (0 until factory.count).map { factory.getViewAt(it).apply(app, null).findViewById<TextView>(R.id.textview_item_title).text }
        assertEquals(listOf("Rita", "Sam"), titles)

        widgets.getViewFor(id).findViewById<View>(R.id.widget_add_new_appointment_btn).performClick()
        val plus = shadowOf(app).nextStartedActivity
        // The plus button's recorded intent carries this custom action.
        assertEquals("ACTION_CREATE_NEW_APPOINT", plus.action)
        val main = Robolectric.buildActivity(MainActivity::class.java, plus).setup().get()
        // MainActivity, receiving that action, starts NewAppointmentActivity among its started
        // intents.
        assertTrue(startedIntents(main).any { it.component?.className == NewAppointmentActivity::class.java.name })

        // with no rows the list gives way to a word that says so
        assertEquals(app.getString(R.string.widget_no_appointments), widgets.getViewFor(id).findViewById<TextView>(R.id.widget_no_appointments).text)
        // Tapping refresh leads to LAST_WIDGET_REFRESH_TMS being stored; idle() runs the posted
        // work before the check.
        widgets.getViewFor(id).findViewById<View>(R.id.widget_refresh).performClick()
        idle()
        // The stamp is at least now because it is taken after the test instance captured now.
        assertTrue(prefs.getLong("LAST_WIDGET_REFRESH_TMS", 0) >= now)
    }
}
