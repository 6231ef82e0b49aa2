/*
 * Fades and shifts each onboarding page's title and content by the page's offset from the centre
 * while the ViewPager is swiped.
 */
package net.selvovex.appointmentsplanner.onboarding

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import net.selvovex.appointmentsplanner.R

class OnBoardingPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {

        val pagerWidth = page.width
        val translationX = pagerWidth * position
        val alpha = 1 - abs(position)

        // Only pages at least partly on screen are animated
        if (!(position <= -1.0f || position >= 1.0f)) {
            page.findViewById<View>(R.id.title).apply {
                this.alpha = alpha
                this.translationX = translationX * 1.2f
            }

            page.findViewById<View>(R.id.content).apply {
                // Content fades twice as fast as the title: at position 0.5 it is fully
                // transparent while the title is still at alpha 0.5. It also moves 1.5 times the
                // page offset, against 1.2 for the title.
                this.alpha = 1f - 2 * abs(position)
                this.translationX = translationX * 1.5f
            }
        }

    }
}
