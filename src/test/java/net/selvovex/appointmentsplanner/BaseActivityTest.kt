package net.selvovex.appointmentsplanner

import android.view.View
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The privacy-policy consent that sign-in and cloud backup wait for, asked by every screen.
 */
@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun aRefusedPolicyStaysUnacceptedAndNothingGoesOn() {
        val prefs = ApplicationPreferences.getInstance()
        prefs.setAcceptedPrivacyPolicy(false)
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        var accepted = 0

        activity.showPrivacyPolicyDialog({ accepted++ }, false)
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnNo).performClick()
        assertEquals(0, accepted)
        assertFalse(prefs.isAcceptedPrivacyPolicy())
    }
}
