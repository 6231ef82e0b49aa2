/*
 * Shows and edits a rotating work schedule of one, two or three weeks, holding a working time
 * range and an optional break for each day of each week. The presenter pushes data in through
 * displaySchedule. That method stores the WorkScheduleCloudItem in scheduleItem and binds a
 * switch, a label and a pair of break buttons for each day card. User edits go out through
 * RNewFromToTimePickerDialog, and the fragment results write times back into that same item before
 * passing it to presenter.saveSchedule. Days use Calendar codes 1 (Sunday) to 7 (Saturday), weeks
 * use indexes 0 to 2, and times are seconds since midnight, with -1 meaning no working time.
 */
package net.selvovex.appointmentsplanner.workschedule.view

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import net.selvovex.appointmentsplanner.BaseActivity
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.dialogs.RNewFromToTimePickerDialog
import net.selvovex.appointmentsplanner.dialogs.RProgressDialog
import net.selvovex.appointmentsplanner.drawer.model.EmailAdapter
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.WorkScheduleUtils
import net.selvovex.appointmentsplanner.workschedule.WorkScheduleMVP
import net.selvovex.appointmentsplanner.workschedule.presenter.WorkSchedulePresenter

class WorkScheduleActivity : BaseActivity(), View.OnClickListener, WorkScheduleMVP.ViewOps, CompoundButton.OnCheckedChangeListener {

    /**
     * Per-day time labels of the three week cards. Each one is looked up inside its own card,
     * because all three cards reuse the same child ids, such as R.id.monday_label.
     */
    private var weekOneMondayLabel: TextView? = null
    private var weekOneTuesdayLabel: TextView? = null
    private var weekOneWednesdayLabel: TextView? = null
    private var weekOneThursdayLabel: TextView? = null
    private var weekOneFridayLabel: TextView? = null
    private var weekOneSaturdayLabel: TextView? = null
    private var weekOneSundayLabel: TextView? = null
    private var weekTwoMondayLabel: TextView? = null
    private var weekTwoTuesdayLabel: TextView? = null
    private var weekTwoWednesdayLabel: TextView? = null
    private var weekTwoThursdayLabel: TextView? = null
    private var weekTwoFridayLabel: TextView? = null
    private var weekTwoSaturdayLabel: TextView? = null
    private var weekTwoSundayLabel: TextView? = null
    private var weekThreeMondayLabel: TextView? = null
    private var weekThreeTuesdayLabel: TextView? = null
    private var weekThreeWednesdayLabel: TextView? = null
    private var weekThreeThursdayLabel: TextView? = null
    private var weekThreeFridayLabel: TextView? = null
    private var weekThreeSaturdayLabel: TextView? = null
    private var weekThreeSundayLabel: TextView? = null
    /**
     * Root container that receives the navigation-bar inset as extra bottom padding. hideProgress
     * also uses it to post the delayed release of suppressListeners.
     */
    private var insetsTarget: View? = null
    /**
     * Padding of insetsTarget as inflated, captured once in setupInsetListener. This lets
     * applyBottomInset add the inset to the original bottom padding and not to a value that
     * already includes an inset.
     */
    private var basePaddingLeft = 0
    private var basePaddingTop = 0
    private var basePaddingRight = 0
    private var basePaddingBottom = 0
    /**
     * Created in bindViews only when an action bar exists. showProgressDialog uses it through !!
     * and catches the failure if it was never created.
     */
    private var progressDialog: ProgressDialog? = null
    private var groupSpinner: Spinner? = null
    /**
     * Adapter behind groupSpinner, created in resetView. showGroups and GroupSpinnerListener
     * dereference it with !!, so resetView has to run before either of them.
     */
    private var groupAdapter: EmailAdapter? = null
    /**
     * Stays null when bindViews finds no action bar. Outside bindViews, every call on it goes
     * through a null-safe call.
     */
    private var presenter: WorkScheduleMVP.PresenterOps? = null
    private var insetsListenerSet = false
    /**
     * Schedule last passed to displaySchedule. Dialog results and click handlers change this
     * object in place and then hand it to the presenter; while it is still null, they do nothing.
     */
    private var scheduleItem: WorkScheduleCloudItem? = null
    /**
     * Latest bottom navigation-bar inset in pixels. It is kept so that banner changes can reapply
     * the padding without waiting for a new insets pass. It is internal so that
     * RefreshBannerListener can read it.
     */
    internal var bottomInset = 0
    private var workScheduleTypeSpinner: Spinner? = null
    /**
     * Day on/off switches. bindDaySwitch stores the week index 0, 1 or 2 in each switch's tag, and
     * onCheckedChanged needs that tag because the three cards share switch ids.
     */
    private var weekOneMondaySwitch: SwitchCompat? = null
    private var weekOneTuesdaySwitch: SwitchCompat? = null
    private var weekOneWednesdaySwitch: SwitchCompat? = null
    private var weekOneThursdaySwitch: SwitchCompat? = null
    private var weekOneFridaySwitch: SwitchCompat? = null
    private var weekOneSaturdaySwitch: SwitchCompat? = null
    private var weekOneSundaySwitch: SwitchCompat? = null
    private var weekTwoMondaySwitch: SwitchCompat? = null
    private var weekTwoTuesdaySwitch: SwitchCompat? = null
    private var weekTwoWednesdaySwitch: SwitchCompat? = null
    private var weekTwoThursdaySwitch: SwitchCompat? = null
    private var weekTwoFridaySwitch: SwitchCompat? = null
    private var weekTwoSaturdaySwitch: SwitchCompat? = null
    private var weekTwoSundaySwitch: SwitchCompat? = null
    private var weekThreeMondaySwitch: SwitchCompat? = null
    private var weekThreeTuesdaySwitch: SwitchCompat? = null
    private var weekThreeWednesdaySwitch: SwitchCompat? = null
    private var weekThreeThursdaySwitch: SwitchCompat? = null
    private var weekThreeFridaySwitch: SwitchCompat? = null
    private var weekThreeSaturdaySwitch: SwitchCompat? = null
    private var weekThreeSundaySwitch: SwitchCompat? = null
    /**
     * The three week cards, one per week index. Each holds the same set of day rows, break buttons
     * and a weeks_subtitle view.
     */
    private var weekOneCard: CardView? = null
    private var weekTwoCard: CardView? = null
    private var weekThreeCard: CardView? = null
    /**
     * While true, onCheckedChanged ignores toggles, so switch changes made while binding do not
     * reset days. onCreate and displaySchedule set it, and hideProgress clears it.
     */
    private var suppressListeners = true

    /**
     * Hides both break buttons of the day whose switch is given; used when a day has no working
     * time. The button ids are resolved by name inside the week's card, e.g. day 4 gives
     * "wednesday_add_break_button".
     */
    private fun hideBreakButtons(s: SwitchCompat?, weekNumber: Int) {
        val cardLayout = getWeekCard(weekNumber)
        val dayIndex = getDayIndexForSwitch(s, weekNumber)
        val dayKey = getDayKey(dayIndex)
        cardLayout?.findViewById<Button>(resources.getIdentifier("${dayKey}_add_break_button", "id", packageName))?.visibility = View.GONE
        cardLayout?.findViewById<Button>(resources.getIdentifier("${dayKey}_remove_break_button", "id", packageName))?.visibility = View.GONE
    }

    /**
     * Clears the break of one day and week by writing 0 to both break bounds, then saves the whole
     * item through the presenter. It is called from the confirmation dialog of the remove-break
     * button.
     */
    private fun saveWorkSchedule(scheduleItem: WorkScheduleCloudItem, day: Int, weekNumber: Int) {
        WorkScheduleUtils.setBreakTimes(scheduleItem, day, weekNumber, 0L, 0L)
        presenter?.saveSchedule(day, scheduleItem)
    }

    /**
     * Orders day cards Sunday first by view id, with values 0 to 6. A view with any other id sorts
     * as 99, after all the days.
     */
    private class ReorderDaysComparator : java.util.Comparator<View> {
        private val order = mapOf(
            R.id.sunday_schedule_card to 0,
            R.id.monday_schedule_card to 1,
            R.id.tuesday_schedule_card to 2,
            R.id.wednesday_schedule_card to 3,
            R.id.thursday_schedule_card to 4,
            R.id.friday_schedule_card to 5,
            R.id.saturday_schedule_card to 6
        )

        override fun compare(a: View, b: View): Int {
            val ao = order[a.id] ?: 99
            val bo = order[b.id] ?: 99
            // Both operands lie between 0 and 99, so the difference cannot overflow.
            return ao - bo
        }
    }

    /**
     * Rebuilds the first child LinearLayout of a week card so that its day cards run from Sunday
     * to Saturday. Day cards and every non-TextView child, which serve as dividers, are pulled
     * out. TextViews such as titles stay where they are, so the sorted days are appended after
     * them.
     */
    private fun reorderDaysInContainer(container: CardView?) {
        // A card whose first child is not a LinearLayout is left unchanged.
        val innerLayout = container?.getChildAt(0) as? LinearLayout ?: return

        val dayViews = mutableListOf<View>()
        val separators = mutableListOf<View>()

        for (i in 0 until innerLayout.childCount) {
            val child = innerLayout.getChildAt(i)
            when (child.id) {
                R.id.sunday_schedule_card,
                R.id.monday_schedule_card,
                R.id.tuesday_schedule_card,
                R.id.wednesday_schedule_card,
                R.id.thursday_schedule_card,
                R.id.friday_schedule_card,
                R.id.saturday_schedule_card -> dayViews.add(child)

                else -> {
                    // TextViews stay in place; any other child that is not a day card counts as a
                    // separator.
                    if (child !is TextView) {
                        separators.add(child)
                    }
                }
            }
        }

        // Both lists are detached before anything is re-added, because addView throws for a view
        // that still has a parent.
        dayViews.forEach { innerLayout.removeView(it) }
        separators.forEach { innerLayout.removeView(it) }

        val sortedDays = dayViews.sortedWith(ReorderDaysComparator())
        // Separators go only between days, reused in their original order. With 7 days and 6
        // separators, the result is day, separator, day, and so on, ending with the seventh day.
        sortedDays.forEachIndexed { i, view ->
            innerLayout.addView(view)
            if (i < sortedDays.size - 1 && i < separators.size) {
                innerLayout.addView(separators[i])
            }
        }
    }

    /**
     * Moves the day cards only when the Sunday-first preference is on; otherwise they keep the
     * order of the inflated layout. Any error while moving views is printed, and the layout stays
     * as far as it got.
     */
    private fun reorderDayCards() {
        try {
            if (ApplicationPreferences.getInstance().isStartWeekWithSunday()) {
                reorderDaysInContainer(weekOneCard)
                reorderDaysInContainer(weekTwoCard)
                reorderDaysInContainer(weekThreeCard)
            }
        } catch(e : Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Converts a break range from hours and minutes to seconds since midnight, stores it as the
     * break of that day and week, and saves the item. For example, 12:30 becomes 12*3600 + 30*60 =
     * 45000.
     */
    private fun saveWorkScheduleTime(
        scheduleItem: WorkScheduleCloudItem,
        day: Int,
        weekNumber: Int,
        startHours: Int,
        startMinutes: Int,
        endHours: Int,
        endMinutes: Int
    ) {
        val startTime = startHours * 3600L + startMinutes * 60L
        val endTime = endHours * 3600L + endMinutes * 60L
        WorkScheduleUtils.setBreakTimes(scheduleItem, day, weekNumber, startTime, endTime)
        presenter?.saveSchedule(day, scheduleItem)
    }

    /**
     * Views should be binded inside this method
     */
    private fun bindViews() {
        // The layout has to provide a Toolbar under this id, otherwise the cast throws.
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        weekOneCard = findViewById<CardView>(R.id.week1_schedule_card)
        weekTwoCard = findViewById<CardView>(R.id.week2_schedule_card)
        weekThreeCard = findViewById<CardView>(R.id.week3_schedule_card)
        // Reordering runs right after the cards are found. The lookups below search by id inside
        // each card, so they find the same views wherever those views now sit.
        reorderDayCards()
        // Each card contains the same ids, so a day's switch and label have to be looked up within
        // its own card and not through the activity.
        weekOneMondaySwitch = weekOneCard?.findViewById<SwitchCompat>(R.id.monday_switch)
        weekOneTuesdaySwitch = weekOneCard?.findViewById<SwitchCompat>(R.id.tuesday_switch)
        weekOneWednesdaySwitch = weekOneCard?.findViewById<SwitchCompat>(R.id.wednesday_switch)
        weekOneThursdaySwitch = weekOneCard?.findViewById<SwitchCompat>(R.id.thursday_switch)
        weekOneFridaySwitch = weekOneCard?.findViewById<SwitchCompat>(R.id.friday_switch)
        weekOneSaturdaySwitch = weekOneCard?.findViewById<SwitchCompat>(R.id.saturday_switch)
        weekOneSundaySwitch = weekOneCard?.findViewById<SwitchCompat>(R.id.sunday_switch)
        weekOneMondayLabel = weekOneCard?.findViewById<TextView>(R.id.monday_label)
        weekOneTuesdayLabel = weekOneCard?.findViewById<TextView>(R.id.tuesday_label)
        weekOneWednesdayLabel = weekOneCard?.findViewById<TextView>(R.id.wednesday_label)
        weekOneThursdayLabel = weekOneCard?.findViewById<TextView>(R.id.thursday_label)
        weekOneFridayLabel = weekOneCard?.findViewById<TextView>(R.id.friday_label)
        weekOneSaturdayLabel = weekOneCard?.findViewById<TextView>(R.id.saturday_label)
        weekOneSundayLabel = weekOneCard?.findViewById<TextView>(R.id.sunday_label)
        weekTwoMondaySwitch = weekTwoCard?.findViewById<SwitchCompat>(R.id.monday_switch)
        weekTwoTuesdaySwitch = weekTwoCard?.findViewById<SwitchCompat>(R.id.tuesday_switch)
        weekTwoWednesdaySwitch = weekTwoCard?.findViewById<SwitchCompat>(R.id.wednesday_switch)
        weekTwoThursdaySwitch = weekTwoCard?.findViewById<SwitchCompat>(R.id.thursday_switch)
        weekTwoFridaySwitch = weekTwoCard?.findViewById<SwitchCompat>(R.id.friday_switch)
        weekTwoSaturdaySwitch = weekTwoCard?.findViewById<SwitchCompat>(R.id.saturday_switch)
        weekTwoSundaySwitch = weekTwoCard?.findViewById<SwitchCompat>(R.id.sunday_switch)
        weekTwoMondayLabel = weekTwoCard?.findViewById<TextView>(R.id.monday_label)
        weekTwoTuesdayLabel = weekTwoCard?.findViewById<TextView>(R.id.tuesday_label)
        weekTwoWednesdayLabel = weekTwoCard?.findViewById<TextView>(R.id.wednesday_label)
        weekTwoThursdayLabel = weekTwoCard?.findViewById<TextView>(R.id.thursday_label)
        weekTwoFridayLabel = weekTwoCard?.findViewById<TextView>(R.id.friday_label)
        weekTwoSaturdayLabel = weekTwoCard?.findViewById<TextView>(R.id.saturday_label)
        weekTwoSundayLabel = weekTwoCard?.findViewById<TextView>(R.id.sunday_label)
        weekThreeMondaySwitch = weekThreeCard?.findViewById<SwitchCompat>(R.id.monday_switch)
        weekThreeTuesdaySwitch = weekThreeCard?.findViewById<SwitchCompat>(R.id.tuesday_switch)
        weekThreeWednesdaySwitch = weekThreeCard?.findViewById<SwitchCompat>(R.id.wednesday_switch)
        weekThreeThursdaySwitch = weekThreeCard?.findViewById<SwitchCompat>(R.id.thursday_switch)
        weekThreeFridaySwitch = weekThreeCard?.findViewById<SwitchCompat>(R.id.friday_switch)
        weekThreeSaturdaySwitch = weekThreeCard?.findViewById<SwitchCompat>(R.id.saturday_switch)
        weekThreeSundaySwitch = weekThreeCard?.findViewById<SwitchCompat>(R.id.sunday_switch)
        weekThreeMondayLabel = weekThreeCard?.findViewById<TextView>(R.id.monday_label)
        weekThreeTuesdayLabel = weekThreeCard?.findViewById<TextView>(R.id.tuesday_label)
        weekThreeWednesdayLabel = weekThreeCard?.findViewById<TextView>(R.id.wednesday_label)
        weekThreeThursdayLabel = weekThreeCard?.findViewById<TextView>(R.id.thursday_label)
        weekThreeFridayLabel = weekThreeCard?.findViewById<TextView>(R.id.friday_label)
        weekThreeSaturdayLabel = weekThreeCard?.findViewById<TextView>(R.id.saturday_label)
        weekThreeSundayLabel = weekThreeCard?.findViewById<TextView>(R.id.sunday_label)

        // The spinner and row click handlers are wired before the presenter exists. Their handlers
        // reach presenter and scheduleItem only through null-safe calls.
        setupWorkScheduleTypeSpinner()
        setBreakButtonListeners()
        // The presenter, the progress dialog and the inset handling are set up only when an action
        // bar is present. Without one, the screen never asks for a schedule.
        if (supportActionBar != null) {
            val actionBar = supportActionBar
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            findViewById<View>(R.id.change_group).setOnClickListener(this)
            insetsTarget = findViewById(R.id.work_schedule_container)

            setupInsetListener()
            // The callback given to the progress dialog finishes the activity.
            progressDialog = RProgressDialog.create(this, getString(R.string.loading_text), true) { _ -> finish() }
            // The presenter receives this activity both as its context and as its view. initView
            // is called last, after every view field above has been assigned.
            presenter = WorkSchedulePresenter(this, this)
            presenter!!.initView()
        }
    }

    /**
     * Makes each day row of each week open the working-time picker for that day. The first number
     * is the Calendar day code, 1 for Sunday up to 7 for Saturday, and the second is the week
     * index 0 to 2. Taps that arrive before a schedule is loaded are ignored.
     */
    private fun setBreakButtonListeners() {
        weekOneCard?.findViewById<View>(R.id.monday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 2, 0) }
        }
        weekOneCard?.findViewById<View>(R.id.tuesday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 3, 0) }
        }
        weekOneCard?.findViewById<View>(R.id.wednesday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 4, 0) }
        }
        weekOneCard?.findViewById<View>(R.id.thursday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 5, 0) }
        }
        weekOneCard?.findViewById<View>(R.id.friday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 6, 0) }
        }
        weekOneCard?.findViewById<View>(R.id.saturday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 7, 0) }
        }
        weekOneCard?.findViewById<View>(R.id.sunday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 1, 0) }
        }
        weekTwoCard?.findViewById<View>(R.id.monday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 2, 1) }
        }
        weekTwoCard?.findViewById<View>(R.id.tuesday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 3, 1) }
        }
        weekTwoCard?.findViewById<View>(R.id.wednesday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 4, 1) }
        }
        weekTwoCard?.findViewById<View>(R.id.thursday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 5, 1) }
        }
        weekTwoCard?.findViewById<View>(R.id.friday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 6, 1) }
        }
        weekTwoCard?.findViewById<View>(R.id.saturday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 7, 1) }
        }
        weekTwoCard?.findViewById<View>(R.id.sunday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 1, 1) }
        }
        weekThreeCard?.findViewById<View>(R.id.monday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 2, 2) }
        }
        weekThreeCard?.findViewById<View>(R.id.tuesday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 3, 2) }
        }
        weekThreeCard?.findViewById<View>(R.id.wednesday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 4, 2) }
        }
        weekThreeCard?.findViewById<View>(R.id.thursday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 5, 2) }
        }
        weekThreeCard?.findViewById<View>(R.id.friday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 6, 2) }
        }
        weekThreeCard?.findViewById<View>(R.id.saturday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 7, 2) }
        }
        weekThreeCard?.findViewById<View>(R.id.sunday_schedule_card)?.setOnClickListener {
            scheduleItem?.let { openDayEditor(it, 1, 2) }
        }
    }

    /**
     * Receives the results of RNewFromToTimePickerDialog by request key. The work-schedule key
     * sets a day's working range, the break-time key validates and saves a break, and the cancel
     * key asks the presenter to show the current schedule again. The activity is the lifecycle
     * owner, so results are delivered only while it is started.
     */
    private fun registerResultListeners() {
        supportFragmentManager.setFragmentResultListener("from_to_time_picker_work_schedule", this) { _, bundle ->
            val result = RNewFromToTimePickerDialog.fromBundle(bundle)
            // The dialog result carries the day and week back, so the handler does not depend on
            // which row was tapped last.
            applyTimeRange(result.day, result.weekNumber, result.hourFrom, result.minutesFrom, result.hourTo, result.minutesTo)
        }
        supportFragmentManager.setFragmentResultListener("from_to_time_picker_break_time", this) { _, bundle ->
            val result = RNewFromToTimePickerDialog.fromBundle(bundle)
            saveTimeRange(result.day, result.weekNumber, result.hourFrom, result.minutesFrom, result.hourTo, result.minutesTo)
        }
        supportFragmentManager.setFragmentResultListener("from_to_time_picker_cancel", this) { _, _ ->
            presenter?.showCurrentSchedule()
        }
    }

    /**
     * Installs, once, a listener that turns the navigation-bar bottom inset into extra bottom
     * padding on insetsTarget. It then requests a fresh insets pass and applies the last known
     * inset right away, so the padding is set even before that pass arrives.
     */
    private fun setupInsetListener() {
        val targetView = insetsTarget
        val adView = findViewById<View>(R.id.work_schedule_container_ad_view)
        // The guard keeps the base padding from being captured again after an inset has already
        // been added to it.
        if (targetView != null && !insetsListenerSet) {
            basePaddingLeft = targetView.paddingLeft
            basePaddingTop = targetView.paddingTop
            basePaddingRight = targetView.paddingRight
            basePaddingBottom = targetView.paddingBottom
            ViewCompat.setOnApplyWindowInsetsListener(targetView) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                bottomInset = systemBars.bottom
                applyBottomInset(bottomInset)
                insets
            }
            insetsListenerSet = true
        }
        targetView?.requestApplyInsets()
        adView?.requestApplyInsets()
        applyBottomInset(bottomInset)
    }

    /**
     * Fills the schedule-type spinner: position 0 is every week, 1 is every two weeks and 2 is
     * every three weeks. The position itself is the value stored as workScheduleType.
     */
    private fun setupWorkScheduleTypeSpinner() {
        workScheduleTypeSpinner = findViewById(R.id.work_schedule_type_spinner)
        val items = arrayOf(
            getString(R.string.every_week_text),
            getString(R.string.RGroupSignIn_StartSignIn_Every2Weeks),
            getString(R.string.RGroupSignIn_StartSignIn_Every3Weeks)
        )
        val adapter = ArrayAdapter<String>(this, R.layout.item_day_spinner, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The tint goes onto a new drawable built from the background's constant state, which then
        // becomes the background. If the spinner has no background, it keeps none.
        val backgroundDrawable = workScheduleTypeSpinner?.background?.constantState?.newDrawable()
        backgroundDrawable?.setTint(ContextCompat.getColor(this, R.color.colorPrimary))
        backgroundDrawable?.let { workScheduleTypeSpinner?.background = it }
        workScheduleTypeSpinner?.adapter = adapter
        workScheduleTypeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // On a pick, the presenter is told the new type, the cards of unused weeks are hidden,
            // and the in-memory item is updated. The item is updated before the subtitles are
            // recomputed, because updateWeekDateLabels reads workScheduleType from it.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                presenter?.setWorkScheduleType(position)
                setWeekCardsVisibility(position)
                scheduleItem?.let {
                    it.workScheduleType = position
                    // Refresh week date labels
                    updateWeekDateLabels(it)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Sets the bottom padding to the inflated value plus the inset, e.g. a 16 px base and a 48 px
     * bar give 64 px. Does nothing before insetsTarget is found.
     */
    private fun applyBottomInset(inset: Int) {
        val view = insetsTarget ?: return
        view.setPadding(
            basePaddingLeft,
            basePaddingTop,
            basePaddingRight,
            basePaddingBottom + inset
        )
    }

    /**
     * Hides the banner for premium users, and for everyone else shows it and loads a new ad. Both
     * paths reapply the bottom padding. It is called from onResume, so a change in premium status
     * is picked up each time the screen returns.
     */
    override fun refreshBanner() {
        val bannerContainer = findViewById<View>(R.id.work_schedule_container_ad_view)
        val adView = findViewById<AdView>(R.id.work_schedule_container_ad_view_inner)
        val isPremium = BillingUtils.isPremium()
        if (isPremium) {
            bannerContainer.visibility = View.GONE
            adView.visibility = View.GONE
            applyBottomInset(bottomInset)
        } else {
            bannerContainer.visibility = View.VISIBLE
            adView.visibility = View.VISIBLE
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            // The listener reapplies the bottom padding once loading ends, and hides the ad view
            // if loading fails.
            adView.setAdListener(RefreshBannerListener(adView, this))
            applyBottomInset(bottomInset)
        }
    }

    /**
     * Forwards a group picked by the user to the presenter. showGroups attaches it only after the
     * initial selection has been set programmatically.
     */
    private class GroupSpinnerListener(val activity: WorkScheduleActivity) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The position is recorded in the adapter before the presenter is notified, so the
            // adapter's selected row matches the pick.
            activity.groupAdapter!!.selectedPosition = position
            val email = activity.groupAdapter!!.getGroupItem(position)
            activity.presenter?.changeGroup(email)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Reapplies the bottom padding once the ad loads. On failure, it hides the inner ad view while
     * its container stays visible.
     */
    private class RefreshBannerListener(
        private val adView: AdView,
        private val activity: WorkScheduleActivity
    ) : AdListener() {
        override fun onAdLoaded() {
            activity.applyBottomInset(activity.bottomInset)
        }

        override fun onAdFailedToLoad(loadAdError: Int) {
            adView.visibility = View.GONE
            activity.applyBottomInset(activity.bottomInset)
        }
    }

    /**
     * Detaches the activity from all 21 switches. It is called from onDestroy, so no toggle can
     * call back into the destroyed activity.
     */
    private fun clearSwitchListeners() {
        weekOneMondaySwitch?.setOnCheckedChangeListener(null)
        weekOneTuesdaySwitch?.setOnCheckedChangeListener(null)
        weekOneWednesdaySwitch?.setOnCheckedChangeListener(null)
        weekOneThursdaySwitch?.setOnCheckedChangeListener(null)
        weekOneFridaySwitch?.setOnCheckedChangeListener(null)
        weekOneSaturdaySwitch?.setOnCheckedChangeListener(null)
        weekOneSundaySwitch?.setOnCheckedChangeListener(null)
        weekTwoMondaySwitch?.setOnCheckedChangeListener(null)
        weekTwoTuesdaySwitch?.setOnCheckedChangeListener(null)
        weekTwoWednesdaySwitch?.setOnCheckedChangeListener(null)
        weekTwoThursdaySwitch?.setOnCheckedChangeListener(null)
        weekTwoFridaySwitch?.setOnCheckedChangeListener(null)
        weekTwoSaturdaySwitch?.setOnCheckedChangeListener(null)
        weekTwoSundaySwitch?.setOnCheckedChangeListener(null)
        weekThreeMondaySwitch?.setOnCheckedChangeListener(null)
        weekThreeTuesdaySwitch?.setOnCheckedChangeListener(null)
        weekThreeWednesdaySwitch?.setOnCheckedChangeListener(null)
        weekThreeThursdaySwitch?.setOnCheckedChangeListener(null)
        weekThreeFridaySwitch?.setOnCheckedChangeListener(null)
        weekThreeSaturdaySwitch?.setOnCheckedChangeListener(null)
        weekThreeSundaySwitch?.setOnCheckedChangeListener(null)
    }

    /**
     * Turns a user toggle into presenter.resetDayTimes with the Calendar day code, the new state
     * and the week index from the tag. For example, the Tuesday switch of the second card gives
     * (3, isChecked, 1).
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (suppressListeners) return
        // The tag is always an Int here, because only bindDaySwitch attaches this listener and it
        // sets the tag first.
        val tag = buttonView.tag as Int
        when (buttonView.id) {
            R.id.monday_switch -> presenter?.resetDayTimes(2, isChecked, tag)
            R.id.tuesday_switch -> presenter?.resetDayTimes(3, isChecked, tag)
            R.id.wednesday_switch -> presenter?.resetDayTimes(4, isChecked, tag)
            R.id.thursday_switch -> presenter?.resetDayTimes(5, isChecked, tag)
            R.id.friday_switch -> presenter?.resetDayTimes(6, isChecked, tag)
            R.id.saturday_switch -> presenter?.resetDayTimes(7, isChecked, tag)
            R.id.sunday_switch -> presenter?.resetDayTimes(1, isChecked, tag)
        }
    }

    override fun onClick(v: View) {
    }

    /**
     * suppressListeners is raised before the layout is inflated, so no switch callback is acted on
     * during setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        suppressListeners = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_schedule)
        registerResultListeners()
        bindViews()
    }

    /**
     * The ad view is destroyed before the activity itself. The presenter is told afterwards, and
     * the switch listeners are removed last.
     */
    override fun onDestroy() {
        findViewById<AdView>(R.id.work_schedule_container_ad_view_inner)?.destroy()
        super.onDestroy()
        presenter?.onDestroy()
        clearSwitchListeners()
    }

    /**
     * The home arrow enabled in bindViews behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Refreshes the banner on every resume, so the premium check runs each time the screen comes
     * back.
     */
    override fun onResume() {
        super.onResume()
        refreshBanner()
    }

    /**
     * Maps week index 0, 1 or 2 to its card; any other value falls back to the first card.
     */
    private fun getWeekCard(weekNumber: Int): CardView? {
        return when (weekNumber) {
            0 -> weekOneCard
            1 -> weekTwoCard
            2 -> weekThreeCard
            else -> weekOneCard
        }
    }

    /**
     * Type 0 shows only the first card, 1 the first two, and 2 all three. A negative type also
     * shows only the first card.
     */
    private fun setWeekCardsVisibility(workScheduleType: Int) {
        weekOneCard?.visibility = View.VISIBLE
        weekTwoCard?.visibility = if (workScheduleType >= 1) View.VISIBLE else View.GONE
        weekThreeCard?.visibility = if (workScheduleType >= 2) View.VISIBLE else View.GONE
    }

    /**
     * Localised day name for Calendar code 1 (Sunday) to 7 (Saturday); other values give Monday.
     */
    private fun getDayName(day: Int): String {
        return when (day) {
            1 -> getString(R.string.sunday)
            2 -> getString(R.string.monday)
            3 -> getString(R.string.tuesday)
            4 -> getString(R.string.wednesday)
            5 -> getString(R.string.thursday)
            6 -> getString(R.string.friday)
            7 -> getString(R.string.saturday)
            else -> getString(R.string.monday)
        }
    }

    /**
     * Derives the Calendar day code from the switch id alone, since all weeks share ids. A null
     * switch or an unknown id gives 2 (Monday).
     */
    private fun getDayIndexForSwitch(switch: SwitchCompat?, weekNumber: Int): Int {
        return when (switch?.id) {
            R.id.monday_switch -> 2
            R.id.tuesday_switch -> 3
            R.id.wednesday_switch -> 4
            R.id.thursday_switch -> 5
            R.id.friday_switch -> 6
            R.id.saturday_switch -> 7
            R.id.sunday_switch -> 1
            else -> 2
        }
    }

    /**
     * Prefix of the break-button resource names, such as "friday" for 6; unknown codes map to
     * "monday".
     */
    private fun getDayKey(day: Int): String {
        return when (day) {
            2 -> "monday"
            3 -> "tuesday"
            4 -> "wednesday"
            5 -> "thursday"
            6 -> "friday"
            7 -> "saturday"
            1 -> "sunday"
            else -> "monday"
        }
    }

    /**
     * Returns the working range of a day and week in seconds since midnight, or (-1, -1) when
     * there is no schedule. Callers treat that pair the same as a day without working time.
     */
    private fun getDayStartAndEndOrUnset(
        scheduleItem: WorkScheduleCloudItem?,
        day: Int,
        weekNumber: Int
    ): Pair<Long, Long> {
        if (scheduleItem == null) return Pair(-1L, -1L)
        val times = WorkScheduleUtils.getWorkTimes(scheduleItem, day, weekNumber)
        return Pair(times.first, times.second)
    }

    /**
     * Returns the break range of a day and week, or (0, 0) when there is no schedule.
     * openBreakTimePicker treats a 0 bound as no break and falls back to default picker values.
     */
    private fun getDayStartAndEnd(
        scheduleItem: WorkScheduleCloudItem?,
        day: Int,
        weekNumber: Int
    ): Pair<Long, Long> {
        if (scheduleItem == null) return Pair(0L, 0L)
        val times = WorkScheduleUtils.getBreakTimes(scheduleItem, day, weekNumber)
        return Pair(times.first, times.second)
    }

    /**
     * Shows the same short error toast whatever the presenter's failure was.
     */
    override fun showError() {
        Toast.makeText(this, getString(R.string.RGroupSignIn_IOException), Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the group section and gives the group spinner a fresh compact EmailAdapter and a
     * primary-coloured background. showGroups and GroupSpinnerListener rely on the spinner and
     * adapter created here.
     */
    override fun resetView() {
        val groupCodeContainer = findViewById<View>(R.id.group_code_container)
        groupCodeContainer.visibility = View.VISIBLE
        val groupContainer = findViewById<View>(R.id.current_group_container)
        groupContainer.visibility = View.VISIBLE
        groupSpinner = findViewById<View>(R.id.group_spinner_view) as Spinner
        val background = groupSpinner!!.background
        // The !! calls require the spinner to have a background that has a constant state.
        val backgroundDrawable = background.constantState!!.newDrawable()
        backgroundDrawable.setTint(ContextCompat.getColor(this, R.color.colorPrimary))
        groupSpinner!!.background = backgroundDrawable
        groupAdapter = EmailAdapter(this)
        groupAdapter!!.setCompact(true)
        groupSpinner!!.adapter = groupAdapter
    }

    /**
     * Any failure to show the dialog, including the dialog never having been created, is logged
     * and not thrown.
     */
    fun showProgressDialog(message: String) {
        try {
            progressDialog!!.setMessage(message)
            progressDialog!!.show()
        } catch (ex: Throwable) {
            RLogger.logExceptionWithMessage(
                ex,
                "Exception in CloudBackupActivity in showProgressBar"
            )
        }
    }

    override fun showProgress() {
        showProgressDialog(getString(R.string.loading_text))
    }

    /**
     * Closes the dialog and re-enables switch callbacks 200 ms later through a post on
     * insetsTarget, or at once when there is no target. Until then, toggles do not reach the
     * presenter.
     */
    override fun hideProgress() {
        progressDialog?.dismiss()
        val target = insetsTarget
        if (target == null) {
            suppressListeners = false
        } else {
            target.postDelayed({ suppressListeners = false }, 200L)
        }
    }

    fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Detaches the selection listener and loads the groups. On the next UI pass, it selects the
     * given group, or the first entry when the group is not in the list. The listener is attached
     * again only after that programmatic selection, and setSelection(..., false) skips the
     * animation.
     */
    override fun showGroups(groups: List<MyGroupItem>, selectedGroup: MyGroupItem) {
        groupSpinner!!.onItemSelectedListener = null
        groupAdapter!!.setGroups(groups)
        groupSpinner!!.post {
            val currentSelection = groupAdapter!!.getGroupPosition(selectedGroup)
            if (currentSelection >= 0) {
                groupSpinner!!.setSelection(currentSelection, false)
                groupAdapter!!.selectedPosition = currentSelection
            } else {
                groupSpinner!!.setSelection(0, false)
                groupAdapter!!.selectedPosition = 0
            }
            groupSpinner!!.onItemSelectedListener = GroupSpinnerListener(this)
        }
    }

    /**
     * Opens the break picker for a day and week only when that day has a working time. The picker
     * starts at the stored break, or at 12:00 to 13:00 when a bound is 0. For example, a stored
     * start of 45000 s gives 45000 / 3600 = 12 hours and 45000 % 3600 / 60 = 30 minutes. The
     * result returns under the break-time key and is checked in saveTimeRange.
     */
    private fun openBreakTimePicker(
        scheduleItem: WorkScheduleCloudItem,
        day: Int,
        weekNumber: Int,
        dayName: String
    ) {
        val startAndEnd = getDayStartAndEndOrUnset(scheduleItem, day, weekNumber)
        // A -1 bound means the day has no working time, so no break can be placed yet.
        if (startAndEnd.first == -1L || startAndEnd.second == -1L) {
            showMessage(getString(R.string.RGroupSignIn_MessageToast_ChooseWorkTimeBeforeBreakTime))
            return
        }
        val startHours = (startAndEnd.first / 3600).toInt()
        val startMinutes = ((startAndEnd.first % 3600) / 60).toInt()
        val endHours = (startAndEnd.second / 3600).toInt()
        val endMinutes = ((startAndEnd.second % 3600) / 60).toInt()
        val startAndEndTotal = getDayStartAndEnd(scheduleItem, day, weekNumber)
        // A bound of exactly 0 counts as unset and falls back to 12 for the start hour and 13 for
        // the end hour, both with 0 minutes.
        var minStartHours = if (startAndEndTotal.first == 0L) 12 else (startAndEndTotal.first / 3600).toInt()
        var minStartMinutes = if (startAndEndTotal.first == 0L) 0 else ((startAndEndTotal.first % 3600) / 60).toInt()
        var maxEndHours = if (startAndEndTotal.second == 0L) 13 else (startAndEndTotal.second / 3600).toInt()
        var maxEndMinutes = if (startAndEndTotal.second == 0L) 0 else ((startAndEndTotal.second % 3600) / 60).toInt()
        RNewFromToTimePickerDialog.show4(
            supportFragmentManager, "from_to_time_picker_break_time", day, weekNumber, getString(R.string.RSingleWorkSchedule_Dialog_BreakTimePickerMessage, dayName),
            minStartHours, minStartMinutes,
            maxEndHours, maxEndMinutes,
            ApplicationPreferences.getInstance().is24HourFormat
        )
    }

    /**
     * Shows the add button of one day in one card and hides its remove button. A tap on add opens
     * the break picker for that day; the click listener is replaced on every bind.
     */
    private fun showAddBreakButton(s: SwitchCompat?, weekNumber: Int, dayIndex: Int, breakWeekNumber: Int) {
        val cardLayout = getWeekCard(weekNumber)
        val dayKey = getDayKey(dayIndex)
        val addButton = cardLayout?.findViewById<Button>(resources.getIdentifier("${dayKey}_add_break_button", "id", packageName))
        val removeButton = cardLayout?.findViewById<Button>(resources.getIdentifier("${dayKey}_remove_break_button", "id", packageName))
        addButton?.visibility = View.VISIBLE
        removeButton?.visibility = View.GONE
        addButton?.setOnClickListener {
            scheduleItem?.let { openBreakTimePicker(it, dayIndex, breakWeekNumber, getDayName(dayIndex)) }
        }
    }

    /**
     * Shows the remove button and hides the add button. A tap asks for confirmation, and on OK the
     * break is cleared through saveWorkSchedule.
     */
    private fun showRemoveBreakButton(s: SwitchCompat?, weekNumber: Int, dayIndex: Int, breakWeekNumber: Int) {
        val cardLayout = getWeekCard(weekNumber)
        val dayKey = getDayKey(dayIndex)
        val addButton = cardLayout?.findViewById<Button>(resources.getIdentifier("${dayKey}_add_break_button", "id", packageName))
        val removeButton = cardLayout?.findViewById<Button>(resources.getIdentifier("${dayKey}_remove_break_button", "id", packageName))
        addButton?.visibility = View.GONE
        removeButton?.visibility = View.VISIBLE
        removeButton?.setOnClickListener {
            // Show confirmation dialog before removing break
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.RGroupSignIn_RemoveBreakTimeButton))
                .setMessage(getString(R.string.InterfaceSettingsDialog_ConfirmMessage))
                .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                    scheduleItem?.let { saveWorkSchedule(it, dayIndex, breakWeekNumber) }
                }
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show()
        }
    }

    /**
     * Validates a break from the break-time dialog against the day's working range, with all times
     * in minutes since midnight, before storing it. For a range such as 09:00 to 17:00 (540 to
     * 1020), a break of 12:00 to 13:00 (720 to 780) passes. When the working end is not after its
     * start, as for 22:00 to 06:00 (1320 to 360), both break bounds have to be at or after 1320,
     * or both at or before 360.
     */
    private fun saveTimeRange(day: Int, weekNumber: Int, hourFrom: Int, minutesFrom: Int, hourTo: Int, minutesTo: Int) {
        val scheduleItem = this.scheduleItem ?: return
        val startAndEnd = getDayStartAndEndOrUnset(scheduleItem, day, weekNumber)
        if (startAndEnd.first == -1L || startAndEnd.second == -1L) {
            showMessage(getString(R.string.RGroupSignIn_MessageToast_ChooseWorkTimeBeforeBreakTime))
            return
        }
        // The stored working range is in seconds, e.g. 61200 gives 61200 / 3600 = 17 hours and 0
        // minutes.
        val workStartHour = (startAndEnd.first / 3600).toInt()
        val workStartMin = ((startAndEnd.first % 3600) / 60).toInt()
        val workEndHour = (startAndEnd.second / 3600).toInt()
        val workEndMin = ((startAndEnd.second % 3600) / 60).toInt()
        val breakStartTotal = hourFrom * 60 + minutesFrom
        val breakEndTotal = hourTo * 60 + minutesTo
        val workStartTotal = workStartHour * 60 + workStartMin
        val workEndTotal = workEndHour * 60 + workEndMin
        val isValidRange = when {
            // This branch handles a working range whose end is at or before its start, treated as
            // crossing midnight.
            workEndTotal <= workStartTotal -> {
                (breakStartTotal >= workStartTotal && breakEndTotal >= workStartTotal) || (breakStartTotal <= workEndTotal && breakEndTotal <= workEndTotal)
            }
            else -> breakStartTotal >= workStartTotal && breakEndTotal <= workEndTotal
        }
        if (!isValidRange) {
            // The message names the working range, formatted with the user's 12- or 24-hour
            // setting.
            showMessage(getString(R.string.RGroupSignIn_MessageToast_BreakTimeNotInWorkTimeRange,
                Utils.formatTime(workStartHour, workStartMin, ApplicationPreferences.getInstance().is24HourFormat),
                Utils.formatTime(workEndHour, workEndMin, ApplicationPreferences.getInstance().is24HourFormat)))
            return
        }
        // Equal bounds are refused as well, so a zero-length break is not saved.
        if (breakStartTotal >= breakEndTotal) {
            showMessage(getString(R.string.RGroupSignIn_MessageToast_EndDateBeforeStartDate))
            return
        }
        saveWorkScheduleTime(scheduleItem, day, weekNumber, hourFrom, minutesFrom, hourTo, minutesTo)
    }

    /**
     * Writes a working range from the work-schedule picker into the fields for that day and week,
     * in seconds since midnight, then saves the item. For example, 08:15 becomes 8*3600 + 15*60 =
     * 29700. Day codes outside 2 to 7 write the Sunday fields, and week indexes other than 1 and 2
     * write the first-week fields.
     */
    private fun applyTimeRange(day: Int, weekNumber: Int, hourFrom: Int, minutesFrom: Int, hourTo: Int, minutesTo: Int) {
        val scheduleItem = this.scheduleItem ?: return
        val startTime = hourFrom * 3600L + minutesFrom * 60L
        val endTime = hourTo * 3600L + minutesTo * 60L
        when (day) {
            2 -> when (weekNumber) {
                1 -> { scheduleItem.mondayWeek2StartTime = startTime; scheduleItem.mondayWeek2EndTime = endTime }
                2 -> { scheduleItem.mondayWeek3StartTime = startTime; scheduleItem.mondayWeek3EndTime = endTime }
                else -> { scheduleItem.mondayStartTime = startTime; scheduleItem.mondayEndTime = endTime }
            }
            3 -> when (weekNumber) {
                1 -> { scheduleItem.tuesdayWeek2StartTime = startTime; scheduleItem.tuesdayWeek2EndTime = endTime }
                2 -> { scheduleItem.tuesdayWeek3StartTime = startTime; scheduleItem.tuesdayWeek3EndTime = endTime }
                else -> { scheduleItem.tuesdayStartTime = startTime; scheduleItem.tuesdayEndTime = endTime }
            }
            4 -> when (weekNumber) {
                1 -> { scheduleItem.wednesdayWeek2StartTime = startTime; scheduleItem.wednesdayWeek2EndTime = endTime }
                2 -> { scheduleItem.wednesdayWeek3StartTime = startTime; scheduleItem.wednesdayWeek3EndTime = endTime }
                else -> { scheduleItem.wednesdayStartTime = startTime; scheduleItem.wednesdayEndTime = endTime }
            }
            5 -> when (weekNumber) {
                1 -> { scheduleItem.thursdayWeek2StartTime = startTime; scheduleItem.thursdayWeek2EndTime = endTime }
                2 -> { scheduleItem.thursdayWeek3StartTime = startTime; scheduleItem.thursdayWeek3EndTime = endTime }
                else -> { scheduleItem.thursdayStartTime = startTime; scheduleItem.thursdayEndTime = endTime }
            }
            6 -> when (weekNumber) {
                1 -> { scheduleItem.fridayWeek2StartTime = startTime; scheduleItem.fridayWeek2EndTime = endTime }
                2 -> { scheduleItem.fridayWeek3StartTime = startTime; scheduleItem.fridayWeek3EndTime = endTime }
                else -> { scheduleItem.fridayStartTime = startTime; scheduleItem.fridayEndTime = endTime }
            }
            7 -> when (weekNumber) {
                1 -> { scheduleItem.saturdayWeek2StartTime = startTime; scheduleItem.saturdayWeek2EndTime = endTime }
                2 -> { scheduleItem.saturdayWeek3StartTime = startTime; scheduleItem.saturdayWeek3EndTime = endTime }
                else -> { scheduleItem.saturdayStartTime = startTime; scheduleItem.saturdayEndTime = endTime }
            }
            else -> when (weekNumber) {
                1 -> { scheduleItem.sundayWeek2StartTime = startTime; scheduleItem.sundayWeek2EndTime = endTime }
                2 -> { scheduleItem.sundayWeek3StartTime = startTime; scheduleItem.sundayWeek3EndTime = endTime }
                else -> { scheduleItem.sundayStartTime = startTime; scheduleItem.sundayEndTime = endTime }
            }
        }
        // The presenter receives the whole item together with the day code that changed.
        presenter?.saveSchedule(day, scheduleItem)
    }

    /**
     * Renders one day of one week card from its working range. If either bound is -1, the switch
     * is off, both labels are dimmed to 0.6 alpha and both break buttons are hidden. Otherwise the
     * switch is on and the label shows the range; when a break is set, a second line shows it and
     * the remove button replaces the add button. The listener is removed while the state is set
     * and reattached at the end, so binding never reaches onCheckedChanged.
     */
    private fun bindDaySwitch(
        switchView: SwitchCompat?,
        dayNameLabel: TextView?,
        timeLabel: TextView?,
        startTime: Long,
        endTime: Long,
        weekNumber: Int
    ) {
        switchView?.setOnCheckedChangeListener(null)
        // The week index in the tag lets onCheckedChanged tell the three cards apart.
        switchView?.tag = weekNumber
        if (startTime != -1L && endTime != -1L) {
            switchView?.isChecked = true
            dayNameLabel?.alpha = 1.0f
            timeLabel?.alpha = 1.0f
            val splittedStart = Utils.splitToHoursMinutes(startTime)
            val splittedEnd = Utils.splitToHoursMinutes(endTime)
            // A Calendar on today's date carries each hour and minute so that Utils.formatHour can
            // format it. The same instance is reused for the end time and for both break times.
            val startCalendar = Calendar.getInstance()
            startCalendar.timeInMillis = System.currentTimeMillis()
            startCalendar[Calendar.MINUTE] = splittedStart.second.toInt()
            startCalendar[Calendar.HOUR_OF_DAY] = splittedStart.first.toInt()
            val startTimeText = Utils.formatHour(startCalendar.timeInMillis)
            startCalendar[Calendar.MINUTE] = splittedEnd.second.toInt()
            startCalendar[Calendar.HOUR_OF_DAY] = splittedEnd.first.toInt()
            val endTimeText = Utils.formatHour(startCalendar.timeInMillis)
            val day = getDayIndexForSwitch(switchView, weekNumber)
            // The break is read from the stored scheduleItem and not from the times passed in, so
            // displaySchedule has to assign scheduleItem before binding.
            val startAndEnd = getDayStartAndEnd(scheduleItem, day, weekNumber)

            // A range of exactly 0 to 0 is shown with the empty work-day text, even though the
            // switch is on.
            val weekText = if (startTime == 0L && endTime == 0L) {
                getString(R.string.RSingleWorkSchedule_ListItem_EmptyWorkDay)
            } else {
                getString(R.string.RSingleWorkSchedule_ListItem_NotEmptyWorkDay, startTimeText, endTimeText)
            }
            if (WorkScheduleUtils.isTimeRangeSet(startAndEnd.first, startAndEnd.second)) {
                val splittedStartBreak = Utils.splitToHoursMinutes(startAndEnd.first)
                val splittedEndBreak = Utils.splitToHoursMinutes(startAndEnd.second)
                startCalendar[Calendar.MINUTE] = splittedStartBreak.second.toInt()
                startCalendar[Calendar.HOUR_OF_DAY] = splittedStartBreak.first.toInt()
                val startTimeTextBreak = Utils.formatHour(startCalendar.timeInMillis)
                startCalendar[Calendar.MINUTE] = splittedEndBreak.second.toInt()
                startCalendar[Calendar.HOUR_OF_DAY] = splittedEndBreak.first.toInt()
                val endTimeTextBreak = Utils.formatHour(startCalendar.timeInMillis)
                timeLabel?.text = weekText + "\n" + getString(R.string.PreferenceWorkTimeBreakSummary, startTimeTextBreak, endTimeTextBreak)
                showRemoveBreakButton(switchView, weekNumber, day, weekNumber)
            } else {
                timeLabel?.text = weekText
                showAddBreakButton(switchView, weekNumber, day, weekNumber)
            }
        } else {
            timeLabel?.text = getString(R.string.NoWorkTime)
            switchView?.isChecked = false
            dayNameLabel?.alpha = 0.6f
            timeLabel?.alpha = 0.6f
            hideBreakButtons(switchView, weekNumber)
        }
        switchView?.setOnCheckedChangeListener(this)
    }

    /**
     * Writes under each week card the dates that week covers in the rotation and highlights the
     * card that holds today. For a single-week schedule, only the first card's subtitle is hidden,
     * because setWeekCardsVisibility already hides the other cards for that type.
     */
    private fun updateWeekDateLabels(scheduleItem: WorkScheduleCloudItem) {
        val isSingle = scheduleItem.workScheduleType == 0
        if (isSingle) {
            // Single-week schedule: hide the first card's date range
            weekOneCard?.findViewById<TextView>(R.id.weeks_subtitle)?.visibility = View.GONE
        } else {
            weekOneCard?.findViewById<TextView>(R.id.weeks_subtitle)?.visibility = View.VISIBLE
            val today = Calendar.getInstance()
            val isSundayStart = ApplicationPreferences.getInstance().isStartWeekWithSunday()
            // getWeekParity gives the card, 0, 1 or 2, that holds the current week; the other
            // cards are dated before or after it.
            val currentWeekParity = WorkScheduleUtils.getWeekParity(isSundayStart, scheduleItem, today)

            // Calculate week start (Monday or Sunday) and end (Sunday or Saturday)
            val thisWeekStart = Calendar.getInstance()
            thisWeekStart.time = today.time
            // Steps back to the first day of the current week. With Sunday first, (DAY_OF_WEEK +
            // 6) % 7 is 0 on Sunday and 3 on Wednesday. With Monday first, (DAY_OF_WEEK + 5) % 7
            // is 0 on Monday, 2 on Wednesday and 6 on Sunday.
            if (isSundayStart) {
                thisWeekStart.add(Calendar.DAY_OF_MONTH, -((thisWeekStart.get(Calendar.DAY_OF_WEEK) + 6) % 7))
            } else {
                thisWeekStart.add(Calendar.DAY_OF_MONTH, -((thisWeekStart.get(Calendar.DAY_OF_WEEK) + 5) % 7))
            }
            val thisWeekEnd = Calendar.getInstance()
            thisWeekEnd.time = thisWeekStart.time
            // Adding 6 to DAY_OF_WEEK moves the date six days forward, to the last day of the same
            // week.
            thisWeekEnd.add(Calendar.DAY_OF_WEEK, 6)

            val dateFormat: DateFormat = SimpleDateFormat("d MMM", Locale.getDefault())
            val week1Start = Calendar.getInstance()
            val week1End = Calendar.getInstance()
            val week2Start = Calendar.getInstance()
            val week2End = Calendar.getInstance()
            val week3Start = Calendar.getInstance()
            val week3End = Calendar.getInstance()

            // All subtitles are reset to the text colour first, so only the current week stays
            // highlighted after the type or the date changes.
            val primaryColor = ContextCompat.getColor(this, R.color.colorText)
            weekOneCard?.findViewById<TextView>(R.id.weeks_subtitle)?.setTextColor(primaryColor)
            weekTwoCard?.findViewById<TextView>(R.id.weeks_subtitle)?.setTextColor(primaryColor)
            weekThreeCard?.findViewById<TextView>(R.id.weeks_subtitle)?.setTextColor(primaryColor)

            // Each case puts the current week on its own card and shifts the other cards by whole
            // weeks. For example, with parity 1 the first card shows last week, the second this
            // week and the third next week. Any other parity leaves all six dates at the current
            // time.
            when (currentWeekParity) {
                0 -> {
                    weekOneCard?.findViewById<TextView>(R.id.weeks_subtitle)?.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    week1Start.time = thisWeekStart.time
                    week1End.time = thisWeekEnd.time
                    week2Start.time = thisWeekStart.time
                    week2Start.add(Calendar.WEEK_OF_YEAR, 1)
                    week2End.time = thisWeekEnd.time
                    week2End.add(Calendar.WEEK_OF_YEAR, 1)
                    week3Start.time = thisWeekStart.time
                    week3Start.add(Calendar.WEEK_OF_YEAR, 2)
                    week3End.time = thisWeekEnd.time
                    week3End.add(Calendar.WEEK_OF_YEAR, 2)
                }
                1 -> {
                    weekTwoCard?.findViewById<TextView>(R.id.weeks_subtitle)?.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    week1Start.time = thisWeekStart.time
                    week1Start.add(Calendar.WEEK_OF_YEAR, -1)
                    week1End.time = thisWeekEnd.time
                    week1End.add(Calendar.WEEK_OF_YEAR, -1)
                    week2Start.time = thisWeekStart.time
                    week2End.time = thisWeekEnd.time
                    week3Start.time = thisWeekStart.time
                    week3Start.add(Calendar.WEEK_OF_YEAR, 1)
                    week3End.time = thisWeekEnd.time
                    week3End.add(Calendar.WEEK_OF_YEAR, 1)
                }
                2 -> {
                    weekThreeCard?.findViewById<TextView>(R.id.weeks_subtitle)?.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    week1Start.time = thisWeekStart.time
                    week1Start.add(Calendar.WEEK_OF_YEAR, -2)
                    week1End.time = thisWeekEnd.time
                    week1End.add(Calendar.WEEK_OF_YEAR, -2)
                    week2Start.time = thisWeekStart.time
                    week2Start.add(Calendar.WEEK_OF_YEAR, -1)
                    week2End.time = thisWeekEnd.time
                    week2End.add(Calendar.WEEK_OF_YEAR, -1)
                    week3Start.time = thisWeekStart.time
                    week3End.time = thisWeekEnd.time
                }
            }

            // Subtitles of hidden cards are filled as well, using the same format with the
            // localised word for each week.
            weekOneCard?.findViewById<TextView>(R.id.weeks_subtitle)?.text = getString(
                R.string.RGroupSignIn_WeekSubtitle,
                getString(R.string.week_word_1),
                dateFormat.format(week1Start.time),
                dateFormat.format(week1End.time)
            )
            weekTwoCard?.findViewById<TextView>(R.id.weeks_subtitle)?.text = getString(
                R.string.RGroupSignIn_WeekSubtitle,
                getString(R.string.week_word_2),
                dateFormat.format(week2Start.time),
                dateFormat.format(week2End.time)
            )
            weekThreeCard?.findViewById<TextView>(R.id.weeks_subtitle)?.text = getString(
                R.string.RGroupSignIn_WeekSubtitle,
                getString(R.string.week_word_3),
                dateFormat.format(week3Start.time),
                dateFormat.format(week3End.time)
            )
        }
    }

    /**
     * Renders a whole schedule pushed by the presenter. suppressListeners is raised first, so
     * switch changes made while binding are not taken as user edits. scheduleItem is stored before
     * bindDaySwitch reads breaks from it.
     */
    override fun displaySchedule(scheduleCloudItem: WorkScheduleCloudItem) {
        suppressListeners = true
        this.scheduleItem = scheduleCloudItem

        // A negative type leaves the spinner as it is, and setWeekCardsVisibility then shows only
        // the first card.
        if (scheduleCloudItem.workScheduleType >= 0) {
            workScheduleTypeSpinner?.setSelection(scheduleCloudItem.workScheduleType)
        }
        setWeekCardsVisibility(scheduleCloudItem.workScheduleType)
        updateWeekDateLabels(scheduleCloudItem)

        // Week one uses the plain fields with index 0, week two the Week2 fields with 1, and week
        // three the Week3 fields with 2. applyTimeRange and openDayEditor use the same mapping.
        bindDaySwitch(weekOneMondaySwitch, weekOneCard?.findViewById<TextView>(R.id.monday_day_name), weekOneCard?.findViewById<TextView>(R.id.monday_label),
            scheduleCloudItem.mondayStartTime,
            scheduleCloudItem.mondayEndTime, 0)
        bindDaySwitch(weekOneTuesdaySwitch, weekOneCard?.findViewById<TextView>(R.id.tuesday_day_name), weekOneCard?.findViewById<TextView>(R.id.tuesday_label),
            scheduleCloudItem.tuesdayStartTime,
            scheduleCloudItem.tuesdayEndTime, 0)
        bindDaySwitch(weekOneWednesdaySwitch, weekOneCard?.findViewById<TextView>(R.id.wednesday_day_name), weekOneCard?.findViewById<TextView>(R.id.wednesday_label),
            scheduleCloudItem.wednesdayStartTime,
            scheduleCloudItem.wednesdayEndTime, 0)
        bindDaySwitch(weekOneThursdaySwitch, weekOneCard?.findViewById<TextView>(R.id.thursday_day_name), weekOneCard?.findViewById<TextView>(R.id.thursday_label),
            scheduleCloudItem.thursdayStartTime,
            scheduleCloudItem.thursdayEndTime, 0)
        bindDaySwitch(weekOneFridaySwitch, weekOneCard?.findViewById<TextView>(R.id.friday_day_name), weekOneCard?.findViewById<TextView>(R.id.friday_label),
            scheduleCloudItem.fridayStartTime,
            scheduleCloudItem.fridayEndTime, 0)
        bindDaySwitch(weekOneSaturdaySwitch, weekOneCard?.findViewById<TextView>(R.id.saturday_day_name), weekOneCard?.findViewById<TextView>(R.id.saturday_label),
            scheduleCloudItem.saturdayStartTime,
            scheduleCloudItem.saturdayEndTime, 0)
        bindDaySwitch(weekOneSundaySwitch, weekOneCard?.findViewById<TextView>(R.id.sunday_day_name), weekOneCard?.findViewById<TextView>(R.id.sunday_label),
            scheduleCloudItem.sundayStartTime,
            scheduleCloudItem.sundayEndTime, 0)

        bindDaySwitch(weekTwoMondaySwitch, weekTwoCard?.findViewById<TextView>(R.id.monday_day_name), weekTwoCard?.findViewById<TextView>(R.id.monday_label),
            scheduleCloudItem.mondayWeek2StartTime,
            scheduleCloudItem.mondayWeek2EndTime, 1)
        bindDaySwitch(weekTwoTuesdaySwitch, weekTwoCard?.findViewById<TextView>(R.id.tuesday_day_name), weekTwoCard?.findViewById<TextView>(R.id.tuesday_label),
            scheduleCloudItem.tuesdayWeek2StartTime,
            scheduleCloudItem.tuesdayWeek2EndTime, 1)
        bindDaySwitch(weekTwoWednesdaySwitch, weekTwoCard?.findViewById<TextView>(R.id.wednesday_day_name), weekTwoCard?.findViewById<TextView>(R.id.wednesday_label),
            scheduleCloudItem.wednesdayWeek2StartTime,
            scheduleCloudItem.wednesdayWeek2EndTime, 1)
        bindDaySwitch(weekTwoThursdaySwitch, weekTwoCard?.findViewById<TextView>(R.id.thursday_day_name), weekTwoCard?.findViewById<TextView>(R.id.thursday_label),
            scheduleCloudItem.thursdayWeek2StartTime,
            scheduleCloudItem.thursdayWeek2EndTime, 1)
        bindDaySwitch(weekTwoFridaySwitch, weekTwoCard?.findViewById<TextView>(R.id.friday_day_name), weekTwoCard?.findViewById<TextView>(R.id.friday_label),
            scheduleCloudItem.fridayWeek2StartTime,
            scheduleCloudItem.fridayWeek2EndTime, 1)
        bindDaySwitch(weekTwoSaturdaySwitch, weekTwoCard?.findViewById<TextView>(R.id.saturday_day_name), weekTwoCard?.findViewById<TextView>(R.id.saturday_label),
            scheduleCloudItem.saturdayWeek2StartTime,
            scheduleCloudItem.saturdayWeek2EndTime, 1)
        bindDaySwitch(weekTwoSundaySwitch, weekTwoCard?.findViewById<TextView>(R.id.sunday_day_name), weekTwoCard?.findViewById<TextView>(R.id.sunday_label),
            scheduleCloudItem.sundayWeek2StartTime,
            scheduleCloudItem.sundayWeek2EndTime, 1)

        bindDaySwitch(weekThreeMondaySwitch, weekThreeCard?.findViewById<TextView>(R.id.monday_day_name), weekThreeCard?.findViewById<TextView>(R.id.monday_label),
            scheduleCloudItem.mondayWeek3StartTime,
            scheduleCloudItem.mondayWeek3EndTime, 2)
        bindDaySwitch(weekThreeTuesdaySwitch, weekThreeCard?.findViewById<TextView>(R.id.tuesday_day_name), weekThreeCard?.findViewById<TextView>(R.id.tuesday_label),
            scheduleCloudItem.tuesdayWeek3StartTime,
            scheduleCloudItem.tuesdayWeek3EndTime, 2)
        bindDaySwitch(weekThreeWednesdaySwitch, weekThreeCard?.findViewById<TextView>(R.id.wednesday_day_name), weekThreeCard?.findViewById<TextView>(R.id.wednesday_label),
            scheduleCloudItem.wednesdayWeek3StartTime,
            scheduleCloudItem.wednesdayWeek3EndTime, 2)
        bindDaySwitch(weekThreeThursdaySwitch, weekThreeCard?.findViewById<TextView>(R.id.thursday_day_name), weekThreeCard?.findViewById<TextView>(R.id.thursday_label),
            scheduleCloudItem.thursdayWeek3StartTime,
            scheduleCloudItem.thursdayWeek3EndTime, 2)
        bindDaySwitch(weekThreeFridaySwitch, weekThreeCard?.findViewById<TextView>(R.id.friday_day_name), weekThreeCard?.findViewById<TextView>(R.id.friday_label),
            scheduleCloudItem.fridayWeek3StartTime,
            scheduleCloudItem.fridayWeek3EndTime, 2)
        bindDaySwitch(weekThreeSaturdaySwitch, weekThreeCard?.findViewById<TextView>(R.id.saturday_day_name), weekThreeCard?.findViewById<TextView>(R.id.saturday_label),
            scheduleCloudItem.saturdayWeek3StartTime,
            scheduleCloudItem.saturdayWeek3EndTime, 2)
        bindDaySwitch(weekThreeSundaySwitch, weekThreeCard?.findViewById<TextView>(R.id.sunday_day_name), weekThreeCard?.findViewById<TextView>(R.id.sunday_label),
            scheduleCloudItem.sundayWeek3StartTime,
            scheduleCloudItem.sundayWeek3EndTime, 2)
    }

    /**
     * Opens the working-time picker for one day and week, preset with the stored start and end
     * split into hours and minutes and titled with the day's name. The choice returns under the
     * work-schedule key and is stored by applyTimeRange. Day codes outside 2 to 7 select Sunday,
     * and week indexes other than 1 and 2 select the first week, as in applyTimeRange.
     */
    override fun openDayEditor(
        workScheduleCloudItem: WorkScheduleCloudItem,
        day: Int,
        weekNumber: Int
    ) {
        val start: Pair<Long, Long>
        val end: Pair<Long, Long>
        val dayName: String
        when (day) {
            2 -> {
                start = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.mondayWeek2StartTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.mondayWeek3StartTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.mondayStartTime)
                }
                end = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.mondayWeek2EndTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.mondayWeek3EndTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.mondayEndTime)
                }
                dayName = getString(R.string.monday)
            }
            3 -> {
                start = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.tuesdayWeek2StartTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.tuesdayWeek3StartTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.tuesdayStartTime)
                }
                end = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.tuesdayWeek2EndTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.tuesdayWeek3EndTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.tuesdayEndTime)
                }
                dayName = getString(R.string.tuesday)
            }
            4 -> {
                start = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.wednesdayWeek2StartTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.wednesdayWeek3StartTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.wednesdayStartTime)
                }
                end = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.wednesdayWeek2EndTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.wednesdayWeek3EndTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.wednesdayEndTime)
                }
                dayName = getString(R.string.wednesday)
            }
            5 -> {
                start = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.thursdayWeek2StartTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.thursdayWeek3StartTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.thursdayStartTime)
                }
                end = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.thursdayWeek2EndTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.thursdayWeek3EndTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.thursdayEndTime)
                }
                dayName = getString(R.string.thursday)
            }
            6 -> {
                start = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.fridayWeek2StartTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.fridayWeek3StartTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.fridayStartTime)
                }
                end = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.fridayWeek2EndTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.fridayWeek3EndTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.fridayEndTime)
                }
                dayName = getString(R.string.friday)
            }
            7 -> {
                start = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.saturdayWeek2StartTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.saturdayWeek3StartTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.saturdayStartTime)
                }
                end = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.saturdayWeek2EndTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.saturdayWeek3EndTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.saturdayEndTime)
                }
                dayName = getString(R.string.saturday)
            }
            else -> {
                start = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.sundayWeek2StartTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.sundayWeek3StartTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.sundayStartTime)
                }
                end = when (weekNumber) {
                    1 -> Utils.splitToHoursMinutes(workScheduleCloudItem.sundayWeek2EndTime)
                    2 -> Utils.splitToHoursMinutes(workScheduleCloudItem.sundayWeek3EndTime)
                    else -> Utils.splitToHoursMinutes(workScheduleCloudItem.sundayEndTime)
                }
                dayName = getString(R.string.sunday)
            }
        }
        // The day and week travel with the dialog, so the result handler can write to the right
        // fields.
        RNewFromToTimePickerDialog.show4(
            supportFragmentManager, "from_to_time_picker_work_schedule", day, weekNumber, dayName,
            start.first.toInt(), start.second.toInt(),
            end.first.toInt(), end.second.toInt(),
            ApplicationPreferences.getInstance().is24HourFormat
        )
    }
}
