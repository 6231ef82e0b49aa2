/*
 * Shows three consecutive days (previous, center, next) side by side as child NewDayFragment
 * instances and keeps their vertical scrolling in step. The center day comes from saved state,
 * then from arguments, then from the current time. Shifting moves the center by three days,
 * registers result listeners for the new days and replaces all three children in one transaction.
 * After each rebuild or restore, a posted callback links each child's scroll view to the shared
 * ScrollSynchronizer and hides the child's own toolbar items. Every change of center is reported
 * to a DayActivity host as a start-of-day timestamp.
 */
package net.selvovex.appointmentsplanner.day

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ThreeNewDayFragment : Fragment() {

    /**
     * One synchronizer lives as long as the fragment; it is reset before every rebuild so scroll
     * views of replaced children stop being linked.
     */
    private val scrollSynchronizer = ScrollSynchronizer()

    private var previousFragment: NewDayFragment? = null

    private var currentFragment: NewDayFragment? = null

    private var nextFragment: NewDayFragment? = null

    /**
     * Holds the raw millisecond value, not normalized; it is only cut to the start of the day when
     * reported to the host.
     */
    var centerTimestamp: Long = 0L
        private set

    private fun notifyCenterTimestampChanged() {
        // If the host is not a DayActivity, the change is silently not reported.
        val activity = activity as? DayActivity ?: return
        val normalizedCenter = normalizeTimestamp(centerTimestamp)

        RLogger.logVerbose(
            "ThreeNewDayFragment notifyCenterTimestampChanged normalized=${formatDate(normalizedCenter)}"
        )

        activity.setCurrentTimestamp(normalizedCenter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over arguments, which win over the current time; each getLong default
        // is used only when that bundle lacks the key.
        centerTimestamp = savedInstanceState?.getLong("CENTER_TIMESTAMP", System.currentTimeMillis())
            ?: arguments?.getLong("CENTER_TIMESTAMP", System.currentTimeMillis())
            ?: System.currentTimeMillis()

        RLogger.logVerbose("ThreeNewDayFragment onCreate center=${formatDate(centerTimestamp)}")

        // The listener keys are derived from centerTimestamp, so this must run after it is set
        // above.
        registerFragmentResultListeners()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_three_new_day,
            container,
            false
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("CENTER_TIMESTAMP", centerTimestamp)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        val shiftBackButton = view.findViewById<View>(R.id.threeShiftBackButton)

        val shiftForwardButton = view.findViewById<View>(R.id.threeShiftForwardButton)

        val backButton = view.findViewById<View>(R.id.backButton)

        val preferencesButton = view.findViewById<View>(R.id.preferencesButton)

        val optionsButton = view.findViewById<View>(R.id.openOptionsMenu)

        backButton.setOnClickListener { requireActivity().onBackPressed() }

        // The dialog is opened for the center day, whose result key is one of those registered in
        // registerFragmentResultListeners.
        preferencesButton.setOnClickListener { DayPreferencesDialog.show(parentFragmentManager, centerTimestamp) }

        optionsButton.setOnClickListener { (activity as? DayActivity)?.toggleOrientation() }

        // The window moves by a whole width: with the 9th, 10th and 11th shown, going back centers
        // on the 7th and shows the 6th to the 8th, with no overlap.
        shiftBackButton.setOnClickListener { shiftWindow(-3) }

        shiftForwardButton.setOnClickListener { shiftWindow(3) }

        // On recreation the child fragment manager has already restored the children, so they are
        // only looked up by tag instead of being built again.
        if (savedInstanceState == null) {
            commitChildFragments()
        } else {
            restoreChildFragments()
        }
    }

    /**
     * Registers one listener per visible day, each keyed by DayPreferencesDialog.resultKey for
     * that day; a result for any of them rebuilds all three columns. A new registration under an
     * existing key replaces the earlier listener for that key.
     */
    private fun registerFragmentResultListeners() {
        val previousTimestamp = Utils.addDays(centerTimestamp, -1)

        val nextTimestamp = Utils.addDays(centerTimestamp, 1)

        fun listener(key: String, bundle: Bundle) {
            RLogger.logVerbose("ThreeNewDayFragment fragment result received")
            reloadChildren()
        }

        parentFragmentManager.setFragmentResultListener(
            DayPreferencesDialog.resultKey(previousTimestamp),
            this
        ) { key, bundle ->
            listener(key, bundle)
        }

        parentFragmentManager.setFragmentResultListener(
            DayPreferencesDialog.resultKey(centerTimestamp),
            this
        ) { key, bundle ->
            listener(key, bundle)
        }

        parentFragmentManager.setFragmentResultListener(
            DayPreferencesDialog.resultKey(nextTimestamp),
            this
        ) { key, bundle ->
            listener(key, bundle)
        }
    }

    /**
     * Rebuilds all three children around the unchanged center, discarding the old instances.
     */
    private fun reloadChildren() {
        RLogger.logVerbose("ThreeNewDayFragment reloadChildren center=${formatDate(centerTimestamp)}")

        commitChildFragments()
    }

    /**
     * Each lookup may yield null; syncScrollView and hideChildDecorations return early for a null
     * fragment.
     */
    private fun restoreChildFragments() {
        previousFragment = childFragmentManager.findFragmentByTag(TAG_PREVIOUS) as? NewDayFragment

        currentFragment = childFragmentManager.findFragmentByTag(TAG_CURRENT) as? NewDayFragment

        nextFragment = childFragmentManager.findFragmentByTag(TAG_NEXT) as? NewDayFragment

        scrollSynchronizer.reset()

        // Posted so the restored children's views exist before their scroll views are looked up.
        view?.post {
            syncScrollView(previousFragment)

            syncScrollView(currentFragment)

            syncScrollView(nextFragment)

            hideChildDecorations(previousFragment)

            hideChildDecorations(currentFragment)

            hideChildDecorations(nextFragment)
        }

        notifyCenterTimestampChanged()
    }

    private fun shiftWindow(offsetDays: Int) {
        centerTimestamp = Utils.addDays(centerTimestamp, offsetDays)

        RLogger.logVerbose(
            "ThreeNewDayFragment shiftWindow offset=$offsetDays newCenter=${formatDate(centerTimestamp)}"
        )

        // Listener keys depend on the center, so the three new days must be registered before
        // their children are shown.
        registerFragmentResultListeners()

        commitChildFragments()
    }

    private fun commitChildFragments() {
        // When the fragment is not attached, the children are not replaced and the host is not
        // notified, even though shiftWindow has already moved centerTimestamp.
        if (!isAdded) return

        scrollSynchronizer.reset()

        val previousTimestamp = Utils.addDays(centerTimestamp, -1)

        val nextTimestamp = Utils.addDays(centerTimestamp, 1)

        previousFragment = createChildFragment(previousTimestamp)
        currentFragment = createChildFragment(centerTimestamp)
        nextFragment = createChildFragment(nextTimestamp)

        // The tags set here are the ones restoreChildFragments uses to find the children after
        // recreation.
        childFragmentManager.beginTransaction()
            .replace(R.id.threePreviousDayContainer, previousFragment!!, TAG_PREVIOUS)
            .replace(R.id.threeCurrentDayContainer, currentFragment!!, TAG_CURRENT)
            .replace(R.id.threeNextDayContainer, nextFragment!!, TAG_NEXT)
            .commit()

        // Child views exist only after the transaction has run, so wire them up on the next frame.
        view?.post {
            syncScrollView(previousFragment)

            syncScrollView(currentFragment)

            syncScrollView(nextFragment)

            hideChildDecorations(previousFragment)

            hideChildDecorations(currentFragment)

            hideChildDecorations(nextFragment)
        }

        // The host is notified immediately, without waiting for the posted child setup.
        notifyCenterTimestampChanged()
    }

    /**
     * The cast throws ClassCastException if newInstance returns anything other than a
     * NewDayFragment.
     */
    private fun createChildFragment(timestamp: Long): NewDayFragment {
        return NewDayFragment.newInstance(
            timestamp = timestamp,
            isThreeDay = true
        ) as NewDayFragment
    }

    private fun syncScrollView(fragment: NewDayFragment?) {
        // Returns quietly if the fragment, its view or its scroll view is missing, so that column
        // stays unlinked until the next rebuild or restore.
        val scrollView = fragment?.view?.findViewById<ScrollView>(R.id.dayScrollView) ?: return

        scrollSynchronizer.attach(scrollView)
    }

    private fun hideChildDecorations(fragment: NewDayFragment?) {
        // Each lookup is null-safe, so a child layout lacking any of these ids is left as it is.
        val childView = fragment?.view ?: return

        childView.findViewById<View>(R.id.backBtn)?.visibility = View.GONE

        childView.findViewById<View>(R.id.toolbarSettings)?.visibility = View.GONE

        childView.findViewById<View>(R.id.dayTab)?.visibility = View.GONE
    }

    private fun formatDate(timestamp: Long): String {
        return dateFormat.format(Date(timestamp))
    }

    private fun normalizeTimestamp(timestamp: Long): Long {
        return Utils.getStartOfDay(timestamp)
    }

    companion object {
        private const val TAG_PREVIOUS = "three_new_day_previous"
        private const val TAG_CURRENT = "three_new_day_current"
        private const val TAG_NEXT = "three_new_day_next"

        /**
         * Used only to format log messages; Locale.US keeps the digits and separators fixed.
         */
        private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        /**
         * Stores the center under the same key that onCreate reads back.
         */
        fun newInstance(centerTimestamp: Long): ThreeNewDayFragment {
            return ThreeNewDayFragment().apply {
                arguments = Bundle().apply {
                    putLong("CENTER_TIMESTAMP", centerTimestamp)
                }
            }
        }
    }

    // Keeps the vertical scroll position of all attached day columns in step.
    private class ScrollSynchronizer {

        /**
         * Every attached view listens for scroll changes and drives the others.
         */
        private val scrollViews: MutableList<ScrollView> = mutableListOf()

        // Guards against the scrollTo calls below feeding back into the listeners.
        private var isSyncing: Boolean = false

        /**
         * The contains check keeps a view from being added twice; setting the listener replaces
         * any scroll listener the view already had.
         */
        fun attach(scrollView: ScrollView) {
            if (scrollViews.contains(scrollView)) return

            scrollViews.add(scrollView)

            scrollView.setOnScrollChangeListener { _, _, newY, _, oldY ->
                if (newY == oldY) return@setOnScrollChangeListener

                propagateScroll(scrollView, newY)
            }
        }

        /**
         * Detaches the listeners from the old views so replaced children no longer move the new
         * ones; the typed null selects the listener overload of the setter.
         */
        fun reset() {
            scrollViews.forEach { scrollView ->
                scrollView.setOnScrollChangeListener(null as View.OnScrollChangeListener?)
            }

            scrollViews.clear()

            isSyncing = false
        }

        /**
         * Scrolling the center column to 400 calls scrollTo(0, 400) on the other two; their own
         * listeners then reach this method while isSyncing is true and return, so they do not echo
         * 400 back.
         */
        private fun propagateScroll(source: ScrollView, y: Int) {
            if (isSyncing) return

            isSyncing = true

            scrollViews.forEach { scrollView ->
                if (scrollView === source) return@forEach

                scrollView.scrollTo(0, y)
            }

            isSyncing = false
        }
    }
}
