package net.selvovex.appointmentsplanner

import androidx.test.core.app.ApplicationProvider
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.home.HomeFragment
import net.selvovex.appointmentsplanner.onboarding.OnBoardingActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun firstStartShowsHomeAndOffersOnboarding() {
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is MainApplication)
        assertNotNull(AppointmentsDBHelper.getInstance())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HomeFragment)
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.contains(OnBoardingActivity::class.java.name))
    }
}
