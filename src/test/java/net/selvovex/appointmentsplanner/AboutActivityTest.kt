/*
 * Robolectric test that reaches the About screen through the main drawer. It checks the version
 * line the screen shows and that the contact button starts a mail intent to the developer address.
 */
package net.selvovex.appointmentsplanner

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun aboutShowsTheInstalledVersionAndMailsTheDeveloper() {
        val activity = openFromDrawer<AboutActivity>(R.string.main_settings_about_the_app).get()
        assertEquals(activity.getString(R.string.about_version, "6.2.3"), activity.findViewById<TextView>(R.id.subTitleText).text.toString())
        activity.findViewById<View>(R.id.contact_developer_button).performClick()
        // Takes the intent that the click started; Robolectric records it instead of opening a
        // mail app.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO to "mailto:", mail.action to mail.dataString)
        assertEquals(listOf(activity.getString(R.string.developer_email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }
}
