/*
 * Runs a four-page tutorial in a ViewPager on the getting-started layout, with the previous and
 * skip buttons hidden. setupViews builds the slide data and collects the four indicator images,
 * then wires the next button and the pager. currentPage is the shared state that the indicators,
 * the next button's label and the next/back actions all read, and onPageSelected keeps it in sync
 * with swipes. While scrolling, the pager's gradient background is blended between neighbouring
 * slides' colors. On the last page the next button stores an onboarding flag and finishes the
 * activity; back only steps one page back.
 */
package net.selvovex.appointmentsplanner.sharingEmails.tutorial

import android.animation.ArgbEvaluator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import net.selvovex.appointmentsplanner.BaseActivity
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences

class ShareWorkTutorialActivity : BaseActivity(), View.OnClickListener {

    private var nextButton : Button? = null
    private val tutorialItems = ArrayList<ShareWorkTutorialData>()
    /**
     * Page index, kept in step with the pager by goToNextPage, goToPreviousPage and
     * onPageSelected.
     */
    private var currentPage = 0
    /**
     * The order must match the slides: entry i is lit when currentPage == i.
     */
    private var indicators: List<ImageView>? = null
    private var viewPager: ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_getting_started)

        findViewById<View>(R.id.prev_btn).visibility = View.GONE
        findViewById<View>(R.id.skip_btn).visibility = View.GONE

        setupViews()
    }

    /**
     * Build all 4 slides of the tutorial.
     * Colors represent the background gradient for the slide.
     */
    private fun createTutorialItems(): MutableList<ShareWorkTutorialData> {

        // Each slide repeats one color three times, so a resting page has a flat background;
        // visible blending happens only while swiping.
        var tutorialItems = mutableListOf<ShareWorkTutorialData>()


        val blue = Color.parseColor ("#E8F5E9")
        val purple = Color.parseColor ("#FFF8E1")
        val orange = Color.parseColor ("#E3F2FD")
        val yellow = Color.parseColor ("#FFF3E0")
        val green = Color.parseColor ("#E0F2F1")

        // position matches the slide's index in the list.
        var tutorialData = ShareWorkTutorialData(
            0,
            getString(R.string.activity_sharework_tutorial_0_title),
            getString(R.string.activity_sharework_tutorial_0_content),
            R.drawable.share_work_tutorial_image,
            intArrayOf(blue, blue, blue))
        tutorialItems.add(tutorialData)

        tutorialData = ShareWorkTutorialData(
            1,
            getString(R.string.activity_sharework_tutorial_1_title),
            getString(R.string.activity_sharework_tutorial_1_content, "50"),
            R.drawable.share_work_tutorial_image,
            intArrayOf(purple, purple, purple))
        tutorialItems.add(tutorialData)

        tutorialData = ShareWorkTutorialData(
            2,
            getString(R.string.activity_sharework_tutorial_2_title),
            getString(R.string.activity_sharework_tutorial_2_content),
            R.drawable.ic_exit_amber,
            intArrayOf(orange, orange, orange))
        tutorialItems.add(tutorialData)

        tutorialData = ShareWorkTutorialData(
            3,
            getString(R.string.activity_sharework_tutorial_3_title),
            getString(R.string.activity_sharework_tutorial_3_content),
            R.drawable.ic_email_amber,
            intArrayOf(yellow, yellow, yellow))
        tutorialItems.add(tutorialData)

        return tutorialItems
    }

    private fun finishOnboarding() {
        // The "WAS_ONBOARDING_SHOW" flag is set before finish() so the preference is written while
        // the activity is still alive.
        ApplicationPreferences.getInstance().putBoolean("WAS_ONBOARDING_SHOW", true)


        finish()
    }

    private fun goToNextPage() {
        currentPage += 1
        // Clamps at the last index. With 4 slides, a call from page 3 stays on 3. onClick finishes
        // on the last page rather than calling this method.
        if (currentPage >= tutorialItems.size) {
            currentPage = tutorialItems.size - 1
        }

        viewPager?.setCurrentItem(currentPage, true)
    }

    private fun goToPreviousPage() {
        // On the first page this does nothing, so back has no effect there.
        if (currentPage > 0) {
            currentPage -= 1
            viewPager?.setCurrentItem(currentPage, true)
        }
    }

    private fun setupViews() {
        nextButton = findViewById (R.id.next_btn)

        // Cleared first so a second setupViews call does not duplicate the slides.
        tutorialItems.clear()
        tutorialItems.addAll(createTutorialItems())

        indicators  = listOf(
            findViewById(R.id.slide_0),
            findViewById(R.id.slide_1),
            findViewById(R.id.slide_2),
            findViewById(R.id.slide_3)
        )

        setupNextButton()
        setupViewPager()
    }

    private fun setupNextButton() {
        findViewById<View>(R.id.next_btn)?.setOnClickListener(this)
    }

    private fun setupViewPager() {
        // Called before the pager exists, so indicator 0 is lit for the initial currentPage of 0.
        // The button label is not set here.
        updateIndicators()

        viewPager = findViewById (R.id.view_pager)
        viewPager?.adapter = ShareWorkTutorialAdapter(supportFragmentManager, tutorialItems)
        viewPager?.setPageTransformer(false, ShareWorkTutorialPageTransformer())


        // This one drawable instance is mutated by the page listener below, so changing its colors
        // repaints the pager background.
        val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, tutorialItems[0].bgColors)
        viewPager?.background = gradientDrawable

        val argbEvaluator = ArgbEvaluator()

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // position is the page on the left and positionOffset runs 0 to 1 toward the next
                // one. At offset 0.5 between pages 1 and 2, each entry becomes the ARGB midpoint
                // of the two slides' colors. On the last page both sides are the same, so the
                // color stays fixed.
                val leftColors = tutorialItems[position].bgColors
                val rightColors = if (position + 1 >= tutorialItems.size) {
                    tutorialItems[position].bgColors
                } else {
                    tutorialItems[position + 1].bgColors
                }
                val progress = positionOffset
                // A fresh array is built for each scroll event and then assigned to the gradient.
                val colorsTemp = IntArray(3)
                colorsTemp[0] = argbEvaluator.evaluate(progress, leftColors[0], rightColors[0]) as Int
                colorsTemp[1] = argbEvaluator.evaluate(progress, leftColors[1], rightColors[1]) as Int
                colorsTemp[2] = argbEvaluator.evaluate(progress, leftColors[2], rightColors[2]) as Int
                gradientDrawable.colors = colorsTemp
            }


            // Snaps the background to the selected slide's exact colors, then refreshes the
            // indicators and the label from the new currentPage.
            override fun onPageSelected(position: Int) {
                currentPage = position
                val bgColors = tutorialItems[position].bgColors
                gradientDrawable.colors = bgColors
                updateIndicators()
                updateNextButtonText()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private fun updateIndicators() {
        indicators?.let {
            for (i in it.indices) {
                val resId = if (i == currentPage)
                    R.drawable.ic_slide_indicator_on
                else
                    R.drawable.ic_slide_indicator_off
                it[i].setBackgroundResource(resId)
            }
        }
    }

    private fun updateNextButtonText() {
        // On the last page the label becomes got_it, matching onClick, which finishes there.
        if (currentPage == tutorialItems.size - 1) {
            nextButton?.text = getString(R.string.got_it)
        } else
            nextButton?.text = getString(R.string.next)
    }

    /**
     * super is not called, so back never closes the tutorial; only the next button on the last
     * page does.
     */
    override fun onBackPressed() {
        goToPreviousPage()
    }

    override fun onClick(v: View?) {
        // Clicks with no view are ignored.
        val viewId = v?.id.takeIf { it != null } ?: return

        when (viewId) {
            R.id.next_btn -> {
                if (currentPage == tutorialItems.size - 1) {
                    finishOnboarding()
                } else
                    goToNextPage()
            }
        }
    }
}
