package net.selvovex.appointmentsplanner.onboarding

import android.animation.ArgbEvaluator
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.viewpager.widget.ViewPager
import net.selvovex.appointmentsplanner.BaseActivity
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.dialogs.RProgressDialog
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.utils.AdsUtils
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger

class OnBoardingActivity : BaseActivity(), View.OnClickListener {

    /**
     * Index into pages; kept in step with the ViewPager by the page-change callback and by the
     * next and previous navigation.
     */
    private var currentPage: Int = 0
    private var pageIndicators: List<ImageView>? = null
    private var nextButton: Button? = null
    private var viewPager: ViewPager? = null
    private var insetsController: WindowInsetsControllerCompat? = null
    private var paddingLeft: Int = 0
    private var paddingTop: Int = 0
    private var paddingRight: Int = 0
    private var paddingBottom: Int = 0
    private var insetsListenerAttached: Boolean = false

    private var progressDialog: ProgressDialog? = null

    //region variables / constants

    private var pages = ArrayList<OnBoardingData>()

    /**
     * Used only when pages is empty or currentPage is out of range.
     */
    private val defaultNavigationColor = Color.parseColor("#202124")

    //endregion

    //region overriden functions

    override fun showProgressBar() {
        try {
            runOnUiThread {
                showProgressDialog(this)
            }
        } catch (ex: Throwable) {
            RLogger.logExceptionWithMessage(ex, "Exception in OnBoardingActivity in showProgressBar")
        }

    }

    override fun hideProgressBar() {
        try {
            runOnUiThread {
                hideProgressDialog(this)
            }
        } catch (ex: Throwable) {
            RLogger.logExceptionWithMessage(ex, "Exception in OnBoardingActivity in hideProgressBar")
        }

    }

    /**
     * Back never leaves onboarding: on the first page it does nothing, elsewhere it steps back one
     * page.
     */
    override fun onBackPressed() {
        goToPreviousPage()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.onboarding_button_next_page -> {
                // On the last page the button finishes onboarding instead of advancing, matching
                // the label set in updateNextButtonLabel.
                if (currentPage == pages.size - 1) {
                    // this is the last page -> close the activity
                    completeOnboarding()
                } else {
                    goToNextPage()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        // The window fits system windows here, while setupInsets still pads the bottom by the
        // system bar inset.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        insetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Turns off the system scrim so the navigation bar shows the page colour set in
            // applyNavigationBarColor.
            window.isNavigationBarContrastEnforced = false
        }
        setupViews()
        AnalyticsManager.logOnboardingOpen()
    }

    override fun onResume() {
        super.onResume()
        // Passing null makes the colour come from the current page, restoring the bar after
        // returning to the activity.
        applyNavigationBarColor(null)
    }

    //endregion

    //region private functions

    /**
     * Completes the onboarding process by marking it as shown, logging analytics, and finishing activity.
     *
     * This function performs the following actions:
     * 1. Sets the 'WAS_ONBOARDING_SHOW' preference to true, indicating that onboarding has been completed.
     * 2. Logs analytics event to track onboarding completion.
     * 3. Finishes the activity, closing the onboarding screen.
     *
     * Usage Example:
     * ```
     * completeOnboarding()
     * ```
     */
    private fun completeOnboarding() {
        // Once this flag is set, launchIfFirstRun returns false on every later start.
        ApplicationPreferences.getInstance().putBoolean("WAS_ONBOARDING_SHOW", true)
        AnalyticsManager.logOnboardingClosed()
        finish()
    }

    /**
     * Navigates to the next page in the onboarding screen, ensuring it doesn't exceed the total number of pages.
     *
     * This function performs the following actions:
     * 1. Increments the `currentPage` by 1.
     * 2. Ensures that the `currentPage` does not exceed the total number of pages by setting it to the last page if necessary.
     * 3. Updates the ViewPager to the new page, smoothly scrolling the view if `viewPager` is not null.
     *
     * Usage Example:
     * ```
     * goToNextPage()
     * ```
     */
    private fun goToNextPage() {
        // Clamped so a repeated tap on the last page cannot move past it.
        currentPage++
        if (currentPage >= pages.size) {
            currentPage = pages.size - 1
        }
        viewPager?.setCurrentItem(currentPage, true)
    }

    private fun goToPreviousPage() {
        if (currentPage > 0) {
            currentPage--
            viewPager?.setCurrentItem(currentPage, true)
        }
    }

    /**
     * Initializes and sets up the views, progress dialog, and pages for the onboarding screen.
     *
     * This function performs the following actions:
     * 1. Initializes a ProgressDialog for showing progress during the onboarding process.
     * 2. Sets up the next button reference.
     * 3. Adds multiple onboarding pages to the `pages` list using `createOnBoardingPages()`.
     * 4. Sets the navigation bar color to match the first page's background.
     * 5. If the user is signed in, configures the page indicator dots and hides the sign-in page indicator.
     * 6. If the user is not signed in, also includes the sign-in page indicator.
     * 7. Calls `setupNextButton()` to ensure that the next button has the correct click listener.
     * 8. Calls `setupViewPager()` to configure the ViewPager for onboarding pages.
     * 9. Sets an internal ad interaction counter using `AdsUtils`.
     *
     * Usage Example:
     * ```
     * setupViews()
     * ```
     */
    private fun setupViews() {
        progressDialog = RProgressDialog.create(this, getString(R.string.loading_data), false, DialogInterface.OnCancelListener { onProgressCancel(it) })
        nextButton = findViewById(R.id.onboarding_button_next_page)

        // Cleared before refilling so a repeated setup never duplicates pages.
        pages.clear()

        pages.addAll(createOnBoardingPages())

        setupInsets()
        applyNavigationBarColor(pages.firstOrNull()?.bgColors?.firstOrNull())

        if (RFirebaseAuth.getInstance().isSignedIn()) {
            // The indicator count must equal the page count from createOnBoardingPages: five when
            // signed in, six otherwise, or dots would not match the pages.
            pageIndicators = listOf(
                findViewById(R.id.onboarding_indicator_page_1),
                findViewById(R.id.onboarding_indicator_page_2),
                findViewById(R.id.onboarding_indicator_page_3),
                findViewById(R.id.onboarding_indicator_page_4),
                findViewById(R.id.onboarding_indicator_page_5)
            )
            // Hide the sign-in page indicator if signed in
            findViewById<View>(R.id.onboarding_indicator_page_6).visibility = View.GONE
        } else {
            pageIndicators = listOf(
                findViewById(R.id.onboarding_indicator_page_1),
                findViewById(R.id.onboarding_indicator_page_2),
                findViewById(R.id.onboarding_indicator_page_3),
                findViewById(R.id.onboarding_indicator_page_4),
                findViewById(R.id.onboarding_indicator_page_5),
                findViewById(R.id.onboarding_indicator_page_6) // Sign-in page indicator
            )
        }

        // Now that the next button reference is set - update it
        setupNextButton()

        // Some more field setup
        setupViewPager()

        // Apply a negative offset to the ad interaction counter
        AdsUtils.setAdCounter(-10)
    }

    /**
     * Cancelling the progress dialog does nothing; onboarding continues.
     */
    private fun onProgressCancel(dialogInterface: DialogInterface) {
    }

    private fun setupNextButton() {
        findViewById<View>(R.id.onboarding_button_next_page)?.setOnClickListener(this)
    }

    private fun setupInsets() {
        val rootContainer = findViewById<View>(R.id.containerLL) ?: return
        // Original padding is captured only once; capturing it again after insets were applied
        // would add the bottom inset twice.
        if (!insetsListenerAttached) {
            paddingLeft = rootContainer.paddingLeft
            paddingTop = rootContainer.paddingTop
            paddingRight = rootContainer.paddingRight
            paddingBottom = rootContainer.paddingBottom

            ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { view, insets ->
                applyInsets(view, insets)
            }
            insetsListenerAttached = true
        }
        // Asks for insets even when the listener already exists, so padding is recomputed with
        // current bars.
        rootContainer.requestApplyInsets()
    }

    private fun applyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        view.setPadding(
            paddingLeft,
            paddingTop,
            paddingRight,
            paddingBottom + systemBars.bottom
        )
        // The insets are returned unconsumed so child views still receive them.
        return insets
    }

    private fun setupViewPager() {
        // Runs before the ViewPager exists; currentPage is 0 here, so the first dot is marked
        // selected.
        updateDotIndicators()

        viewPager = findViewById(R.id.onboarding_view_pager)
        viewPager?.adapter = OnBoardingAdapter(supportFragmentManager, pages)
        viewPager?.setPageTransformer(false, OnBoardingPageTransformer())

        val gradientOrientation = GradientDrawable.Orientation.TL_BR
        // Requires at least one page; an empty list would throw here.
        val colors = pages[0].bgColors
        val gradientDrawable = GradientDrawable(gradientOrientation, colors)

        viewPager?.background = gradientDrawable

        val evaluator = ArgbEvaluator()

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                currentPage = position
                gradientDrawable.setColors(pages[position].bgColors)
                // The bar takes the last gradient colour, the bottom-right end of the TL_BR
                // gradient.
                applyNavigationBarColor(pages[position].bgColors.last())
                updateDotIndicators()
                updateNextButtonLabel()
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val currentItemBackground = pages[position].bgColors
                val nextIndex = position + 1
                // On the last page there is no next page, so it blends with itself and the colour
                // stays fixed.
                val nextItemBackground: IntArray = if (nextIndex >= pages.size) pages[position].bgColors else pages[nextIndex].bgColors

                // Every page must supply exactly three colours; the blend reads indices 0 to 2.
                // With offset 0.5 between the light green and light yellow pages, each entry is
                // their midpoint ARGB value.
                val result = IntArray(3)
                result[0] = evaluator.evaluate(positionOffset, currentItemBackground[0], nextItemBackground[0]) as Int
                result[1] = evaluator.evaluate(positionOffset, currentItemBackground[1], nextItemBackground[1]) as Int
                val resolvedColor = evaluator.evaluate(positionOffset, currentItemBackground[2], nextItemBackground[2]) as Int
                result[2] = resolvedColor

                gradientDrawable.setColors(result)
                applyNavigationBarColor(resolvedColor)
            }

            @Suppress("EmptyMethod")
            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Creates a list of onboarding pages based on the user's firebase authentication status.
     *
     * This function returns a list of onboarding pages that include different information cards.
     * It conditionally adds a sign-in card if the user is not signed in via Firebase Authentication.
     *
     * - **If the user is not signed in**: The 6 pages will be added, including the last page for users to sign in.
     * - **If the user is signed in**: Only the first 5 pages (without the sign-in page) are added.
     *
     * Usage Example:
     * ```
     * val onboardingPages = createOnBoardingPages()
     * // onboardingPages will contain the relevant onboarding pages based on user sign-in status.
     * ```
     */
    private fun createOnBoardingPages(): List<OnBoardingData> {
        // Page ids 0 to 5 are positions in this list; the sign-in page is appended last so the
        // signed-in list is the same minus its tail.
        val newPages = ArrayList<OnBoardingData>()

        // Define colors
        val firstColor = Color.parseColor("#E8F5E9") // Light green
        val thirdColor = Color.parseColor("#FFF8E1") // Light yellow
        val fourthColor = Color.parseColor("#E3F2FD") // Soft sky blue
        val fifthColor = Color.parseColor("#FFF3E0") // Light orange/cream
        val sixthColor = Color.parseColor("#E0F2F1") // Soft teal

        // Darker green shade, currently unused
        @Suppress("unused") val darkFirstColor = Color.parseColor("#d0dbc4")

        // Add OnBoardingData pages with the specified colors
        newPages.add(OnBoardingData(0, getString(R.string.onboarding_card_backup_title), getString(R.string.onboarding_card_backup_desc), R.drawable.ic_cloud_backup, intArrayOf(firstColor, firstColor, firstColor)))
        newPages.add(OnBoardingData(1, getString(R.string.onboarding_card_reminders_title), getString(R.string.onboarding_card_reminders_desc), R.drawable.ic_clock_reminder, intArrayOf(thirdColor, thirdColor, thirdColor)))
        newPages.add(OnBoardingData(2, getString(R.string.onboarding_card_google_calendar_title), getString(R.string.onboarding_card_google_calendar_desc), R.drawable.ic_google_calendar_apps_card_resized, intArrayOf(fourthColor, fourthColor, fourthColor)))
        newPages.add(OnBoardingData(3, getString(R.string.onboarding_card_calendar_title), getString(R.string.onboarding_card_calendar_desc), R.drawable.ic_calendar_year_card_resized, intArrayOf(fifthColor, fifthColor, fifthColor)))
        newPages.add(OnBoardingData(4, getString(R.string.onboarding_card_links_title), getString(R.string.onboarding_card_links_desc), R.drawable.ic_google_calendar_apps_card_resized, intArrayOf(sixthColor, sixthColor, sixthColor)))

        if (!RFirebaseAuth.getInstance().isSignedIn()) {
            newPages.add(OnBoardingData(5, getString(R.string.onboarding_card_signin_title), getString(R.string.onboarding_card_signin_desc), R.drawable.ic_sign_in, intArrayOf(firstColor, firstColor, firstColor)))
        }

        return newPages
    }

    private fun updateDotIndicators() {
        pageIndicators?.forEachIndexed { index, dot ->
            dot.setBackgroundResource(
                if (index == currentPage) R.drawable.dot_selected else R.drawable.dot_inactive
            )
        }
    }

    private fun updateNextButtonLabel() {
        val button = nextButton ?: return
        if (currentPage == pages.size - 1) {
            button.text = getString(R.string.done)
        } else {
            button.text = getString(R.string.next)
        }
    }

    private fun applyNavigationBarColor(@ColorInt color: Int?) {
        // Order of fallback: explicit colour, then the current page's first colour, then the dark
        // default.
        val targetColor = color
            ?: pages.getOrNull(currentPage)?.bgColors?.firstOrNull()
            ?: defaultNavigationColor
        val sdkInt = android.os.Build.VERSION.SDK_INT
        // This flag is required for navigationBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION") window.navigationBarColor = targetColor
        if (sdkInt >= android.os.Build.VERSION_CODES.O) {
            val controller = insetsController ?: WindowCompat.getInsetsController(window, window.decorView).also {
                insetsController = it
            }
            // A luminance above 0.5 means a light background, so dark navigation icons are
            // requested for contrast; the pages here are all light.
            val useLightIcons = ColorUtils.calculateLuminance(targetColor) > 0.5
            controller?.setAppearanceLightNavigationBars(useLightIcons)

            // Below R the light-navigation flag is also set on the decor view; only that bit is
            // changed and other visibility flags are left as they are.
            if (sdkInt < android.os.Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION") val decorView = window.decorView
                @Suppress("DEPRECATION") decorView.systemUiVisibility = if (useLightIcons) {
                    decorView.systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    decorView.systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                }
            }
        }
    }

    private fun showProgressDialog(context: Context) {
        RLogger.logVerbose("showProgressBar")
        progressDialog?.setMessage(context.getString(R.string.loading_data))
        progressDialog?.show()
    }

    private fun hideProgressDialog(context: Context) {
        // Hiding the progress dialog also ends onboarding and finishes the activity, so every hide
        // counts as completion.
        try {
            progressDialog?.dismiss()

            completeOnboarding()

        } catch (ex: Throwable) {
            RLogger.logExceptionWithMessage(ex, "Exception in CloudBackupActivity in showProgressBar")
        }

    }

    //endregion

    //region companion object

    companion object {

        /**
         * Checks if it's the first time launching the application and displays the OnbordingActivity if so.
         *
         * @param context The current context (or activity) to display the OnBoardingActivity
         * @return true if it was the first launch (therefore the OnBoardingActivity has been displayed), false if otherwise
         */
        fun launchIfFirstRun(context: Context): Boolean {
            // Missing preference reads as false, so a fresh install counts as first run.
            val wasFirstRun = !ApplicationPreferences.getInstance().getBoolean("WAS_ONBOARDING_SHOW", false)

            if (wasFirstRun) {
                context.startActivity(Intent(context, OnBoardingActivity::class.java))
                        return true
            }

            return false
        }
    }

    //endregion

}
