/*
 * Feeds two data messages to RFirebaseMessaging, a group invitation and an open_url link, and
 * reads the posted notifications by channel. Each content intent is then replayed into
 * MainActivity to see which screen or link it starts.
 */
package net.selvovex.appointmentsplanner.services

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import net.selvovex.appointmentsplanner.MainActivity
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.home.startedIntents
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.view.ShareWorkGroupActivity
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push messages: a group invitation and a link, each a notification whose tap reaches its screen. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {

    @Test
    fun anInvitationAndALinkEachPostANotificationThatOpensItsScreen() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Set before MainActivity is built from the notification intents below.
        ApplicationPreferences.getInstance().putBoolean("WAS_ONBOARDING_SHOW", true)
        // The service instance is built and created so onMessageReceived can be called directly.
        val messaging = Robolectric.buildService(RFirebaseMessaging::class.java).create().get()
        messaging.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("type", "new_group_invitation").addData("group_name", "Team").addData("email_from", "ann@example.com").build())
        Thread.sleep(5) // each notification's id is the time in ms
        messaging.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("type", "open_url").addData("title", "News").addData("url", "https://example.com/news").build())

        // Keyed by channel id: the invitation uses "Groups" and the link uses "Appointments
        // Planner".
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.associateBy { it.channelId }
        val invitation = posted.getValue("Groups")
        // The text is the invited_you_to_the_group string formatted with the sender address first
        // and the group name second.
        assertEquals(app.getString(R.string.invited_you_to_the_group, "ann@example.com", "Team"), shadowOf(invitation).contentText)
        // Replaying the content intent into MainActivity acts as the tap, and MainActivity starts
        // ShareWorkGroupActivity.
        val groups = Robolectric.buildActivity(MainActivity::class.java, shadowOf(invitation.contentIntent).savedIntent).setup().get()
        assertTrue(startedIntents(groups).any { it.component?.className == ShareWorkGroupActivity::class.java.name })

        val link = posted.getValue("Appointments Planner")
        assertEquals("News", shadowOf(link).contentTitle)
        val news = Robolectric.buildActivity(MainActivity::class.java, shadowOf(link.contentIntent).savedIntent).setup().get()
        // The link tap starts exactly one VIEW intent, carrying the message's url.
        assertEquals(Uri.parse("https://example.com/news"), startedIntents(news).single { it.action == Intent.ACTION_VIEW }.data)
    }
}
