/*
 * Lets the user turn recurrence on or off for an appointment and choose the repeat type, interval
 * and end condition, then returns the choice through the fragment result API. The companion's show
 * stores the appointment and request key in arguments. onCreateDialog reads those and any saved
 * state, inflates and binds the views, wires the listeners and posts populateViews, which fills
 * the controls from restored state or from the appointment. Most control changes call
 * updateSummaryText, which builds a temporary Appointment and renders it with describeRecurrence.
 * The OK button runs validateInput and only then saveResult, which posts a bundle under the
 * request key that callers decode with parseResult. Cancelling posts an empty bundle under
 * REQUEST_KEY_CANCEL.
 */
package net.selvovex.appointmentsplanner.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import java.util.Calendar

import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.setDialogMaxWidth

/**
 * The type spinner offers recurring types 2, 3 and 4, while describeRecurrence can also render
 * type 1. An endDate of 0 means no end date has been chosen yet.
 */
class RecurringSettingsDialog : DialogFragment() {

    /**
     * Carries the same seven values, in the same order, as the result bundle that saveResult
     * posts. When recurrence is off, saveResult passes false and all zeros.
     */
    interface RecurringSettingsCallback {
        fun onRecurrenceSet(
            isRecurringFlag: Boolean,
            recurringType: Int,
            recurringInterval: Int,
            recurringStartTime: Long,
            recurringEndTime: Long,
            recurringOccurrences: Int,
            recurringTypeSpecificValue: Int
        )
    }

    // UI references
    private lateinit var recurringSwitch: SwitchCompat
    private lateinit var typeSpinner: Spinner
    private lateinit var intervalInput: EditText
    private lateinit var optionsLabel: TextView
    /**
     * Wraps every recurrence option and is visible only while the switch is checked.
     */
    private lateinit var optionsContainer: View
    /**
     * updateMonthlyLayout always hides this layout and never shows it.
     */
    private lateinit var weeklyLayout: LinearLayout
    private lateinit var monthlyLayout: LinearLayout
    /**
     * Its entries line up index for index with monthlyValues, because both are rebuilt together in
     * populateMonthlyOptions.
     */
    private lateinit var monthlyOptionSpinner: Spinner
    private lateinit var endOptionGroup: RadioGroup
    private lateinit var endDateText: TextView
    private lateinit var occurrencesInput: EditText
    private lateinit var summaryText: TextView
    /**
     * This button and endByOccurrencesButton uncheck each other in their listeners, so at most one
     * is checked. Having neither checked is saved as end option 0.
     */
    private lateinit var endByDateButton: RadioButton
    private lateinit var endByOccurrencesButton: RadioButton

    /**
     * Kept so the OK handler installed in onShowListener can reach the positive button and dismiss
     * the dialog.
     */
    private var alertDialog: AlertDialog? = null
    private lateinit var contentView: View

    /**
     * Set directly by show and, after the fragment is recreated, from arguments. Most handlers
     * return early while it is null. Its startTime is the base for every default end date and
     * every type-specific value.
     */
    private var appointment: Appointment? = null
    /**
     * Epoch milliseconds of the chosen end. A value of 0 means none is chosen: updateEndDateText
     * then leaves the text as it was, and validateInput rejects it in end-by-date mode.
     */
    private var endDate: Long = 0L
    private var callback: RecurringSettingsCallback? = null

    /**
     * Copied from saved state in onCreateDialog and applied by populateViews. restoredEndOption
     * uses 0 for none, 1 for end by date and 2 for end by occurrences, the same encoding that
     * onSaveInstanceState writes.
     */
    private var restoredRecurringEnabled = false
    private var restoredType = 0
    private var restoredInterval = 1
    private var restoredEndOption = 0
    private var restoredOccurrences = 1
    private var restoredMonthlyOption = 0
    /**
     * True only when onCreateDialog received saved state. It selects the restore branch in
     * populateViews instead of reading the appointment.
     */
    private var hasRestoredState = false
    private var isFirstLoad = true

    /**
     * Holds the type-specific value for each monthly spinner entry: 0 for the day-of-month entry
     * and 1 to 5 for the week-of-month entries.
     */
    private val monthlyValues = mutableListOf<Int>()
    /**
     * Key under which saveResult posts its bundle. It comes from show or arguments, and saved
     * state overrides it.
     */
    private var requestKey: String = REQUEST_KEY_RECURRING

    // ----------------- Lifecycle -----------------
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isFirstLoad = true
        // Đọc arguments
        arguments?.let { args ->
            requestKey = args.getString("arg_request_key", REQUEST_KEY_RECURRING)
            // Reads the parcel only when show did not already set the field, as after the system
            // recreates the fragment. A missing parcel falls back to an empty Appointment.
            if (appointment == null) {
                appointment = args.getParcelable("arg_appointment") ?: Appointment()
            }
        }

        // Nếu có savedInstanceState -> restore transient UI state
        savedInstanceState?.let { state ->
            hasRestoredState = true
            // Saved values override the arguments. Each default matches what onSaveInstanceState
            // writes when the corresponding view is not bound.
            requestKey = state.getString("state_request_key", requestKey)
            restoredRecurringEnabled = state.getBoolean("state_recurring_enabled", false)
            restoredType = state.getInt("state_recurring_type", 0)
            restoredInterval = state.getInt("state_recurring_interval", 1)
            restoredEndOption = state.getInt("state_end_option", 0)
            // Falls back to the endDate already held, which is 0 on a fresh instance.
            endDate = state.getLong("state_end_date", endDate)
            restoredOccurrences = state.getInt("state_occurrences", 1)
            restoredMonthlyOption = state.getInt("state_monthly_option", 0)
        }

        // End date chosen in the date picker
        parentFragmentManager.setFragmentResultListener("date_picker_recurring_end_date", this) { _, result ->
            onEndDateSelected(RDatePickerDialog.getDateResult(result).timestamp)
        }

        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        val inflater: LayoutInflater = requireActivity().layoutInflater
        contentView = inflater.inflate(R.layout.dialog_recurring_settings, null)

        // bindViews must run before setupListeners, because setupListeners dereferences the
        // lateinit views.
        bindViews()
        setupListeners()

        // populate after layout settles
        monthlyOptionSpinner.post { populateViews() }

        // The buttons only exist once the dialog is shown. So the positive button's click handler
        // is replaced in onShowListener, and the dialog stays open when validation fails.
        alertDialog = AlertDialog.Builder(requireActivity())
            .setView(contentView)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        alertDialog?.setOnShowListener { _ ->
            alertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                // On failure validateInput has already shown a toast, and the dialog stays open
                // for correction.
                if (validateInput()) {
                    saveResult()
                    alertDialog?.dismiss()
                }
            }
        }

        return alertDialog!!
    }

    override fun onStart() {
        super.onStart()
        setDialogMaxWidth()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Each view is read only if it is bound, and any exception is swallowed, so the request
        // key below is still written.
        try {
            outState.putBoolean("state_recurring_enabled", if (::recurringSwitch.isInitialized) recurringSwitch.isChecked else false)
            outState.putInt("state_recurring_type", if (::typeSpinner.isInitialized) typeSpinner.selectedItemPosition else 0)
            // Interval text that is not a number is saved as 1.
            outState.putInt("state_recurring_interval", if (::intervalInput.isInitialized) intervalInput.text?.toString()?.toIntOrNull() ?: 1 else 1)
            // Encodes the end option as 1 for end by date, 2 for end by occurrences and 0 for
            // neither. populateViews reads the same numbers.
            outState.putInt("state_end_option", when {
                ::endByDateButton.isInitialized && endByDateButton.isChecked -> 1
                ::endByOccurrencesButton.isInitialized && endByOccurrencesButton.isChecked -> 2
                else -> 0
            })
            outState.putLong("state_end_date", endDate)
            // Occurrence text that is not a number is saved as 1.
            outState.putInt("state_occurrences", if (::occurrencesInput.isInitialized) occurrencesInput.text?.toString()?.toIntOrNull() ?: 1 else 1)
            outState.putInt("state_monthly_option", if (::monthlyOptionSpinner.isInitialized) monthlyOptionSpinner.selectedItemPosition else 0)
        } catch (_: Throwable) {}
        // Always saved, even if reading the views failed
        outState.putString("state_request_key", requestKey)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the checked-change listeners that setupListeners attached.
        if (::recurringSwitch.isInitialized) recurringSwitch.setOnCheckedChangeListener(null)
        if (::endByDateButton.isInitialized) endByDateButton.setOnCheckedChangeListener(null)
        if (::endByOccurrencesButton.isInitialized) endByOccurrencesButton.setOnCheckedChangeListener(null)
        // The end date listener is cleared here because it is registered on parentFragmentManager
        // with this fragment as owner.
        parentFragmentManager.clearFragmentResultListener("date_picker_recurring_end_date")
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The bundle is empty, so listeners on REQUEST_KEY_CANCEL learn only that the dialog was
        // cancelled. Settings are posted only by saveResult, under requestKey.
        parentFragmentManager.setFragmentResult(REQUEST_KEY_CANCEL, bundleOf())
    }

    // ----------------- View binding & setup -----------------
    private fun bindViews() {
        // Must run after contentView has been inflated in onCreateDialog, since every lookup goes
        // through it.
        val root = contentView
        recurringSwitch = root.findViewById(R.id.recurring_switch)
        optionsContainer = root.findViewById(R.id.recurring_options_wrapper)

        typeSpinner = root.findViewById(R.id.recurring_type_spinner)
        intervalInput = root.findViewById(R.id.recurring_interval_input)
        optionsLabel = root.findViewById(R.id.recurring_options_label)

        weeklyLayout = root.findViewById(R.id.weekly_option_layout)
        monthlyLayout = root.findViewById(R.id.monthly_option_layout)

        monthlyOptionSpinner = root.findViewById(R.id.monthly_option_spinner)
        endOptionGroup = root.findViewById(R.id.end_option_group)
        endDateText = root.findViewById(R.id.end_date_value)
        occurrencesInput = root.findViewById(R.id.occurrences_input)
        summaryText = root.findViewById(R.id.recurring_summary)
        endByDateButton = root.findViewById(R.id.end_by_date_button)
        endByOccurrencesButton = root.findViewById(R.id.end_by_occurrences_button)
    }

    private fun setupListeners() {
        // mapPositionToType turns each position into a type. So the entries of
        // pref_appointment_recurring_types are read in the order of types 2, 3 and 4.
        val typeAdapter = ArrayAdapter.createFromResource(
            requireContext(),
            R.array.pref_appointment_recurring_types,
            android.R.layout.simple_spinner_item
        )
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        typeSpinner.adapter = typeAdapter
        typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Choosing type 3 rebuilds the monthly options, which replaces that spinner's adapter
            // and resets its selection.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateMonthlyLayout(mapPositionToType(position))
                updateSummaryText()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Built once up front so the monthly spinner has entries before any type is selected.
        populateMonthlyOptions()

        recurringSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (appointment == null) return@setOnCheckedChangeListener
            optionsContainer.visibility = if (isChecked) View.VISIBLE else View.GONE
            if (isChecked) {
                optionsLabel.visibility = View.VISIBLE
                // Turning recurrence on with no end option chosen defaults to end by date.
                // Checking endByDateButton runs its listener at once, which sets a one-month end
                // when endDate is 0. The lines below then overwrite that with start plus two
                // months; for example, a 10 January start gives 10 March.
                if (!endByDateButton.isChecked && !endByOccurrencesButton.isChecked) {
                    endByDateButton.isChecked = true
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = appointment!!.startTime
                    cal.add(Calendar.MONTH, 2)
                    this.endDate = cal.timeInMillis
                    updateEndDateText()
                }
                updateSummaryText()
            } else {
                optionsLabel.visibility = View.GONE
            }
        }

        endByDateButton.setOnCheckedChangeListener { _, isChecked ->
            if (appointment == null) return@setOnCheckedChangeListener
            // Dims the end date text to 0.68 alpha while it is disabled; the occurrences listener
            // does the same for its input.
            endDateText.isEnabled = isChecked
            endDateText.alpha = if (isChecked) 1f else 0.68f
            if (isChecked) {
                // Unchecking the other button runs its listener with false, which only disables
                // its input, so the two listeners do not trigger each other in a loop.
                endByOccurrencesButton.isChecked = false
                // Applies only when no end date exists yet, and defaults to start plus one month.
                // Calendar clamps the day, so a 31 January start gives the last day of February.
                if (endDate == 0L) {
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = appointment!!.startTime
                    cal.add(Calendar.MONTH, 1)
                    endDate = cal.timeInMillis
                    updateEndDateText()
                }
            }
            updateSummaryText()
        }

        endByOccurrencesButton.setOnCheckedChangeListener { _, isChecked ->
            occurrencesInput.isEnabled = isChecked
            occurrencesInput.alpha = if (isChecked) 1f else 0.68f
            // Keeps the two end options exclusive from this side as well.
            if (isChecked) endByDateButton.isChecked = false
            updateSummaryText()
        }

        // Opens the picker at the current end date, or at the current time when none is set. The
        // picked date comes back through the listener registered in onCreateDialog.
        endDateText.setOnClickListener {
            val baseline = if (endDate <= 0L) System.currentTimeMillis() else endDate
            showEndDatePicker(baseline)
        }

        // Refreshes the summary for any check change in the group.
        endOptionGroup.setOnCheckedChangeListener { _, _ -> updateSummaryText() }

        // The summary updates as the user types, reading the text through readIntervalValue.
        intervalInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateSummaryText()
            }
        })

        occurrencesInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateSummaryText()
            }
        })
    }

    /**
     * Rebuilds monthlyValues and the monthly spinner from the appointment's start day, so labels
     * and values always have the same length. Uses the current time when no appointment is set.
     */
    private fun populateMonthlyOptions() {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = appointment?.startTime ?: System.currentTimeMillis()
        val startMonth = calendar.get(Calendar.MONTH)

        monthlyValues.clear()
        val labels = mutableListOf<CharSequence>()

        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Day 31 uses its own label resource; every other day shares one label.
        if (day == 31) {
            labels += getString(R.string.recurring_month_day_label_31, day)
        } else {
            labels += getString(R.string.recurring_month_day_label, day)
        }
        // Entry 0 always stands for the same day of every month.
        monthlyValues += 0

        // Gives the week of the month for the start day: days 1–7 give 1, 8–14 give 2, and days
        // 29–31 give 5. For example, the 17th gives (16 / 7) + 1 = 3.
        val currentWeek = (calendar.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so this yields 0–6, the index into
        // recurring_days_of_week_long.
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1
        val weekNumbers = resources.getStringArray(R.array.recurring_week_numbers)
        val daysOfWeek = resources.getStringArray(R.array.recurring_days_of_week_long)

        // Both ranges hold for any calendar date, so a second entry is always added. The when
        // keeps the week number 1–5 as its value.
        if (currentWeek in 1..5 && dayOfWeek in 0..6) {
            labels += getString(R.string.recurring_month_week_label, weekNumbers[currentWeek - 1], daysOfWeek[dayOfWeek])
            val value = when (currentWeek) {
                1 -> 1; 2 -> 2; 3 -> 3; 4 -> 4; 5 -> 5; else -> 1
            }
            monthlyValues += value
        }

        // A start day in week 4 whose date one week later falls in the next month is also the last
        // such weekday of its month, so value 5 is offered as well. For example, the 24th of a
        // 30-day month plus 7 days lands on the 1st of the next month.
        if (currentWeek == 4) {
            val next = Calendar.getInstance()
            next.timeInMillis = calendar.timeInMillis
            next.add(Calendar.DATE, 7)
            if (next.get(Calendar.MONTH) != startMonth) {
                labels += getString(R.string.recurring_month_week_label, weekNumbers[4], daysOfWeek[dayOfWeek])
                monthlyValues += 5
            }
        }

        // A new adapter replaces the old one, so any earlier monthly selection is dropped.
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        monthlyOptionSpinner.adapter = adapter
        monthlyOptionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateSummaryText()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun populateViews() {
        // Without an appointment, no view is touched and the controls keep their layout defaults.
        val a = appointment ?: return
        // Saved state wins over the appointment whenever the dialog was restored from saved
        // state. A fresh dialog has no saved state, so it falls through to reading the
        // appointment below.
        if (hasRestoredState) {
            recurringSwitch.isChecked = restoredRecurringEnabled
            if (restoredRecurringEnabled) {
                optionsContainer.visibility = View.VISIBLE
                optionsLabel.visibility = View.VISIBLE
                typeSpinner.setSelection(restoredType)
                intervalInput.setText(restoredInterval.toString())
                // Uses the end option encoding from onSaveInstanceState.
                when (restoredEndOption) {
                    1 -> {
                        endByDateButton.isChecked = true
                        endByOccurrencesButton.isChecked = false
                        endDateText.isEnabled = true
                        endDateText.alpha = 1f
                        occurrencesInput.isEnabled = false
                        occurrencesInput.alpha = 0.68f
                        updateEndDateText()
                    }
                    2 -> {
                        endByOccurrencesButton.isChecked = true
                        endByDateButton.isChecked = false
                        occurrencesInput.isEnabled = true
                        occurrencesInput.alpha = 1f
                        endDateText.isEnabled = false
                        endDateText.alpha = 0.68f
                        occurrencesInput.setText(restoredOccurrences.toString())
                    }
                    else -> {
                        endByDateButton.isChecked = false
                        endByOccurrencesButton.isChecked = false
                        endDateText.isEnabled = false
                        endDateText.alpha = 0.68f
                        occurrencesInput.isEnabled = false
                        occurrencesInput.alpha = 0.68f
                    }
                }
                // For a restored type 3, this shows the monthly layout and rebuilds its options
                // before the saved position is applied.
                updateMonthlyLayout(mapPositionToType(restoredType))
                monthlyOptionSpinner.setSelection(restoredMonthlyOption)
                // The type spinner callback rebuilds the monthly options later, so the selection
                // is applied again after 100 ms.
                monthlyOptionSpinner.postDelayed({ monthlyOptionSpinner.setSelection(restoredMonthlyOption) }, 100)
                // Shows the options again after the pending layout pass.
                monthlyOptionSpinner.post {
                    optionsContainer.visibility = View.VISIBLE
                    optionsLabel.visibility = View.VISIBLE
                }
            } else {
                optionsContainer.visibility = View.GONE
                optionsLabel.visibility = View.GONE
            }
            updateSummaryText(); return
        }

        // A null isRecurring counts as off.
        val enabled = a.isRecurring ?: false
        recurringSwitch.isChecked = enabled

        if (!enabled) {
            optionsContainer.visibility = View.GONE
            optionsLabel.visibility = View.GONE
            monthlyOptionSpinner.setSelection(0)
            updateSummaryText(); return
        }

        optionsContainer.visibility = View.VISIBLE
        optionsLabel.visibility = View.VISIBLE

        // A type of 0 or null falls to spinner position 0 through mapTypeToPosition, which means
        // type 2.
        val recurringType = a.recurringType ?: 0
        val spinnerPosition = mapTypeToPosition(recurringType)
        typeSpinner.setSelection(spinnerPosition)

        val interval = a.recurringInterval ?: 1
        // Intervals below 1 are displayed as 1.
        intervalInput.setText(if (interval < 1) "1" else interval.toString())

        // A stored occurrence count wins over a stored end time. With neither, end by date is
        // chosen with a default end of start plus two months.
        when {
            a.recurringOccurrences != null && a.recurringOccurrences!! > 0 -> {
                endByOccurrencesButton.isChecked = true
                endByDateButton.isChecked = false
                occurrencesInput.isEnabled = true
                occurrencesInput.alpha = 1f
                endDateText.isEnabled = false
                endDateText.alpha = 0.68f
                occurrencesInput.setText(a.recurringOccurrences.toString())
            }
            a.recurringEndTime != null && a.recurringEndTime!! > 0L -> {
                endByDateButton.isChecked = true
                endByOccurrencesButton.isChecked = false
                endDateText.isEnabled = true
                endDateText.alpha = 1f
                occurrencesInput.isEnabled = false
                occurrencesInput.alpha = 0.68f
                endDate = a.recurringEndTime!!
                updateEndDateText()
            }
            else -> {
                endByDateButton.isChecked = true
                endByOccurrencesButton.isChecked = false
                endDateText.isEnabled = true
                endDateText.alpha = 1f
                occurrencesInput.isEnabled = false
                occurrencesInput.alpha = 0.68f
                val cal = Calendar.getInstance()
                cal.timeInMillis = a.startTime
                cal.add(Calendar.MONTH, 2)
                endDate = cal.timeInMillis
                updateEndDateText()
            }
        }

        // A stored value of 1–5 is turned into a spinner index through findValueIndex after the
        // layout pass. It is applied again 100 ms later because the type spinner's callback
        // rebuilds the monthly adapter and resets its selection.
        if (recurringType == 3) {
            val stored = a.recurringValue ?: 0
            if (stored in 1..5) {
                monthlyOptionSpinner.post { monthlyOptionSpinner.setSelection(findValueIndex(stored)) }
                monthlyOptionSpinner.postDelayed({ monthlyOptionSpinner.setSelection(findValueIndex(stored)) }, 100)
            } else {
                monthlyOptionSpinner.setSelection(0)
            }
        }

        // Shows the monthly layout and rebuilds its options for type 3, and hides both optional
        // layouts for any other type.
        updateMonthlyLayout(recurringType)
        updateSummaryText()
    }

    // ----------------- Data processing / validation -----------------
    private fun onEndDateSelected(date: Long) {
        // Refuses dates before the appointment start with a toast and leaves endDate unchanged;
        // validateInput repeats this check on OK.
        if (date < appointment!!.startTime) {
            Toast.makeText(context, getString(R.string.recurring_end_date_before_start), Toast.LENGTH_SHORT).show()
            return
        }
        endDate = date
        updateEndDateText()
        updateSummaryText()
    }

    /**
     * Reports the current controls both through callback and under requestKey, with the same seven
     * values in each. Runs only after validateInput has passed.
     */
    private fun saveResult() {
        val a = appointment ?: return
        // With recurrence off, every numeric field is 0.
        if (!recurringSwitch.isChecked) {
            callback?.onRecurrenceSet(false, 0, 0, 0L, 0L, 0, 0)
            parentFragmentManager.setFragmentResult(
                requestKey,
                bundleOf(
                    RESULT_IS_RECURRING to false,
                    RESULT_RECURRING_TYPE to 0,
                    RESULT_RECURRING_INTERVAL to 0,
                    RESULT_RECURRING_START_TIME to 0L,
                    RESULT_RECURRING_END_TIME to 0L,
                    RESULT_RECURRING_OCCURRENCES to 0,
                    RESULT_RECURRING_TYPE_SPECIFIC_VALUE to 0
                )
            )
            return
        }

        val selectedType = mapPositionToType(typeSpinner.selectedItemPosition)
        val interval = readIntervalValue()

        // Reports only one end condition: the end date in date mode or the occurrence count in
        // occurrences mode, with the other field set to 0.
        val computedEndDate = if (endByDateButton.isChecked) endDate else 0L
        val computedOccurrences = if (endByDateButton.isChecked) 0 else if (endByOccurrencesButton.isChecked) readOccurrencesValue() else 0

        // The type-specific value depends on the type. Type 2 gives the start's weekday 0–6, with
        // 0 for Sunday; type 3 gives the monthly entry's value, 0 for day of month or 1–5 for week
        // of month. Type 4 gives the start month 1–12, so a March start gives 3.
        val typeSpecificValue = when (selectedType) {
            2 -> {
                val cal = Calendar.getInstance()
                cal.timeInMillis = a.startTime
                val currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1
                currentDayOfWeek
            }
            3 -> selectedMonthlyValue()
            4 -> {
                val cal = Calendar.getInstance()
                cal.timeInMillis = a.startTime
                cal.get(Calendar.MONTH) + 1
            }
            else -> 0
        }

        callback?.onRecurrenceSet(true, selectedType, interval, a.startTime, computedEndDate, computedOccurrences, typeSpecificValue)

        parentFragmentManager.setFragmentResult(
            requestKey,
            bundleOf(
                RESULT_IS_RECURRING to true,
                RESULT_RECURRING_TYPE to selectedType,
                RESULT_RECURRING_INTERVAL to interval,
                RESULT_RECURRING_START_TIME to a.startTime,
                RESULT_RECURRING_END_TIME to computedEndDate,
                RESULT_RECURRING_OCCURRENCES to computedOccurrences,
                RESULT_RECURRING_TYPE_SPECIFIC_VALUE to typeSpecificValue
            )
        )
    }

    /**
     * Hides both optional layouts first, so only the layout for the current type can show. Type 3
     * also rebuilds the monthly options, which resets their selection.
     */
    private fun updateMonthlyLayout(type: Int) {
        weeklyLayout.visibility = View.GONE
        monthlyLayout.visibility = View.GONE
        if (type == 3) {
            monthlyLayout.visibility = View.VISIBLE
            populateMonthlyOptions()
        }
    }

    /**
     * When endDate is 0, the previous text stays in place.
     */
    private fun updateEndDateText() {
        if (endDate > 0L) {
            endDateText.text = Utils.formatDate(endDate)
        }
    }

    /**
     * Builds a throwaway Appointment from the current controls and renders it with
     * describeRecurrence, so the preview uses the same wording as elsewhere and the real
     * appointment is never modified.
     */
    private fun updateSummaryText() {
        if (appointment == null) return
        if (!recurringSwitch.isChecked) {
            summaryText.text = ""
            return
        }

        val snapshot = Appointment()
        snapshot.startTime = appointment!!.startTime
        snapshot.isRecurring = true
        snapshot.recurringType = mapPositionToType(typeSpinner.selectedItemPosition)
        snapshot.recurringInterval = readIntervalValue()
        // In date mode an unset end date adds no end clause. In occurrences mode, text that is not
        // a number reads as 0 and also adds none.
        if (endByDateButton.isChecked && endDate > 0L) {
            snapshot.recurringEndTime = endDate
        } else if (endByOccurrencesButton.isChecked) {
            snapshot.recurringOccurrences = readOccurrencesValue()
        }

        // Type-specific values follow the same rules as saveResult, so the preview matches what OK
        // will post.
        when (snapshot.recurringType) {
            2 -> {
                val cal = Calendar.getInstance()
                cal.timeInMillis = appointment!!.startTime
                snapshot.recurringValue = cal.get(Calendar.DAY_OF_WEEK) - 1
            }
            3 -> {
                val option = monthlyOptionSpinner.selectedItemPosition
                val cal = Calendar.getInstance()
                cal.timeInMillis = appointment!!.startTime
                // Position 0 is the day-of-month entry, whose value is 0.
                if (option == 0) {
                    snapshot.recurringValue = 0
                } else {
                    snapshot.recurringValue = selectedMonthlyValue()
                }
            }
            4 -> {
                val cal = Calendar.getInstance()
                cal.timeInMillis = appointment!!.startTime
                snapshot.recurringValue = cal.get(Calendar.MONTH) + 1
            }
        }

        val summary = describeRecurrence(requireContext(), snapshot)
        summaryText.text = summary
        summaryText.textSize = 16f
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: interval, end option
     * chosen, end date set and not before start, occurrences from 1 to 60, then end date within
     * 366 days of start. With recurrence off, nothing is checked.
     */
    private fun validateInput(): Boolean {
        if (appointment == null) return false
        if (!recurringSwitch.isChecked) return true

        // Empty or non-numeric interval text reads as 1 and passes; only an explicit 0 or a
        // negative number fails.
        val interval = readIntervalValue()
        if (interval <= 0) {
            Toast.makeText(context, getString(R.string.recurring_interval_required), Toast.LENGTH_SHORT).show()
            return false
        }

        if (!endByDateButton.isChecked && !endByOccurrencesButton.isChecked) {
            Toast.makeText(context, getString(R.string.recurring_end_option_required), Toast.LENGTH_SHORT).show()
            return false
        }

        if (endByDateButton.isChecked) {
            if (endDate <= 0L) {
                Toast.makeText(context, getString(R.string.recurring_end_date_required), Toast.LENGTH_SHORT).show()
                return false
            }
            if (endDate < appointment!!.startTime) {
                Toast.makeText(context, getString(R.string.recurring_end_date_before_start), Toast.LENGTH_SHORT).show()
                return false
            }
        }

        // Empty occurrences text reads as 0 and fails here.
        if (endByOccurrencesButton.isChecked) {
            val occ = readOccurrencesValue()
            if (occ <= 0) {
                Toast.makeText(context, getString(R.string.recurring_occurrences_required), Toast.LENGTH_SHORT).show()
                return false
            }
            if (occ > 60) {
                val msg = getString(R.string.message_recurring_max_occurrences, 60)
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                return false
            }
        }

        if (endByDateButton.isChecked) {
            // End date may be at most 366 days after the start
            val maxTime = appointment!!.startTime + 366 * 24 * 60 * 60 * 1000L
            if (endDate > maxTime) {
                val msg = getString(R.string.message_recurring_max_duration)
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                return false
            }
        }

        return true
    }

    // ----------------- Helpers -----------------
    // Type spinner positions 0, 1, 2 stand for recurring types 2, 3, 4
    private fun mapTypeToPosition(type: Int?): Int = when (type) {
        3 -> 1
        4 -> 2
        else -> 0
    }

    /**
     * The reverse of mapTypeToPosition; any other position, including null, maps to type 2.
     */
    private fun mapPositionToType(position: Int?): Int = when (position) {
        1 -> 3
        2 -> 4
        else -> 2
    }

    /**
     * Text that is not a number falls back to 1 for the interval and 0 for occurrences, which
     * decides what validateInput accepts.
     */
    private fun readIntervalValue(): Int = intervalInput.text.toString().toIntOrNull() ?: 1
    private fun readOccurrencesValue(): Int = occurrencesInput.text.toString().toIntOrNull() ?: 0

    /**
     * Passes the same string that onCreateDialog listens on for the picked date.
     */
    private fun showEndDatePicker(currentDate: Long) {
        RDatePickerDialog.show(requireActivity().supportFragmentManager, "date_picker_recurring_end_date", currentDate)
    }

    /**
     * A TextWatcher with empty methods, so the listeners above only override onTextChanged.
     */
    private open class SimpleTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Maps a stored monthly value to a spinner index. A value that is not offered, such as 5 when
     * the start day gives only [0, 4], falls back to max(1, size − 1), here 1. Values outside 1–5
     * fall back to 0.
     */
    private fun findValueIndex(value: Int): Int {
        val index = monthlyValues.indexOf(value)
        return if (index < 0) {
            when (value) { in 1..5 -> 1.coerceAtLeast(monthlyValues.size - 1); else -> 0 }
        } else { index }
    }

    /**
     * Returns 0 when the spinner is not bound or its position lies beyond monthlyValues.
     */
    private fun selectedMonthlyValue(): Int {
        val pos = if (::monthlyOptionSpinner.isInitialized) monthlyOptionSpinner.selectedItemPosition else 0
        return if (pos < monthlyValues.size) monthlyValues[pos] else 0
    }

    // ----------------- Companion -----------------
    companion object {
        /**
         * Default result key when neither show nor the arguments supply one.
         */
        const val REQUEST_KEY_RECURRING = "recurring_settings_recurring"
        const val REQUEST_KEY_CANCEL = "recurring_settings_cancelled"

        /**
         * Bundle keys shared by saveResult, which writes them, and parseResult, which reads them.
         */
        const val RESULT_IS_RECURRING = "result_is_recurring"
        const val RESULT_RECURRING_TYPE = "result_recurring_type"
        const val RESULT_RECURRING_INTERVAL = "result_recurring_interval"
        const val RESULT_RECURRING_START_TIME = "result_recurring_start_time"
        const val RESULT_RECURRING_END_TIME = "result_recurring_end_time"
        const val RESULT_RECURRING_OCCURRENCES = "result_recurring_occurrences"
        const val RESULT_RECURRING_TYPE_SPECIFIC_VALUE = "result_recurring_type_specific_value"

        /**
         * Typed form of the result bundle, produced by parseResult.
         */
        data class RecurringResult(
            val isRecurring: Boolean,
            val recurringType: Int,
            val recurringInterval: Int,
            val recurringStartTime: Long,
            val recurringEndTime: Long,
            val recurringOccurrences: Int,
            val recurringTypeSpecificValue: Int
        )

        /**
         * Missing keys read as false or 0, the same values saveResult posts when recurrence is
         * off.
         */
        fun parseResult(result: Bundle): RecurringResult = RecurringResult(
            isRecurring = result.getBoolean(RESULT_IS_RECURRING, false),
            recurringType = result.getInt(RESULT_RECURRING_TYPE, 0),
            recurringInterval = result.getInt(RESULT_RECURRING_INTERVAL, 0),
            recurringStartTime = result.getLong(RESULT_RECURRING_START_TIME, 0L),
            recurringEndTime = result.getLong(RESULT_RECURRING_END_TIME, 0L),
            recurringOccurrences = result.getInt(RESULT_RECURRING_OCCURRENCES, 0),
            recurringTypeSpecificValue = result.getInt(RESULT_RECURRING_TYPE_SPECIFIC_VALUE, 0)
        )

        /**
         * Sets appointment and requestKey directly for immediate use. It also stores them in
         * arguments, which onCreateDialog reads when the fragment is recreated.
         */
        fun show(fragmentManager: FragmentManager, requestKey: String, appointment: Appointment) {
            val df = RecurringSettingsDialog().apply {
                this.appointment = appointment
                this.requestKey = requestKey
                arguments = Bundle().apply {
                    putString("arg_request_key", requestKey)
                    putParcelable("arg_appointment", appointment)
                }
            }
            df.show(fragmentManager, "RecurringSettingsDialog")
        }

        /**
         * Renders a one-line description. Returns an empty string for null, for a non-recurring
         * appointment, for a type of 0 or less, and for any type other than 1–4.
         */
        @JvmStatic
        fun describeRecurrence(context: Context, a: Appointment?): String {
            if (a == null || !(a.isRecurring ?: false)) return ""
            val type = a.recurringType ?: 0
            if (type <= 0) return ""

            val interval = a.recurringInterval ?: 1
            val typeValue = a.recurringValue ?: 0
            val cal = Calendar.getInstance()
            // SAFE: startTime is Long (non-nullable)
            cal.timeInMillis = a.startTime

            val daysLong = context.resources.getStringArray(R.array.recurring_days_of_week_long)
            val weekDayStrings = context.resources.getStringArray(R.array.recurring_week_numbers)

            val base = when (type) {
                1 -> if (interval == 1) context.getString(R.string.recurring_prop_daily) else context.getString(R.string.recurring_prop_interval_daily, interval)
                2 -> {
                    // The weekday and the day of the month come from startTime. Only type 3 reads
                    // recurringValue.
                    val day = cal.get(Calendar.DAY_OF_WEEK) - 1
                    if (interval == 1) context.getString(R.string.recurring_prop_weekly_on_day, daysLong[day]) else context.getString(R.string.recurring_prop_interval_weekly_on_day, interval, daysLong[day])
                }
                3 -> {
                    // A value of 0 or less selects the day-of-month wording. Values from 1 upward
                    // pick the week label at index value − 1; for example, 2 gives the second
                    // entry of recurring_week_numbers.
                    if (typeValue <= 0) {
                        val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
                        if (interval == 1) context.getString(R.string.recurring_prop_monthly_on_day_of_month, dayOfMonth) else context.getString(R.string.recurring_prop_interval_monthly_on_day_of_month, interval, dayOfMonth)
                    } else {
                        val adjusted = if (typeValue > weekDayStrings.size) weekDayStrings.size - 1 else typeValue
                        val dayIndex = cal.get(Calendar.DAY_OF_WEEK) - 1
                        if (interval == 1) context.getString(R.string.recurring_prop_monthly_on_nth_weekday, weekDayStrings[adjusted - 1], daysLong[dayIndex])
                        else context.getString(R.string.recurring_prop_interval_monthly_on_nth_weekday, interval, weekDayStrings[adjusted - 1], daysLong[dayIndex])
                    }
                }
                4 -> if (interval == 1) context.getString(R.string.recurring_prop_yearly) else context.getString(R.string.recurring_prop_interval_yearly, interval)
                else -> return ""
            }

            // SAFE: recurringEndTime is Long?
            val endTime = a.recurringEndTime ?: 0L
            // An end date takes priority over an occurrence count. With neither, the base text is
            // returned alone.
            return if (endTime > 0L) {
                "$base ${context.getString(R.string.recurring_until_template, Utils.formatDate(endTime))}"
            } else {
                // recurringOccurrences is Int?
                val occurrences = a.recurringOccurrences ?: 0
                if (occurrences > 0) "$base ${context.getString(R.string.recurring_occurrences_template, a.recurringOccurrences ?: 0)}" else base
            }
        }
    }
}
