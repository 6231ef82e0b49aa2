/*
 * Turns incoming push messages into local notifications that open MainActivity. onMessageReceived
 * reads the "type" field of a non-empty data payload: group invitations go to showGroupInvitation
 * and URL messages go to showOpenUrlNotification. Both paths build through buildNotification, get
 * a PendingIntent aimed at MainActivity, and post through showNotification. A message with an
 * empty data map is passed to the superclass instead. onNewToken only clears the stored
 * lastFcmTokenPosted value.
 */
package net.selvovex.appointmentsplanner.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.selvovex.appointmentsplanner.MainActivity
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.NotificationUtil
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

class RFirebaseMessaging : FirebaseMessagingService() {


    /**
     * These are the keys and "type" values read from the data payload. A message with any other
     * "type", or none at all, produces no notification.
     */
    companion object {

        private const val TYPE_KEY = "type"
        private const val GROUP_NAME_KEY = "group_name"
        private const val EMAIL_FROM_KEY = "email_from"
        private const val NEW_GROUP_INVITATION_TYPE = "new_group_invitation"
        private const val OPEN_URL_TYPE = "open_url"
    }

    /**
     * The URL becomes the intent data, and the action string is also set as a boolean extra, so
     * MainActivity can detect either one.
     */
    private fun createOpenUrlIntent(url: String): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        intent.action = "ACTION_OPEN_URL"
        intent.data = Uri.parse(url)
        intent.putExtra("ACTION_OPEN_URL", true)

        // The request code is the current time in milliseconds cut down to an Int, so calls made
        // in different milliseconds usually get different codes. FLAG_CANCEL_CURRENT replaces any
        // existing PendingIntent that matches the same code and intent.
        return PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        )
    }


    private fun showNotification(notification: Notification) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification id also comes from the clock, so each message posts a separate
        // notification. Two messages posted in the same millisecond share an id, and the second
        // one replaces the first.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)

    }

    private fun showGroupInvitation(data: Map<String, String>) {

        // This registers the "Groups" channel, which buildNotification uses by default, before
        // anything is posted on it.
        NotificationUtil.createChannel(
            this,
            "Groups",
            getString(R.string.groups),
            getString(R.string.groups)
        )


        val groupName = data[GROUP_NAME_KEY]
        val epmailFrom = data[EMAIL_FROM_KEY]
        // The detailed text is used only when both group_name and email_from are present. For
        // example, a payload with only group_name falls back to the generic invitation text.
        val text =
            if (groupName != null && epmailFrom != null) getString(
                R.string.invited_you_to_the_group,
                epmailFrom,
                groupName
            ) else getString(R.string.you_have_new_invitatio_to_group)

        val title = getString(R.string.group_invitation)
        buildNotification(title, text, createGroupsIntent())
            .build()
            .also {
                showNotification(it)
            }
    }

    /**
     * The channel id is "Groups"; showOpenUrlNotification moves its notification to its own channel.
     */
    private fun buildNotification(
        title: String,
        text: String,
        pendingIntent: PendingIntent
    ): NotificationCompat.Builder {
        // The launcher bitmap is decoded again on every call and used as the large icon.
        val bm = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        return NotificationCompat.Builder(this, "Groups")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(text)
            .setColor(Utils.getThemeColor(this, R.color.colorPrimary))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSmallIcon(R.drawable.ic_calendar_emailchecked_32dp)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setWhen(System.currentTimeMillis())
            .setLargeIcon(bm)
    }

    private fun createGroupsIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        intent.action = "ACTION_OPEN_GROUPS"
        intent.putExtra("ACTION_OPEN_GROUPS", true)

        return PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        )
    }

    private fun showOpenUrlNotification(message: RemoteMessage) {
        val CHANNEL_ID = "Appointments Planner"
        NotificationUtil.createChannel(
            this,
            CHANNEL_ID,
            getString(R.string.app_name),
            getString(R.string.app_name)
        )

        val notification: RemoteMessage.Notification? = message.notification
        val data: Map<String, String> = message.data
        // Each field is taken from the notification block first, then from the data map, then from
        // a default. The title falls back to the app name and the text falls back to an empty
        // string.
        val title: String = notification?.title ?: data["title"] ?: getString(R.string.app_name)
        val text: String = notification?.body ?: data["body"] ?: ""
        // The URL is tried in this order: the notification link, data "url", then data "link".
        val openUrl: String =
            notification?.link?.toString() ?: data["url"] ?: data["link"] ?: ""

        buildNotification(title, text, createOpenUrlIntent(openUrl)).setChannelId(CHANNEL_ID).build().also {
            showNotification(it)
        }
    }

    override fun onNewToken(token: String) {
        ApplicationPreferences.getInstance().lastFcmTokenPosted = null
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        RLogger.logVerbose("Android Messaging: " + remoteMessage.messageType + " " + remoteMessage.data.toString())
        //Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            RLogger.logVerbose("Message data payload: " + remoteMessage.data)
            // There is no else branch, so an unknown or missing type is silently dropped.
            when (remoteMessage.data[TYPE_KEY]) {
                NEW_GROUP_INVITATION_TYPE -> showGroupInvitation(remoteMessage.data)
                OPEN_URL_TYPE -> {
                    showOpenUrlNotification(remoteMessage)
                }
            }
        } else {
            super.onMessageReceived(remoteMessage)
        }

        // This runs whichever branch was taken above, and it only logs the body.
        remoteMessage.notification?.let {
            RLogger.logVerbose("Message Notification Body: " + it.body)


        }
    }


}
