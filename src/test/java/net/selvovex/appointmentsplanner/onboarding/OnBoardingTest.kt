/*
 * Checks that the onboarding tour launches only on first run, and how its six pages, next button
 * and back key behave. firstRun asserts the launch and builds the tour from the very intent the
 * About screen started. The second test jumps to the last page to sign in through the policy
 * prompt.
 */
package net.selvovex.appointmentsplanner.onboarding

import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import net.selvovex.appointmentsplanner.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnBoardingTest {

    private val main by lazy { Robolectric.buildActivity(AboutActivity::class.java).setup().get() }

    private fun firstRun(): OnBoardingActivity {
        assertTrue(OnBoardingActivity.launchIfFirstRun(main))
        return Robolectric.buildActivity(OnBoardingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun theTourRunsOnceAndDoneOnTheLastOfSixPagesEndsIt() {
        val activity = firstRun()
        val next = activity.findViewById<Button>(R.id.onboarding_button_next_page)
        val label = { next.text.toString() }
        // Five taps go from the first to the sixth page; the label reads Next before each tap and
        // Done after the fifth.
        repeat(5) { assertEquals(activity.getString(R.string.next), label()); next.performClick(); idle() }
        assertEquals(activity.getString(R.string.done), label())
        // Back steps one page, so the label reads Next again.
        activity.onBackPressed()
        idle()
        assertEquals(activity.getString(R.string.next), label())
        next.performClick()
        idle()
        next.performClick()
        assertTrue(activity.isFinishing)
        // After the tour ended it no longer launches.
        assertFalse(OnBoardingActivity.launchIfFirstRun(main))
    }

    @Test
    fun theLastPageSignsInOnceThePolicyIsAccepted() {
        val activity = firstRun()
        // Index 5 is the sixth, last page.
        activity.findViewById<ViewPager>(R.id.onboarding_view_pager).currentItem = 5
        idle()
        awaitSignedIn("eve@example.com") { activity.findViewById<View>(R.id.sign_in_button).performClick(); clickYes() }
    }
}
