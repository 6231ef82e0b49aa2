/*
 * Turns a reminder broadcast into a status-bar notification. The broadcast carries a parceled
 * Appointment under "APPOINTMENT" and an action. The two SMS actions post a prompt to send an SMS
 * or WhatsApp reminder. "ACTION_SHOW_NOTIFICATION" posts the appointment reminder itself and then
 * records it as shown in the reminders database. Every tap target is a PendingIntent from
 * createPendingIntent that opens MainActivity with the appointment and the posting notification's
 * id. Any failure is caught and logged.
 */
package net.selvovex.appointmentsplanner.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import net.selvovex.appointmentsplanner.MainActivity
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.ContextUtils
import net.selvovex.appointmentsplanner.utils.NotificationUtil
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

/**
 * Holds no state of its own, so each broadcast is handled on its own from the intent extras and
 * the preferences.
 */
class NotificationBroadcastReceiver : BroadcastReceiver() {

    /**
     * A null context returns at once, and a null intent falls past the let block, so neither posts
     * anything.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        try {

            RLogger.logVerbose("onReceive:: APPOINTMENT")

            if (context == null) {
                return
            }

            // Read once per broadcast, so the hint text and the button label in a notification
            // always name the same channel, SMS or WhatsApp.
            val isWhatsAppReminder = ApplicationPreferences.getInstance().isWhatsAppReminder
            // Strings are resolved from the application context when it is set; otherwise the
            // receiver's context is wrapped with the stored locale.
            val applicationContext =
                MainApplication.applicationContext ?: ContextUtils.wrapWithLocale(context, ApplicationPreferences.getInstance().locale)

            intent?.let {
                // The return exits onReceive itself (the let lambda is inline), so a broadcast
                // without an appointment posts nothing.
                val appointment = it.getParcelableExtra<Appointment>("APPOINTMENT") ?: return
                val action = intent.action ?: return
                val currentTime = System.currentTimeMillis()

                // Any other action matches no branch and is ignored.
                when (action) {
                    "ACTION_SEND_SMS_1", "ACTION_SEND_SMS_2" -> {
                        // Sets up "sms_reminder_channel_id" before the builder below posts to it;
                        // the same string serves as both channel name and description.
                        NotificationUtil.createChannel(
                            applicationContext,
                            "sms_reminder_channel_id",
                            applicationContext.getString(R.string.sms_channel_name),
                            applicationContext.getString(R.string.sms_channel_name)
                        )
                        // The millisecond clock is truncated to its low 32 bits, so the id can be
                        // negative. Two broadcasts in the same millisecond would share an id and
                        // replace each other's notification.
                        val notificationId = currentTime.toInt()
                        // Request code N+1 and the incoming action (SMS_1 or SMS_2) are forwarded
                        // to MainActivity. This one PendingIntent serves as both the body tap and
                        // the send button.
                        val secondPendingIntent =
                            createPendingIntent(applicationContext, appointment, notificationId, notificationId + 1, action)
                        val largeIcon =
                            BitmapFactory.decodeResource(applicationContext.resources, R.drawable.notification_circle_color)
                        // setDefaults(-1) equals DEFAULT_ALL. The content text and the expanded
                        // big text use the same hint string. The dismiss action gets request code
                        // N+2, so its PendingIntent stays separate from the send intent's N+1.
                        val carNotification = NotificationCompat.Builder(applicationContext, "sms_reminder_channel_id")
                            .setAutoCancel(true)
                            .setContentIntent(
                                secondPendingIntent
                            )
                            .setContentTitle(applicationContext.getString(R.string.dynamic_sms_reminder_message, Utils.formatHour(appointment.startTime)))
                            .setContentText(applicationContext.getString(if (isWhatsAppReminder) R.string.whatsapp_reminder_hint else R.string.sms_reminder_hint, appointment.getTitleConfidentialAware()))
                            .setDefaults(-1)
                            .setStyle(
                                NotificationCompat.BigTextStyle()
                                    .bigText(applicationContext.getString(if (isWhatsAppReminder) R.string.whatsapp_reminder_hint else R.string.sms_reminder_hint, appointment.getTitleConfidentialAware()))
                            )
                            .setSmallIcon(R.drawable.ic_alarm_white)
                            .setTicker(String.format(applicationContext.getString(R.string.notification_from_start_time_format), Utils.formatHour(appointment.startTime), appointment.getTitleConfidentialAware()))
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setWhen(currentTime)
                            .setLargeIcon(largeIcon)
                            .addAction(
                                NotificationCompat.Action.Builder(0, applicationContext.getString(if (isWhatsAppReminder) R.string.whatsapp_reminder else R.string.sms_reminder), secondPendingIntent)
                                    .build()
                            )
                            .addAction(
                                NotificationCompat.Action.Builder(0, applicationContext.getString(R.string.dismiss), createPendingIntent(applicationContext, appointment, notificationId, notificationId + 2, "ACTION_DISMISS"))
                                    .build()
                            )
                            .build()
                        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Posted under the same id that was put into every PendingIntent's
                        // "NOTIFICATION_ID" extra, so MainActivity learns which notification a tap
                        // came from.
                        notificationManager.notify(notificationId, carNotification)

                    }
                    "ACTION_SHOW_NOTIFICATION" -> {

                        // A blank description falls back to the "no description" string, so the
                        // content text is never empty.
                        val description: String?
                        if (Utils.isBlank(appointment.description)) {
                            description = applicationContext.getString(R.string.no_description)
                        } else {
                            description = appointment.getDescriptionConfidentialAware()
                        }

                        NotificationUtil.createChannel(
                            applicationContext,
                            "reminder_notification_id",
                            applicationContext.getString(R.string.reminder),
                            applicationContext.getString(R.string.reminder))
                        val largeIcon = BitmapFactory.decodeResource(applicationContext.resources, R.drawable.notification_circle_color)
                        // The body tap uses request code N with "ACTION_DISMISS", Call uses N+1
                        // and the send button uses N+2 with "ACTION_SEND_EMPTY_SMS". Because of
                        // FLAG_CANCEL_CURRENT, a matching earlier PendingIntent would be
                        // cancelled, and distinct codes and actions keep these three apart.
                        val carNotification = NotificationCompat.Builder(applicationContext, "reminder_notification_id")
                            .setAutoCancel(true)
                            .setContentIntent(
                                createPendingIntent(applicationContext, appointment, currentTime.toInt(), currentTime.toInt(), "ACTION_DISMISS")
                            )
                            .setContentTitle(String.format(applicationContext.getString(R.string.notification_from_start_time_format), Utils.formatHour(appointment.startTime), appointment.getTitleConfidentialAware()))
                            .setContentText(description)
                            .setDefaults(-1)
                            .setSmallIcon(R.drawable.ic_alarm_white)
                            .setTicker(String.format(applicationContext.getString(R.string.notification_from_start_time_format), Utils.formatHour(appointment.startTime), appointment.getTitleConfidentialAware()))
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setWhen(currentTime)
                            .setLargeIcon(largeIcon)
                            .addAction(
                                NotificationCompat.Action.Builder(0, applicationContext.getString(R.string.call), createPendingIntent(applicationContext, appointment, currentTime.toInt(), currentTime.toInt() + 1, "ACTION_CALL"))
                                    .build()
                            )
                            .addAction(
                                NotificationCompat.Action.Builder(0, applicationContext.getString(if (isWhatsAppReminder) R.string.whatsapp_reminder else R.string.sms_reminder), createPendingIntent(applicationContext, appointment, currentTime.toInt(), currentTime.toInt() + 2, "ACTION_SEND_EMPTY_SMS"))
                                    .build()
                            )
                            .build()
                        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // currentTime.toInt() gives the same N that was passed as notificationId
                        // above.
                        notificationManager.notify(currentTime.toInt(), carNotification)

                        // Only this branch records the reminder, and only after notify returns. A
                        // failure earlier skips this step through the catch below.
                        RemindersDBHelper.getInstance().markReminderShown(appointment.startTime, 0)

                    }
                }
            }
        } catch (ex: Throwable) {
            // Catching Throwable means errors from decoding, notifying or the database are logged
            // rather than thrown out of onReceive.
            RLogger.logException(ex)
        }
    }

    /**
     * Builds an explicit intent to MainActivity carrying the appointment, the notification id and
     * the action. FLAG_CANCEL_CURRENT drops any matching earlier PendingIntent, so the extras are
     * always fresh. FLAG_IMMUTABLE meets the mutability flag that newer Android versions require.
     */
    private fun createPendingIntent(context: Context, appointment: Appointment, notificationId: Int, requestCode: Int, action: String): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("APPOINTMENT", appointment)
        intent.putExtra("NOTIFICATION_ID", notificationId)
        RLogger.logVerbose("intentt generating pending intent: $notificationId")
        intent.action = action
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object
}
