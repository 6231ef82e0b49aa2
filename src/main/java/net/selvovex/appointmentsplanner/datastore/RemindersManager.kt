/*
 * Schedules and cancels three alarms per appointment: a notification and two SMS sends, each
 * delivered to NotificationBroadcastReceiver with the appointment as an extra. Each alarm is a
 * broadcast PendingIntent, told apart by its action and by the truncated start time used as the
 * request code, so scheduling and cancelling must build identical intents. Scheduling tries an
 * exact wake-up alarm first; if that throws, it sets an error flag and retries once inexactly.
 * rescheduleAllIfNeeded uses that flag, the boot time and the last scheduling time to decide when
 * rescheduleReminders rebuilds the alarms from the database.
 */
package net.selvovex.appointmentsplanner.datastore

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.format.DateUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.notifications.NotificationBroadcastReceiver
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.isEditableByUser

object RemindersManager {

    /**
     * Cancels all three kinds whether or not each was scheduled; cancelling a PendingIntent that
     * has no alarm does nothing.
     */
    fun cancelAlarms(appointment: Appointment){
        cancelNotificationAlarm(appointment)
        cancelSmsReminder(appointment)
        cancelSmsReminder2(appointment)
    }

    /**
     * Cancels alarms for every reminder from allReminders, and a null result cancels nothing.
     * rescheduleReminders uses this method when the error flag is set.
     */
    fun cancelPendingReminders(){
        val reminders = RemindersDBHelper.getInstance().allReminders
        reminders?.forEach {
            cancelAlarms(it.appointment)
        }
    }

    /**
     * Works like cancelPendingReminders, but over getUpcomingReminders only.
     */
    fun cancelAllReminders(){
        val reminders = RemindersDBHelper.getInstance().getUpcomingReminders()
        reminders?.forEach {
            cancelAlarms(it.appointment)
        }
    }

    fun cancelNotificationAlarm(appointment: Appointment){
        try {
            val alarmManager = MainApplication.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            val broadcastIntent = Intent(MainApplication.applicationContext, NotificationBroadcastReceiver::class.java)
            // Extras take no part in PendingIntent matching, so this appointment extra does not
            // need to equal the scheduled one.
            broadcastIntent.putExtra("APPOINTMENT", appointment)
            broadcastIntent.action = "ACTION_SHOW_NOTIFICATION"
            // The PendingIntent must match the scheduled one exactly: the same receiver, the same
            // action, and the same request code, which is the start time truncated to Int, so two
            // appointments reminded at the same moment keep their own alarms. If the start time
            // changed since scheduling, this cancel will not match the old alarm.
            val pendingIntent = PendingIntent.getBroadcast(MainApplication.applicationContext,
                    appointment.startTime.toInt(), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            alarmManager?.cancel(pendingIntent)
        } catch (th: Throwable) {
            // Any failure is logged and swallowed, so cancelAlarms still goes on to the other two
            // kinds.
            RLogger.logException(th)
        }
    }

    fun cancelSmsReminder(appointment: Appointment){
        try {
            val alarmManager = MainApplication.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            val intent = Intent(MainApplication.applicationContext, NotificationBroadcastReceiver::class.java)
            intent.putExtra("APPOINTMENT", appointment)
            // The action and request code must equal those in scheduleSmsReminder, or the alarm
            // stays set.
            intent.action = "ACTION_SEND_SMS_1"
            val pendingIntent = PendingIntent.getBroadcast(MainApplication.applicationContext,
                    appointment.startTime.toInt(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            alarmManager?.cancel(pendingIntent)
        } catch (th: Throwable) {
            RLogger.logException(th)
        }
    }

    fun cancelSmsReminder2(appointment: Appointment){
        try {
            val alarmManager = MainApplication.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            val intent = Intent(MainApplication.applicationContext, NotificationBroadcastReceiver::class.java)
            intent.putExtra("APPOINTMENT", appointment)
            // Must match the intent built in scheduleSmsReminder2.
            intent.action = "ACTION_SEND_SMS_2"
            val pendingIntent = PendingIntent.getBroadcast(MainApplication.applicationContext,
                    appointment.startTime.toInt(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            alarmManager?.cancel(pendingIntent)
        } catch (th: Throwable) {
            RLogger.logException(th)
        }
    }

    /**
     * Clears the existing alarms, then rebuilds them from at most 400 upcoming reminders, all
     * checked against one timestamp taken before the loop. The schedule methods skip reminders
     * whose time has passed or whose settings are empty. The time saved at the end is what
     * rescheduleAllIfNeeded compares against.
     */
    fun rescheduleReminders(){
        // When the error flag is set, alarms for all stored reminders are cancelled instead of
        // only the upcoming ones.
        if(ApplicationPreferences.getInstance().isErrorOnReminders()) {
            cancelPendingReminders()
        } else {
            cancelAllReminders()
        }
        val currentTimestamp = System.currentTimeMillis()

        val reminders = RemindersDBHelper.getInstance().getUpcomingRemindersLimit(400)
        // Types other than 0, 1 and 2 match no branch and get no alarm.
        reminders.forEach {
            // 0: notification, 1: first SMS, 2: second SMS
            when(it.type){
                0 -> {
                    scheduleNotification(it.appointment, currentTimestamp)
                }
                1 -> {
                    scheduleSmsReminder(it.appointment, currentTimestamp)
                }
                2 -> {
                    scheduleSmsReminder2(it.appointment, currentTimestamp)
                }
            }
        }
        ApplicationPreferences.getInstance().setLastTimeScheduledAppointment(System.currentTimeMillis())
    }

    /**
     * Runs on the IO dispatcher in GlobalScope, so the caller does not wait and the work is not
     * tied to any screen's lifecycle.
     */
    fun rescheduleAllIfNeeded(){
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // Wall-clock time minus the time since boot gives the boot moment. If its
                    // formatted form differs from the stored one, the device has restarted, and
                    // AlarmManager alarms do not survive a restart.
                    val bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
                    val currentBootDateFormated = Utils.formatDateTimeWithOptions(bootTime, true, true)
                    val lastTimeTurnedOn = ApplicationPreferences.getInstance().getString("last_powered_on", null)
                    val wasTurnedOn = currentBootDateFormated == lastTimeTurnedOn
                    val lastTimeScheduledAppointment = ApplicationPreferences.getInstance()
                            .getLastTimeScheduledAppointment()

                    val difference = System.currentTimeMillis() - lastTimeScheduledAppointment

                    // Rebuilds after a restart, after a recorded error, or when more than 14 days
                    // have passed; for example, 15 days is 1,296,000,000 ms, which is over the
                    // 1,209,600,000 ms limit.
                    if (!wasTurnedOn || ApplicationPreferences.getInstance().isErrorOnReminders() || difference > 14 * DateUtils.DAY_IN_MILLIS) {
                        rescheduleReminders()
                        ApplicationPreferences.getInstance().setErrorOnReminders(false)
                        if (!wasTurnedOn) {
                            // The boot stamp is saved only when it changes, so later calls in the
                            // same boot match it and skip unless another trigger holds.
                            ApplicationPreferences.getInstance().putString("last_powered_on", currentBootDateFormated)
                        }
                    }

                } catch (th: Throwable) { }
            }
        }
    }

    /**
     * The alarm fires at getNotificationTimeStamp(), while the request code comes from startTime.
     * An approximate value of null is treated like false, so it still gets the exact attempt and
     * the retry.
     */
    fun scheduleNotification(appointment: Appointment,
                             currentTimeStamp: Long,
                             approximate: Boolean? = false){
        try{
            val notificationBefore = appointment.notificationBefore ?: 0L
            // Nothing is scheduled when the lead time is null, zero or negative, or when the fire
            // time is already before currentTimeStamp.
            if(notificationBefore <= 0L ||
                    appointment.getNotificationTimeStamp() < currentTimeStamp) {
                return
            }
            var alarmManager = MainApplication.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            val broadcastIntent = Intent(MainApplication.applicationContext, NotificationBroadcastReceiver::class.java)
            broadcastIntent.putExtra("APPOINTMENT", appointment)
            broadcastIntent.action = "ACTION_SHOW_NOTIFICATION"
            // startTime.toInt() keeps the low 32 bits; for example, 1,700,000,000,000 becomes
            // -807,049,216, so the request code can be negative.
            val pendingIntent = PendingIntent.getBroadcast(MainApplication.applicationContext,
                    appointment.startTime.toInt(), broadcastIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device, and the
            // AllowWhileIdle variants may fire during Doze. Setting an alarm with an equal
            // PendingIntent replaces the earlier one, so scheduling again does not add a
            // duplicate.
            if(approximate == true) {
                alarmManager?.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, appointment.getNotificationTimeStamp(), pendingIntent)
            } else {
                alarmManager?.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, appointment.getNotificationTimeStamp(), pendingIntent)
            }

        } catch (th: Throwable) {
            // A failure marks the reminders as erroneous so rescheduleAllIfNeeded rebuilds them
            // later. The retry uses the inexact call and, with approximate set to true, does not
            // retry again.
            RLogger.logException(th)
            ApplicationPreferences.getInstance().setErrorOnReminders(true)
            if(approximate != true) {
                scheduleNotification(appointment, currentTimeStamp, true)
            }
        }
    }

    /**
     * Schedules one appointment, unless its start has passed or it has a creator and
     * isEditableByUser() is false. Otherwise each of the three schedulers applies its own checks
     * against the same timestamp.
     */
    fun scheduleAppointment(appointment: Appointment){
        try{
            val currentTimeStamp = System.currentTimeMillis()
            val copyIsNotUpdatable =
                appointment.createdBy != null && !appointment.isEditableByUser()
            if(appointment.startTime < currentTimeStamp || copyIsNotUpdatable) {
                return
            }

            scheduleNotification(appointment, currentTimeStamp)
            scheduleSmsReminder(appointment, currentTimeStamp)
            scheduleSmsReminder2(appointment, currentTimeStamp)
        } catch (th: Throwable){
            RLogger.logException(th)
        }
    }

    fun scheduleSmsReminder(appointment: Appointment, currentTimeStamp: Long, approximate: Boolean? = false) {
        try{
            val beforeSms = appointment.sMSReminderBefore ?: 0L
            // Besides a positive lead time and a future send time, the SMS alarm needs
            // getSMSText() to be non-null.
            if(beforeSms <= 0L || appointment.getSMSText() == null ||
                    appointment.getSMSReminderBeforeTimestamp() < currentTimeStamp) {
                return
            }

            val alarmManager = MainApplication.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            val intent = Intent(MainApplication.applicationContext, NotificationBroadcastReceiver::class.java)
            intent.putExtra("APPOINTMENT", appointment)
            intent.action = "ACTION_SEND_SMS_1"
            // This request code must match cancelSmsReminder's; the action string keeps it apart
            // from the notification alarm of the same appointment.
            val pendingIntent = PendingIntent.getBroadcast(MainApplication.applicationContext,
                    appointment.startTime.toInt(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            if(approximate == true) {
                alarmManager?.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, appointment.getSMSReminderBeforeTimestamp(), pendingIntent)
            } else {
                alarmManager?.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, appointment.getSMSReminderBeforeTimestamp(), pendingIntent)
            }

        } catch (th: Throwable) {
            // Handles a failure as scheduleNotification does: it sets the flag, logs the error and
            // retries once inexactly.
            ApplicationPreferences.getInstance().setErrorOnReminders(true)
            RLogger.logException(th)
            if(approximate != true) {
                scheduleSmsReminder(appointment, currentTimeStamp, true)
            }
        }
    }

    fun scheduleSmsReminder2(appointment: Appointment, currentTimeStamp: Long, approximate: Boolean? = false) {
        try{
            val beforeSms2 = appointment.sMSReminderBefore2 ?: 0L
            // Follows the same rules as the first SMS, using sMSReminderBefore2 and getSMSText2().
            if(beforeSms2 <= 0L || appointment.getSMSText2() == null ||
                    appointment.getSMSReminderBefore2Timestamp() < currentTimeStamp) {
                return
            }

            val alarmManager = MainApplication.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            val intent = Intent(MainApplication.applicationContext,
                    NotificationBroadcastReceiver::class.java)
            intent.putExtra("APPOINTMENT", appointment)
            intent.action = "ACTION_SEND_SMS_2"
            // Uses action ACTION_SEND_SMS_2 so it does not collide with the first SMS alarm, which
            // has the same request code.
            val pendingIntent = PendingIntent.getBroadcast(MainApplication.applicationContext,
                    appointment.startTime.toInt(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            if(approximate == true) {
                alarmManager?.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, appointment.getSMSReminderBefore2Timestamp(), pendingIntent)
            } else {
                alarmManager?.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, appointment.getSMSReminderBefore2Timestamp(), pendingIntent)
            }

        } catch (th: Throwable) {
            ApplicationPreferences.getInstance().setErrorOnReminders(true)
            RLogger.logException(th)
            if(approximate != true) {
                scheduleSmsReminder2(appointment, currentTimeStamp, true)
            }
        }
    }
}
