/*
 * Adds a parallax effect to tutorial pages during a swipe. The title and body text move farther
 * than the page and fade as it moves away from center.
 */
package net.selvovex.appointmentsplanner.sharingEmails.tutorial

import android.view.View
import androidx.viewpager.widget.ViewPager
import net.selvovex.appointmentsplanner.R

class ShareWorkTutorialPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {

        val dx = view.width * position

        val aPosition = Math.abs(position)

        // Pages that are centered or fully off screen are left unchanged.
        if (position <= -1.0f || position >= 1.0f || position == 0f) {
            // use default animation
        } else {
            val transitionZero = view.findViewById<View>(R.id.tvTitle)!!
            transitionZero.alpha = 1.0f - aPosition
            transitionZero.translationX = dx * 1.2f

            val transitionTwo = view.findViewById<View>(R.id.txt1)!!
            // Example: with a width of 1000 and a position of 0.25, dx is 250. The title moves 300
            // and has alpha 0.75, while the body moves 375 and has alpha 0.5. From a position of
            // 0.5 onward, the body is fully transparent.
            transitionTwo.alpha = 1.0f - 2 * aPosition
            transitionTwo.translationX = dx * 1.5f
        }
    }
}
