/*
 * Robolectric tests of how MainActivity starts. On a first start it shows the home list and starts
 * onboarding. When a minimum version code of 128 is stored, it shows an update dialog that cannot
 * be dismissed.
 */
package net.selvovex.appointmentsplanner

import android.os.Looper
import net.selvovex.appointmentsplanner.home.HomeFragment
import net.selvovex.appointmentsplanner.onboarding.OnBoardingActivity
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun firstStartShowsHomeAndOffersOnboarding() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HomeFragment)
        // Takes every intent started during setup until none is left, so onboarding is found
        // whatever else was started before it.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.contains(OnBoardingActivity::class.java.name))
    }

    @Test
    fun aRequiredVersionAbove127BlocksTheAppWithTheUpdateDialog() {
        ApplicationPreferences.getInstance().putInt("LAST_MIN_VERSION_CODE", 128)

        Robolectric.buildActivity(MainActivity::class.java).setup()

        // Remote Config answers on its own threads (here it cannot fetch, so the stored code stays).
        var dialog: android.app.Dialog? = null
        // Polls up to 200 times, 25 ms apart (about five seconds). Each round idles the main
        // looper so that callbacks posted from other threads run.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            dialog = ShadowDialog.getLatestDialog()
            if (dialog != null) break
            Thread.sleep(25)
        }
        assertTrue(dialog!!.isShowing)
        assertNotNull(dialog.findViewById(R.id.infoSubscribeB))
        // Not cancelable, so pressing back or tapping outside the dialog cannot close it.
        assertFalse(shadowOf(dialog).isCancelable)
    }
}
