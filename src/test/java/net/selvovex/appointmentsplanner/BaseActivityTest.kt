package net.selvovex.appointmentsplanner

import android.view.View
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The privacy-policy consent that sign-in and cloud backup wait for, asked by every screen.
 */
@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun aRefusedPolicyStaysUnacceptedAndNothingGoesOn() {
        val main = openApp()
        // an account is at hand, so only the refusal keeps the user signed out
        System.setProperty("googleid.account", "ann@example.com")
        main.tapDrawerOption(main.getString(R.string.login_google))
        latestDialog().findViewById<View>(R.id.btnNo).performClick()
        settle()
        System.clearProperty("googleid.account")
        assertFalse(ApplicationPreferences.getInstance().isAcceptedPrivacyPolicy())
        assertFalse(RFirebaseAuth.getInstance().isSignedIn())
    }
}
