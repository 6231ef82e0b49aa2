/*
 * Draws one day as a vertical timeline of 24 hour rows with tappable time slots, shaded work-time
 * separators and appointment cards laid over the grid. In three-day mode the page uses a third of
 * the screen width. Every relayout goes through scheduleLayout, which posts measureAndLayout on
 * the view: that recomputes widths and the hour height, rebuilds the rows, then loads the day's
 * appointments on a background dispatcher and places them on the main thread in up to six
 * side-by-side columns. The companion's shared hourHeight ties row heights and card positions
 * together. Lifecycle hooks, the preferences dialog result and data-store callbacks trigger
 * relayouts, and a snackbar offering the older day screen appears when cards run out of columns or
 * placement fails.
 */
package net.selvovex.appointmentsplanner.day

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.IAppointmentsCallBack
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.appointments.view.NewAppointmentActivity
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.dialogs.AppointmentPopupMenu
import net.selvovex.appointmentsplanner.dialogs.InfoDialog
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.KotlinUtils
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.parseColorOrDefault
import net.selvovex.appointmentsplanner.utils.parseFallbackColor
import net.selvovex.appointmentsplanner.utils.parseLightColor
import net.selvovex.appointmentsplanner.utils.resolveDurationSeconds

/**
 * Implements IAppointmentsCallBack so that AppointmentsDBHelper can notify it of data changes, but
 * only while it is registered between onStart and onStop.
 */
class NewDayFragment : androidx.fragment.app.Fragment(), IAppointmentsCallBack {

    companion object {

        /**
         * One value shared by every instance in the process. It is computed at class load and
         * rewritten by resetState, refreshHourHeight and each applyLayoutMetrics, so a relayout on
         * one page changes the value other pages use for their rows and cards.
         */
        private var hourHeight = calculateHourHeight()

        /**
         * Both values go into the arguments Bundle so they survive fragment recreation; onCreate
         * and initViews read them back under the same keys.
         */
        fun newInstance(timestamp: Long, isThreeDay: Boolean): Fragment {
            val fragment = NewDayFragment()
            val args = Bundle()
            args.putLong("TIMESTAMP", timestamp)
            args.putBoolean("IS_THREE_DAY", isThreeDay)
            fragment.arguments = args
            return fragment
        }

        /** Recomputes the shared hour height from the current preferences. */
        fun resetState() {
            hourHeight = calculateHourHeight()
        }

        /**
         * Takes a fraction of the screen height that depends on appDifferenceFormat, then scales
         * it by dailySize. Example: screen height 2000 with format 1 gives 500; dailySize 1 makes
         * it 600 and dailySize 2 or more makes it 750. Format 0 or any unlisted value uses 0.1,
         * which gives 200 before scaling.
         */
        private fun calculateHourHeight(): Int {
            val hourHeightFactor = when (ApplicationPreferences.getInstance().appDifferenceFormat) {
                1 -> 0.25
                2 -> 0.2
                3 -> 0.21
                4 -> 0.28
                else -> 0.1
            }
            // toInt truncates, so each scaling step can drop up to one pixel.
            var height = (Utils.getScreenHeight() * hourHeightFactor).toInt()
            when (ApplicationPreferences.getInstance().dailySize) {
                0 -> {}
                1 -> height = (height * 1.2f).toInt()
                else -> height = (height * 1.5f).toInt()
            }
            return height
        }

        /**
         * Does the same as resetState. Both methods write the shared field.
         */
        fun refreshHourHeight() {
            hourHeight = calculateHourHeight()
        }

    }

    /**
     * Bound in initViews and filled or hidden by updateHolidayTextView on every appointment pass.
     */
    private var holidayTextView: TextView? = null
    /**
     * Set only by setUserVisibleHint. It decides whether data callbacks relayout this page and
     * whether a pending snackbar may be shown.
     */
    private var isViewVisible = false
    /**
     * Once true, this instance never shows another snackbar.
     */
    private var snackbarShown = false
    /**
     * Records a snackbar request made while the page was hidden or detached, so showSnackbar can
     * deliver it when the page becomes visible.
     */
    private var pendingSnackbar = false
    /**
     * Epoch millis of the shown day. buildHourRows replaces only its hour and minute when it
     * derives slot times, so the date comes from this value.
     */
    var dayTimestamp: Long = 0
        private set
    private var isThreeDayView = false
    /**
     * Root view, inflated once per instance and returned by every later onCreateView call. All
     * view lookups in this class go through it.
     */
    private var view: View? = null
    /**
     * Vertical scroll offset saved while rows are rebuilt and restored once the new rows exist.
     */
    private var scrollPosition = 0

    /**
     * The two toolbar title patterns differ only in day-versus-month order. initViews picks one
     * from the isFirstMonth preference, and both use the default locale.
     */
    private val dateFormat = SimpleDateFormat("EEE - MMM dd")
    private val dateFormat2 = SimpleDateFormat("EEE - dd MMM")
    /**
     * Read once at construction, so a later theme change does not reach an existing instance.
     */
    private val isAlternativeMode = ApplicationPreferences.getInstance().isDarkTheme
    /**
     * Text colours for cards: white on dark card backgrounds and dark grey on light ones.
     */
    private val unsetTintColor = Color.WHITE
    private val tintColor = Color.parseColor("#212121")
    /**
     * Used to measure the hour-label width. If the font cannot be loaded, applyLayoutMetrics falls
     * back to a fixed share of the width.
     */
    private val typeface = ResourcesCompat.getFont(MainApplication.applicationContext, R.font.avenir_medium)
    /**
     * Date-only formatter, used only in the verbose log lines.
     */
    private val rLogger = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Initial metrics from the screen width. applyLayoutMetrics replaces all four before any card
     * is placed, and in three-day mode viewWidth becomes a third of the screen.
     */
    private var viewWidth = Utils.getScreenWidth()
    /**
     * Width given to a card's params when it is created; the column split later overrides it.
     */
    private var layoutW = (viewWidth * 0.25).toInt()
    /**
     * Gap between the hour gutter and the first column, and between columns.
     */
    private var layoutHGap = (viewWidth * 0.001).toInt()
    /**
     * Left gutter kept free for the hour and minute labels.
     */
    private var hourWidth = (viewWidth * 0.12).toInt()

    /**
     * Switches the app to the old-style day screen for the same day. Finishing the host keeps Back
     * from returning to this timeline.
     */
    private fun openDayActivity() {
        ApplicationPreferences.getInstance().isOldStyleEnabled = true
        DayActivity.start(activity, dayTimestamp)
        activity?.finish()
    }

    /**
     * The dialog reports back through the fragment result listener that onCreate registers under
     * the key for this dayTimestamp.
     */
    private fun openPreferences() {
        DayPreferencesDialog.show(parentFragmentManager, dayTimestamp)
    }

    /**
     * The first two early returns leave pendingSnackbar set, so a request made while hidden is
     * shown later when setUserVisibleHint(true) calls this again. Any exception, including one
     * from the view being null, is logged rather than thrown.
     */
    private fun showSnackbar() {
        try {
            if (!isAdded) return
            if (!isViewVisible) return
            if (snackbarShown) return
            if (!pendingSnackbar) return
            // Both flags change before the snackbar is built, so repeated relayouts cannot stack
            // several snackbars.
            snackbarShown = true
            pendingSnackbar = false
            RLogger.logVerbose("showingSnackbar")
            // The snackbar is indefinite and stays until it is dismissed or its action opens the
            // old-style screen.
            val snackbar = Snackbar.make(
                view!!,
                getString(R.string.snackbar_appointments_part_not_shown),
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar.setAction(getString(R.string.open_original)) {
                openDayActivity()
            }
            snackbar.show()
        } catch (e: Throwable) {
            RLogger.logException(e)
        }
    }

    /**
     * After one snackbar has been shown, later requests are dropped. Otherwise the request is
     * marked pending and delivered at once if the page is visible.
     */
    private fun requestSnackbar() {
        if (snackbarShown) return
        pendingSnackbar = true
        showSnackbar()
    }

    private fun onBackClick(view: View) {
        activity?.onBackPressed()
    }

    private fun onSettingsClick(view: View) {
        openPreferences()
    }

    /**
     * Only has an effect when the host activity is a DayActivity.
     */
    private fun onDayTabClick(view: View) {
        (activity as? DayActivity)?.toggleOrientation()
    }

    /**
     * Reads the arguments first, because the result key depends on dayTimestamp. With the key tied
     * to the day, each page receives only the result of the dialog it opened, and registering with
     * this as owner ties the listener to the fragment's lifecycle.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        dayTimestamp = arguments?.getLong("TIMESTAMP", 0) ?: 0L
        isThreeDayView = arguments?.getBoolean("IS_THREE_DAY", isThreeDayView) ?: isThreeDayView
        RLogger.logVerbose("NewDayFragment onCreate dayTimestamp=" + rLogger.format(dayTimestamp))
        parentFragmentManager.setFragmentResultListener(DayPreferencesDialog.resultKey(dayTimestamp), this) { _, bundle ->
            val channelNameBefore = bundle.getBoolean("day_preferences_result_initial_classic")
            val channelNameAfter = bundle.getBoolean("day_preferences_result_current_classic")
            // If the flag changed, DayActivity is restarted and the host is finished. Otherwise
            // the sizing preferences may have changed, so the hour height is recomputed and the
            // page relaid out.
            if (channelNameBefore != channelNameAfter) {
                activity?.startActivity(Intent(requireContext(), DayActivity::class.java))
                activity?.finish()
            } else {
                refreshHourHeight()
                scheduleLayout()
            }
        }
    }

    /**
     * Inflation happens only on the first call. Later calls return the same cached hierarchy with
     * its listeners intact.
     */
    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.day_layout_fragment, viewGroup, false)
            initViews()
        }
        return view
    }

    /**
     * Re-reads the arguments. With no Bundle at all, the day falls back to the current time, while
     * a Bundle without the key gives 0.
     */
    fun initViews() {
        dayTimestamp = arguments?.getLong("TIMESTAMP", 0) ?: System.currentTimeMillis()
        isThreeDayView = arguments?.getBoolean("IS_THREE_DAY", isThreeDayView) ?: isThreeDayView
        RLogger.logVerbose("NewDayFragment init dayTimestamp=" + rLogger.format(dayTimestamp))
        view?.findViewById<View>(R.id.backBtn)?.apply { setOnClickListener { onBackClick(it) } }
        view?.findViewById<View>(R.id.toolbarSettings)?.apply { setOnClickListener { onSettingsClick(it) } }
        view?.findViewById<View>(R.id.dayTab)?.apply { setOnClickListener { onDayTabClick(it) } }

        // The isFirstMonth preference chooses between month-first and day-first titles.
        val textValue = if (ApplicationPreferences.getInstance().isFirstMonth) {
            dateFormat.format(dayTimestamp)
        } else {
            dateFormat2.format(dayTimestamp)
        }
        
        view?.findViewById<TextView>(R.id.toolbarTitle)?.text = textValue
        holidayTextView = view?.findViewById<TextView>(R.id.holiday)
        
        // Layout is deferred because widths and positions need the view to be attached.
        scheduleLayout()
    }

    /**
     * post runs measureAndLayout after the current frame, once the view is attached. If the view
     * is null nothing happens. Each call queues a separate full relayout.
     */
    private fun scheduleLayout() {
        view?.apply {
            post {
                measureAndLayout()
            }
        }
    }

    /**
     * Order matters: metrics first, because they set hourHeight and the widths; then the rows,
     * which use hourHeight; then the appointment cards, which depend on both. The character count
     * is 6 for 24-hour times and 7 for 12-hour times.
     */
    private fun measureAndLayout() {
        val screenWidth = context?.resources?.displayMetrics?.widthPixels ?: Utils.getScreenWidth()
        val timeCharSize = if (ApplicationPreferences.getInstance().is24HourFormat) 6 else 7
        applyLayoutMetrics(timeCharSize, typeface, isThreeDayView, viewWidth = screenWidth)
        buildHourRows()
        calculateAppointmentsPositions()
    }

    /**
     * Three-day mode gives each page a third of the width. Example: 1080 px becomes 360, so
     * layoutW is 90. The hour gutter is 90% of the measured width of timeCharSize characters at
     * size 18, or 22% of the page width without a font. The gap is always 4 dp, and the shared
     * hourHeight is recomputed here as well.
     */
    private fun applyLayoutMetrics(
        timeCharSize: Int,
        typeface: Typeface?,
        isThreeDayView: Boolean,
        viewWidth: Int
    ) {
        this.viewWidth = viewWidth
        if (isThreeDayView) {
            this.viewWidth = viewWidth / 3
        }

        hourWidth = if (typeface == null) {
            (this.viewWidth * 0.22).toInt()
        } else {
            val charWidth = KotlinUtils.measureCharWidth(
                MainApplication.applicationContext,
                timeCharSize,
                18f,
                typeface
            )
            (charWidth * 0.9f).toInt()
        }

        layoutHGap = Utils.dpToPx(MainApplication.applicationContext, 4)
        layoutW = (this.viewWidth * 0.25).toInt()
        hourHeight = calculateHourHeight()
    }

    /**
     * Rebuilds the 24 hour rows from scratch. Cards from the previous pass are removed first so
     * stale cards never remain over new rows.
     */
    private fun buildHourRows() {
        val gridLayout = view?.findViewById<ViewGroup>(R.id.hoursLayout)!!
        val dayScrollView = view?.findViewById<ScrollView>(R.id.dayScrollView)
        val parentLayout = view?.findViewById<FrameLayout>(R.id.parentLayout)
        // Keeps the first child of parentLayout and removes everything after it, which is where
        // layoutAppointments adds its cards.
        parentLayout?.removeViews(1, parentLayout.childCount - 1)
        gridLayout.removeAllViews()
        gridLayout.removeAllViewsInLayout()

        // In this pair, the first value holds the work start as hour and minute, and the second
        // holds the overnight end as hour and minute. A negative start minute makes every row
        // fully shaded.
        val workRange = ApplicationPreferences.getInstance().getWorkTimeRangeWithOvernight(dayTimestamp)
        val timeWorkLimits = workRange.first
        val overnightRange = workRange.second
        val appDifferenceFormat = ApplicationPreferences.getInstance().appDifferenceFormat
        // Hour labels are 4 ems wide in 24-hour format and 5 in 12-hour format.
        val charSize = if (ApplicationPreferences.getInstance().is24HourFormat) 4 else 5

        // Keeps the user's current scroll if they have scrolled. Otherwise it jumps to the work
        // start hour. Example: start hour 8 with hourHeight 200 scrolls to 1600.
        scrollPosition = if ((dayScrollView?.scrollY ?: 0) > 0) {
            dayScrollView?.scrollY ?: 0
        } else {
            (timeWorkLimits.first * hourHeight).toInt()
        }

        // Every tappable slot stores its start time in millis as its tag. Tapping opens
        // NewAppointmentActivity with an appointment from getLastAppointment2 whose start is set
        // to that time, unless the preferences forbid adding appointments.
        val onClickListener = { v: View ->
            if (!ApplicationPreferences.getInstance().canAddAppointments()) {
                InfoDialog.showMessage(activity, getString(2131952132))
            } else {
                val appointment = Appointment.getLastAppointment2()
                appointment.startTime = v.tag as Long
                val i = Intent(activity, NewAppointmentActivity::class.java)
                i.putExtra("APPOINTMENT", appointment)
                startActivity(i)
            }
        }

        // Only the hour and minute are set for each slot, so the date, seconds and milliseconds of
        // dayTimestamp carry into every tag.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dayTimestamp

        // Row i covers hour i. Its bottom label shows hour i + 1.
        for (i in 0..23) {
            val hour = i + 1
            // Stops building if the fragment leaves its activity partway through the loop.
            if (isDetached || !isAdded) return

            // Format 1 and any unlisted value use the normal row layout.
            val rowView = when (appDifferenceFormat) {
                0 -> layoutInflater.inflate(R.layout.all_day_event_short_format_vertical, null)
                2 -> layoutInflater.inflate(R.layout.all_day_event_short_format_no_label, null)
                3 -> layoutInflater.inflate(R.layout.all_day_event_short_format_medium, null)
                4 -> layoutInflater.inflate(R.layout.all_day_event_short_format, null)
                else -> layoutInflater.inflate(R.layout.all_day_event_short_format_normal, null)
            }
            gridLayout.addView(rowView)

            val hour1Label = rowView.findViewById<TextView>(R.id.hour1)
            // Sets every label to the same em width so the labels line up in one column.
            hour1Label?.setEms(charSize)
            val min10 = rowView.findViewById<TextView>(R.id.min10)
            min10?.setEms(charSize)
            val min15 = rowView.findViewById<TextView>(R.id.min15)
            min15?.setEms(charSize)
            val min20 = rowView.findViewById<TextView>(R.id.min20)
            min20?.setEms(charSize)
            val min30 = rowView.findViewById<TextView>(R.id.min30)
            min30?.setEms(charSize)
            val min40 = rowView.findViewById<TextView>(R.id.min40)
            min40?.setEms(charSize)
            val min45 = rowView.findViewById<TextView>(R.id.min45)
            min45?.setEms(charSize)
            val min50 = rowView.findViewById<TextView>(R.id.min50)
            min50?.setEms(charSize)

            // Sets the hour once per row. Each slot below then changes only the minute.
            calendar.set(Calendar.HOUR_OF_DAY, i)

            // Minute 0 (hour line)
            val min0Container = rowView.findViewById<View>(R.id.minute0)
            // Minute 0 has no label. Its container and the whole row both open a slot at the top
            // of the hour.
            calendar.set(Calendar.MINUTE, 0)
            min0Container?.tag = calendar.timeInMillis
            min0Container?.setOnClickListener(onClickListener)
            rowView.tag = calendar.timeInMillis
            rowView.setOnClickListener(onClickListener)

            // Minute 10
            val min10Container = rowView.findViewById<View>(R.id.minute10)
            calendar.set(Calendar.MINUTE, 10)
            // For minutes 10 to 50, both the label and its container carry the same tag and
            // listener, so tapping either one opens the same time.
            min10?.text = Utils.formatHour(calendar.timeInMillis)
            min10Container?.tag = calendar.timeInMillis
            min10Container?.setOnClickListener(onClickListener)
            min10?.tag = calendar.timeInMillis
            min10?.setOnClickListener(onClickListener)

            // Minute 15
            val min15Container = rowView.findViewById<View>(R.id.minute15)
            calendar.set(Calendar.MINUTE, 15)
            min15?.text = Utils.formatHour(calendar.timeInMillis)
            min15Container?.tag = calendar.timeInMillis
            min15Container?.setOnClickListener(onClickListener)
            min15?.tag = calendar.timeInMillis
            min15?.setOnClickListener(onClickListener)

            // Minute 20
            val min20Container = rowView.findViewById<View>(R.id.minute20)
            calendar.set(Calendar.MINUTE, 20)
            min20?.text = Utils.formatHour(calendar.timeInMillis)
            min20Container?.tag = calendar.timeInMillis
            min20Container?.setOnClickListener(onClickListener)
            min20?.tag = calendar.timeInMillis
            min20?.setOnClickListener(onClickListener)

            // Minute 30
            val min30Container = rowView.findViewById<View>(R.id.minute30)
            calendar.set(Calendar.MINUTE, 30)
            min30?.text = Utils.formatHour(calendar.timeInMillis)
            min30Container?.tag = calendar.timeInMillis
            min30Container?.setOnClickListener(onClickListener)
            min30?.tag = calendar.timeInMillis
            min30?.setOnClickListener(onClickListener)

            // Minute 40
            val min40Container = rowView.findViewById<View>(R.id.minute40)
            calendar.set(Calendar.MINUTE, 40)
            min40?.text = Utils.formatHour(calendar.timeInMillis)
            min40Container?.tag = calendar.timeInMillis
            min40Container?.setOnClickListener(onClickListener)
            min40?.tag = calendar.timeInMillis
            min40?.setOnClickListener(onClickListener)

            // Minute 45
            val min45Container = rowView.findViewById<View>(R.id.minute45)
            calendar.set(Calendar.MINUTE, 45)
            min45?.text = Utils.formatHour(calendar.timeInMillis)
            min45Container?.tag = calendar.timeInMillis
            min45Container?.setOnClickListener(onClickListener)
            min45?.tag = calendar.timeInMillis
            min45?.setOnClickListener(onClickListener)

            // Minute 50
            val min50Container = rowView.findViewById<View>(R.id.minute50)
            calendar.set(Calendar.MINUTE, 50)
            min50?.text = Utils.formatHour(calendar.timeInMillis)
            min50Container?.tag = calendar.timeInMillis
            min50Container?.setOnClickListener(onClickListener)
            min50?.tag = calendar.timeInMillis
            min50?.setOnClickListener(onClickListener)

            // Hour 1 label (for next hour)
            calendar.set(Calendar.MINUTE, 0)
            // For i = 23 this sets hour 24, which a lenient Calendar rolls to midnight of the next
            // day; that label is hidden below. The next iteration resets the hour, so the roll
            // does not carry over.
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            hour1Label?.text = Utils.formatHour(calendar.timeInMillis)
            hour1Label?.tag = calendar.timeInMillis
            hour1Label?.setOnClickListener(onClickListener)

            // Hide hour1 label for last hour
            if (i == 23) {
                hour1Label?.visibility = View.GONE
            }

            // The row already has params, generated by gridLayout when the row was added, so only
            // the height is changed.
            val rowParams = rowView.layoutParams
            rowParams.height = hourHeight
            rowView.layoutParams = rowParams

            // The separator marks the worked part of the hour through its top margin and height
            // inside the row.
            val seperatorContainer = rowView.findViewById<View>(R.id.seperatorContainer)
            val seperatorParams = seperatorContainer.layoutParams as ConstraintLayout.LayoutParams
            seperatorParams.height = hourHeight

            // Start and end are read as seconds since midnight. If either is 0, the day is treated
            // as having no work time.
            val cwWorkTimeRange = ApplicationPreferences.getInstance().getWorkTimeRange(dayTimestamp)
            val hasWorkTime = (cwWorkTimeRange.first != 0L && cwWorkTimeRange.second != 0L)

            // There are three cases. A negative start minute shades every row fully. All-zero
            // limits and overnight values defer to the work-time range. Anything else uses the
            // start and overnight limits.
            if (timeWorkLimits.second < 0) {
                // Negative start minute: the separator covers the whole hour
                seperatorParams.height = hourHeight
                seperatorContainer.visibility = View.VISIBLE
            } else if (timeWorkLimits.first == 0L && timeWorkLimits.second == 0L &&
                overnightRange.first == 0L && overnightRange.second == 0L) {
                if (hasWorkTime) {
                    val startSeconds = cwWorkTimeRange.first
                    val endSeconds = cwWorkTimeRange.second

                    // Example: work from 9:30 (34200 s) to 17:15 (62100 s) with hourHeight 200.
                    // The 9 o'clock row is shaded from 100 px down with height 100, rows 10 to 16
                    // are full, row 17 gets 50 px from the top, and all other rows are hidden.
                    val startH = (startSeconds / 3600).toInt()
                    val endH = (endSeconds / 3600).toInt()
                    val startM = ((startSeconds % 3600) / 60).toInt()
                    val endM = ((endSeconds % 3600) / 60).toInt()

                    if (i in startH..endH) {
                        if (i == startH && i == endH) {
                            // When start and end fall in the same hour, the shading lies between
                            // them. Example: 9:15 to 9:45 at 200 px gives top 50 and height 100.
                            val topMargin = (hourHeight * startM / 60)
                            val containerHeight = (hourHeight * (endM - startM) / 60)
                            seperatorParams.topMargin = topMargin
                            seperatorParams.height = containerHeight
                        } else if (i == startH) {
                            val topMargin = (hourHeight * startM / 60)
                            seperatorParams.topMargin = topMargin
                            seperatorParams.height = hourHeight - topMargin
                        } else if (i == endH) {
                            val containerHeight = (hourHeight * endM / 60)
                            seperatorParams.topMargin = 0
                            seperatorParams.height = containerHeight
                        } else {
                            seperatorParams.height = hourHeight
                        }
                        seperatorContainer.visibility = View.VISIBLE
                    } else {
                        // Hours outside the range get zero height and are removed from layout.
                        seperatorParams.height = 0
                        seperatorContainer.visibility = View.GONE
                    }
                } else {
                    seperatorParams.height = 0
                    seperatorContainer.visibility = View.GONE
                }
            } else {
                // Separator height and offset from the day's start (hour, minute) and end (hour, minute)
                var fullHour = false
                var containerHeight = 0
                var topMarginValue = 0

                // Rows before the start hour are fully shaded (see the final else).
                if (i >= timeWorkLimits.first) {
                    // The start-hour row is shaded from the top for the start minute. Example:
                    // minute 30 at 200 px gives 100 px, and minute 0 leaves the row unshaded.
                    if (i != timeWorkLimits.first.toInt()) {
                        // Between the start hour and the overnight hour, shading follows the
                        // work-time range as above. Hours outside it, or days with no work time,
                        // keep height 0 and are hidden.
                        if (i < overnightRange.first) {
                            if (hasWorkTime) {
                                val startSeconds = cwWorkTimeRange.first
                                val endSeconds = cwWorkTimeRange.second

                                val startH = (startSeconds / 3600).toInt()
                                val endH = (endSeconds / 3600).toInt()
                                val startM = ((startSeconds % 3600) / 60).toInt()
                                val endM = ((endSeconds % 3600) / 60).toInt()

                                if (i in startH..endH) {
                                    if (i == startH && i == endH) {
                                        topMarginValue = (hourHeight * startM / 60)
                                        containerHeight = (hourHeight * (endM - startM) / 60)
                                    } else if (i == startH) {
                                        topMarginValue = (hourHeight * startM / 60)
                                        containerHeight = hourHeight - topMarginValue
                                    } else if (i != endH) {
                                        fullHour = true
                                    } else {
                                        containerHeight = (hourHeight * endM / 60)
                                        topMarginValue = 0
                                    }
                                }
                            }
                        } else if (i != overnightRange.first.toInt() || overnightRange.second <= 0L) {
                            fullHour = true
                        } else {
                            // At the overnight hour the shading is anchored to the bottom of the
                            // row. Example: 20 minutes at 200 px gives height 4000/60 = 66 and a
                            // top margin of 134.
                            val minutes = overnightRange.second
                            containerHeight = (hourHeight * minutes / 60).toInt()
                            topMarginValue = (hourHeight - containerHeight)
                        }
                    } else {
                        containerHeight = if (timeWorkLimits.second != 0L) {
                            (hourHeight * timeWorkLimits.second / 60).toInt()
                        } else {
                            0
                        }
                        topMarginValue = 0
                    }
                } else {
                    fullHour = true
                }

                if (fullHour) {
                    seperatorParams.height = hourHeight
                    seperatorContainer.visibility = View.VISIBLE
                } else {
                    seperatorParams.topMargin = topMarginValue
                    seperatorParams.height = containerHeight
                    seperatorContainer.visibility = if (containerHeight > 0) View.VISIBLE else View.GONE
                }

                // Writes the params back so this branch's margin and height take effect.
                seperatorContainer.layoutParams = seperatorParams
            }
        }

        // Posted so the scroll runs after the new rows are measured. ScrollView clamps scrollTo to
        // its content height, so scrolling earlier could stop short.
        if (dayScrollView != null) {
            dayScrollView.post { dayScrollView.scrollTo(0, scrollPosition) }
        }
    }

    /**
     * The holiday banner is updated on the calling thread. The appointments are loaded on Default,
     * then on Main the page is skipped if the fragment has left its activity. The final post
     * queues placement behind the pending row layout.
     */
    private fun calculateAppointmentsPositions() {
        updateHolidayTextView()
        GlobalScope.launch {
            withContext(Dispatchers.Default) {
                val appointmentsOnDate = NewAppointmentsManager.getOrCreateInstance().getAppointmentsOnDate(dayTimestamp)
                withContext(Dispatchers.Main) {
                    if (isDetached || !isAdded) return@withContext
                    view?.post {
                        layoutAppointments(appointmentsOnDate)
                    }
                }
            }
        }
    }
    
    /**
     * Places cards in six column slots. Each slot remembers its latest card and that card's bottom
     * pixel. For each card, the method picks a column, finds the group of column heads that
     * overlap it directly or through a chain, and splits the free width evenly among that group in
     * column order. Cards are handled in list order.
     */
    private fun layoutAppointments(appointmentsList: List<Appointment?>?) {
        try {
            // Set when all six columns are busy at a card's start, which triggers a snackbar after
            // the loop.
            var isPartsInvisible = false
            var appointmentLayout0: CardView? = null
            var appointmentLayout1: CardView? = null
            var appointmentLayout2: CardView? = null
            var appointmentLayout3: CardView? = null
            var appointmentLayout4: CardView? = null
            var appointmentLayout5: CardView? = null

            // The bottom pixel of the latest card in each column; -1 means the column is still
            // empty.
            var minclick0 = -1
            var minclick1 = -1
            var minclick2 = -1
            var minclick3 = -1
            var minclick4 = -1
            var minclick5 = -1

            val parentLayout = view?.findViewById<ViewGroup>(R.id.parentLayout)!!
            // Removes the previous pass's cards so a relayout never duplicates them.
            parentLayout.removeViews(1, parentLayout.childCount - 1)
            appointmentsList?.forEachIndexed { _, appointment ->
                if (appointment == null) return@forEachIndexed
                val cal = Calendar.getInstance()
                cal.timeInMillis = appointment.startTime
                val hourOfDay = cal.get(Calendar.HOUR_OF_DAY)
                val minute = cal.get(Calendar.MINUTE)
                val layout = this@NewDayFragment.layoutInflater.inflate(R.layout.calendar_appointment_item, null, false) as CardView
                layout.setOnClickListener {
                    val popupMenu = AppointmentPopupMenu.createMenu(this@NewDayFragment.activity, layout, appointment)
                    popupMenu.show()
                }
                // The card background depends on the theme, the text colour follows the
                // background's darkness, and the side strip shows the appointment's colour.
                val backgroundColor: Int = if (isAlternativeMode)
                    appointment.color.parseFallbackColor()
                else appointment.color.parseLightColor()
                val textColor = if (Utils.isDarkColor(backgroundColor))
                    unsetTintColor else tintColor
                val view1 = layout.findViewById<View>(R.id.colorView)
                val color: Int = appointment.color.parseColorOrDefault()
                view1.setBackgroundColor(color)
                layout.setCardBackgroundColor(backgroundColor)
                val title = layout.findViewById<TextView>(R.id.title)
                title.text = appointment.getTitleConfidentialAware()
                title.setTextColor(textColor)
                val note = layout.findViewById<TextView>(R.id.note)
                note.text = appointment.getDescriptionConfidentialAware()
                note.setTextColor(textColor)
                // The note is hidden when the stored description is empty, even though the shown
                // text comes from the confidential-aware getter.
                if (appointment.description.isNullOrEmpty()) note.visibility = View.GONE
                val labelTv = layout.findViewById<TextView>(R.id.labelText)
                val label = ApplicationPreferences.getInstance().getColorLabel(appointment.color)
                if (label?.label.isNullOrEmpty()) labelTv.visibility = View.GONE else {
                    labelTv.visibility = View.VISIBLE
                    labelTv.text = label?.label
                    labelTv.setTextColor(textColor)
                }
                // Height is the duration's share of an hour, shrunk slightly so adjacent cards do
                // not touch. Example: hourHeight 200 and 5400 s give 300 px. At 1300 s or more the
                // factor is 0.99, giving 297; shorter durations use 0.97.
                val duration = appointment.duration.resolveDurationSeconds()
                var heightHour = (hourHeight * duration / 3600).toInt()
                heightHour = (if (duration < 1000L || duration < 1300L) heightHour * 0.97 else heightHour * 0.99).toInt()
                val params = android.widget.FrameLayout.LayoutParams(layoutW, heightHour)
                // Top is the local time of day of startTime in pixels. Example: 14:30 with
                // hourHeight 200 gives 2800 + 100 = 2900. The date part of startTime plays no role
                // here.
                val calendarHeight = hourHeight * hourOfDay + minute * hourHeight / 60
                params.topMargin = calendarHeight
                val appointmentEnd = heightHour + calendarHeight
                // Use the first column that is free at the card's start, else the column that frees up earliest
                when {
                    // Example: column 0 ends at 500 and column 1 ends at 300. A card starting at
                    // 400 goes into column 1, and column 1's end becomes the card's bottom.
                    minclick0 <= calendarHeight -> appointmentLayout0 = layout.also { minclick0 = appointmentEnd }
                    minclick1 <= calendarHeight -> appointmentLayout1 = layout.also { minclick1 = appointmentEnd }
                    minclick2 <= calendarHeight -> appointmentLayout2 = layout.also { minclick2 = appointmentEnd }
                    minclick3 <= calendarHeight -> appointmentLayout3 = layout.also { minclick3 = appointmentEnd }
                    minclick4 <= calendarHeight -> appointmentLayout4 = layout.also { minclick4 = appointmentEnd }
                    minclick5 <= calendarHeight -> appointmentLayout5 = layout.also { minclick5 = appointmentEnd }
                    else -> {
                        // All six columns are busy. The card replaces the head of the column that
                        // frees up earliest, and the first such column wins ties.
                        val min = listOf(minclick0, minclick1, minclick2, minclick3, minclick4, minclick5).minOrNull()
                        val smallestEnd = min ?: -1
                        val idx = if (smallestEnd == -1) 0 else listOf(minclick0, minclick1, minclick2, minclick3, minclick4, minclick5).indexOf(smallestEnd)
                        when (idx) {
                            0 -> { appointmentLayout0 = layout; minclick0 = appointmentEnd }
                            1 -> { appointmentLayout1 = layout; minclick1 = appointmentEnd }
                            2 -> { appointmentLayout2 = layout; minclick2 = appointmentEnd }
                            3 -> { appointmentLayout3 = layout; minclick3 = appointmentEnd }
                            4 -> { appointmentLayout4 = layout; minclick4 = appointmentEnd }
                            5 -> { appointmentLayout5 = layout; minclick5 = appointmentEnd }
                        }
                        isPartsInvisible = true
                    }
                }

                // The params must be set before the overlap checks, because those checks read each
                // view's layoutParams.
                layout.layoutParams = params

                // Holds only the latest card of each column. Earlier cards are already added and
                // keep the width they were given.
                val layouts = listOfNotNull(appointmentLayout0, appointmentLayout1, appointmentLayout2, appointmentLayout3, appointmentLayout4, appointmentLayout5)
                val overlapping = mutableSetOf<View>()
                if (layouts.contains(layout)) overlapping.add(layout)

                val pLayout = layout.layoutParams as android.widget.FrameLayout.LayoutParams
                val startVertical = pLayout.topMargin
                val endVertical = pLayout.topMargin + pLayout.height

                // Intervals overlap only if they share pixels, so a card ending exactly where
                // another starts does not count.
                layouts.forEach { other ->
                    if (other != layout) {
                        val op = other.layoutParams as? android.widget.FrameLayout.LayoutParams ?: return@forEach
                        val otherStart = op.topMargin
                        val otherEnd = op.topMargin + op.height
                        val intersectStart = max(startVertical, otherStart)
                        val intersectEnd = min(endVertical, otherEnd)
                        if (intersectStart < intersectEnd) {
                            overlapping.add(other)
                            if (!overlapping.contains(layout) && layouts.contains(layout)) overlapping.add(layout)
                        }
                    }
                }

                if (overlapping.isEmpty() && layouts.contains(layout)) overlapping.add(layout)

                // Repeats until no new head joins the group, forming the transitive closure.
                // Example: the new card overlaps A, A overlaps B, and B does not touch the new
                // card; B still joins on the second pass, so all three share the width.
                var addedNew: Boolean
                do {
                    addedNew = false
                    val snapshot = overlapping.toList()
                    for (o in snapshot) {
                        val op = o.layoutParams as? android.widget.FrameLayout.LayoutParams ?: continue
                        val oStart = op.topMargin
                        val oEnd = op.topMargin + op.height
                        layouts.forEach { other ->
                            if (overlapping.contains(other)) return@forEach
                            val op2 = other.layoutParams as? android.widget.FrameLayout.LayoutParams ?: return@forEach
                            val oOtherStart = op2.topMargin
                            val oOtherEnd = op2.topMargin + op2.height

                            val interStart = max(oStart, oOtherStart)
                            val interEnd = min(oEnd, oOtherEnd)

                            if (interStart < interEnd) {
                                if (overlapping.add(other)) addedNew = true
                            }
                        }
                    }
                } while (addedNew)

                val visible = overlapping.toList()
                val columnCount = visible.size
                // Example: viewWidth 1080, hourWidth 150 and gap 11 give 908 usable pixels; three
                // columns get (908 - 22) / 3 = 295 each. The gap is also the minimum width.
                val widthPerColumn = if (columnCount > 0) {
                    val usable = viewWidth - hourWidth - (layoutHGap * 2)
                    if (usable <= 0) layoutHGap else {
                        val w = (usable - (columnCount - 1) * layoutHGap) / columnCount
                        if (w < layoutHGap) layoutHGap else w
                    }
                } else {
                    val fallback = (viewWidth - hourWidth - (layoutHGap * 2))
                    if (fallback <= 0) layoutW else fallback
                }

                // Orders cards left to right by column. Views that are not a current column head
                // sort last.
                fun colRank(v: View): Int = when (v) {
                    appointmentLayout0 -> 0
                    appointmentLayout1 -> 1
                    appointmentLayout2 -> 2
                    appointmentLayout3 -> 3
                    appointmentLayout4 -> 4
                    appointmentLayout5 -> 5
                    else -> 7
                }
                visible.sortedBy { colRank(it) }.forEachIndexed { index, v ->
                    val lp = v.layoutParams as android.widget.FrameLayout.LayoutParams
                    lp.width = widthPerColumn
                    // Example: with the numbers above, index 2 starts at 150 + 11 + 2 * (11 + 295)
                    // = 773.
                    lp.leftMargin = hourWidth + layoutHGap + index * (layoutHGap + widthPerColumn)
                    // Cards already in the parent need requestLayout to apply the new width and
                    // margin. The new card gets its params through addView below.
                    if (v != layout) v.requestLayout()
                }

                // params is the same object as the card's layoutParams, so the width and margin
                // set in the loop above carry over.
                parentLayout.addView(layout, params)
            }
            // At most one snackbar request per pass, however many cards overflowed.
            if (isPartsInvisible) requestSnackbar()
        } catch (error: Throwable) {
            // On any failure the old-style screen is still offered.
            error.printStackTrace()
            RLogger.logException(error)
            requestSnackbar()
        }
    }

    /**
     * Checks in order: the user's own holiday, then a holiday for the group, then a day with no
     * work scheduled; otherwise the banner is hidden. The background is the banner colour at alpha
     * 10 out of 255, and a non-blank description goes on a new line under the header.
     */
    private fun updateHolidayTextView() {
        try {
            val dayHoliday = ApplicationPreferences.getInstance().getHolidayAt(dayTimestamp)
            val resourceHoliday = ApplicationPreferences.getInstance().getHolidayForGroup(dayTimestamp)
            if (dayHoliday != null) {
                holidayTextView?.visibility = View.VISIBLE
                holidayTextView?.setTextColor(ApplicationPreferences.getInstance().myHolidayColor)
                holidayTextView?.setBackgroundColor(ColorUtils.setAlphaComponent(ApplicationPreferences.getInstance().myHolidayColor, 10))
                holidayTextView?.text = getString(R.string.user_holiday_header)
                if (!Utils.isBlank(dayHoliday.description)) {
                    holidayTextView?.text = holidayTextView?.text?.toString() + "\n" + dayHoliday.description
                }
            } else if (resourceHoliday != null) {
                holidayTextView?.visibility = View.VISIBLE
                holidayTextView?.setTextColor(ApplicationPreferences.getInstance().othersHolidayColor)
                holidayTextView?.setBackgroundColor(ColorUtils.setAlphaComponent(ApplicationPreferences.getInstance().othersHolidayColor, 10))
                holidayTextView?.text = getString(R.string.resource_holiday_header)
                if (!Utils.isBlank(resourceHoliday.description)) {
                    holidayTextView?.text = holidayTextView?.text?.toString() + "\n" + resourceHoliday.description
                }
            } else if (!ApplicationPreferences.getInstance().hasWorkScheduled(dayTimestamp)) {
                holidayTextView?.visibility = View.VISIBLE
                holidayTextView?.setTextColor(ApplicationPreferences.getInstance().noWorkingDayColor)
                holidayTextView?.setBackgroundColor(ColorUtils.setAlphaComponent(ApplicationPreferences.getInstance().noWorkingDayColor, 10))
                holidayTextView?.text = getString(R.string.no_wrks_day_header)
            } else {
                holidayTextView?.visibility = View.GONE
            }
        } catch (error: Throwable) {
            RLogger.logException(error)
        }
    }

    /**
     * Relayouts on resume so changes made while the page was hidden are shown.
     */
    override fun onResume() {
        super.onResume()
        scheduleLayout()
    }

    override fun onStart() {
        super.onStart()
        // Data callbacks arrive only between onStart and onStop. A stopped page relies on onResume
        // to catch up.
        AppointmentsDBHelper.getInstance().addCallBack(this)
    }

    override fun onStop() {
        super.onStop()
        AppointmentsDBHelper.getInstance().removeCallBack(this)
    }

    /**
     * Records visibility, relayouts, and delivers any snackbar request made while the page was
     * hidden.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isViewVisible = isVisibleToUser
        if (isVisibleToUser) { scheduleLayout(); showSnackbar() }
    }

    /**
     * Changes to the data only relayout the page that is visible. Hidden pages catch up in
     * onResume or when they become visible.
     */
    override fun onLoadStarted() { if (isViewVisible) scheduleLayout() }
    /**
     * Loading events need no work here; a relayout reads the data directly.
     */
    override fun onLoadFinished() {}
    override fun onAppointmentsLoaded(appointments: List<Appointment>) {}
    override fun onAppointmentAdded(appointment: Appointment) { if (isViewVisible) scheduleLayout() }
    override fun onAppointmentUpdated(appointment: Appointment) { if (isViewVisible) scheduleLayout() }
    override fun onAppointmentRemoved(appointment: Appointment) { if (isViewVisible) scheduleLayout() }

}
