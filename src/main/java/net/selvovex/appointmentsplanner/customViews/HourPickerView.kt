/*
 * Lets the user pick a time of day on hour, minute and optional AM/PM NumberPickers. setupPickers
 * sets the ranges from the 24-hour preference. setTime and the timestamp setter push a time into
 * the wheels. onValueChange reads the wheels back as a 0–23 hour, stores it in the Calendar that
 * timestamp returns, and reports it to the callback.
 */
package net.selvovex.appointmentsplanner.customViews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.NumberPicker
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.Calendar
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

class HourPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr), NumberPicker.OnValueChangeListener {

    private var hourPicker: NumberPicker
    private var minutePicker: NumberPicker
    private var amPmPicker: NumberPicker
    private val calendar = Calendar.getInstance()
    /**
     * This must stay above init, because setupPickers runs there; a property declared later would
     * still read false, and the 12-hour ranges would be set.
     */
    private var use24HourFormat = ApplicationPreferences.getInstance().is24HourFormat()
    private var selectedHour = 0
    private var selectedMinute = 0
    private var callback: ((Int, Int) -> Unit)? = null

    /**
     * The hour comes from selectedHour as it is when the posted task runs, but the minutes come
     * from the argument, so after two quick setTime calls both tasks show the later hour.
     */
    private fun applyPickerValues(view: HourPickerView, minutes: Int) {
        view.hourPicker.value = view.selectedHour
        view.minutePicker.value = minutes
    }

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.hour_picker_view_layout, this, true)
        hourPicker = findViewById(R.id.hourPicker)
        minutePicker = findViewById(R.id.minutePicker)
        amPmPicker = findViewById(R.id.amPmPicker)

        setupPickers()
    }

    /**
     * The initializer sets the field without calling this setter. Setting false forces 24-hour
     * mode and rebuilds the ranges; setting true again leaves use24HourFormat as it is.
     */
    var isClock: Boolean = true
        set(value) {
            field = value
            if (value && !use24HourFormat) {
                amPmPicker.visibility = VISIBLE
            } else {
                amPmPicker.visibility = GONE
            }
            if (!value) {
                use24HourFormat = true
                setupPickers()
            }
        }

    var timestamp: Long
        set(value) {
            calendar.timeInMillis = value
            setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
        }
        get() {
            return calendar.timeInMillis
        }

    fun setCallback(callback: (Int, Int) -> Unit) {
        this.callback = callback
    }

    private fun setupPickers() {
        if (use24HourFormat) {
            amPmPicker.visibility = GONE
            hourPicker.minValue = 0
            hourPicker.maxValue = 23
        } else {
            hourPicker.minValue = 1
            hourPicker.maxValue = 12
            amPmPicker.visibility = VISIBLE
            amPmPicker.minValue = 0
            amPmPicker.maxValue = 1
            amPmPicker.displayedValues = arrayOf("AM", "PM")
            amPmPicker.wrapSelectorWheel = true
        }
        hourPicker.setFormatter { value -> formatHour(value) }
        minutePicker.minValue = 0
        minutePicker.maxValue = 59
        minutePicker.setFormatter { value -> formatMinute(value) }

        hourPicker.setOnValueChangedListener(this)
        minutePicker.setOnValueChangedListener(this)
        amPmPicker.setOnValueChangedListener(this)
    }

    /**
     * Zero-pads to two digits, so 5 shows as 05.
     */
    private fun formatHour(input: Int): String {
        return String.format("%02d", input)
    }

    private fun formatMinute(input: Int): String {
        return String.format("%02d", input)
    }

    fun refreshPickers() {
        hourPicker.clearFocus()
        hourPicker.postInvalidate()
        hourPicker.invalidate()
        minutePicker.clearFocus()
        minutePicker.postInvalidate()
        minutePicker.invalidate()
        amPmPicker.clearFocus()
        amPmPicker.postInvalidate()
        amPmPicker.invalidate()
    }

    fun setTime(hour: Int, minute: Int) {
        selectedHour = hour
        selectedMinute = minute
        // Maps the hour onto the 1–12 wheel: 0 or 24 gives 12 AM, 15 gives 3 PM, 12 gives 12 PM,
        // and 1–11 stay AM. The Calendar is not touched here.
        if (!use24HourFormat) {
            val is12H = if (hour == 24 || hour == 0) {
                selectedHour = 12
                true
            } else {
                if (hour > 12) {
                    selectedHour = hour - 12
                    false
                } else if (hour == 12) {
                    selectedHour = 12
                    false
                } else {
                    true
                }
            }
            // picker value 0 shows AM, 1 shows PM
            amPmPicker.value = (if (is12H) 1 else 0) xor 1
        }
        // The hour and minute wheels update on a later UI pass, while the AM/PM wheel above
        // updates at once.
        post { applyPickerValues(this, minute) }
    }

    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        RLogger.logVerbose("new value: " + newVal)
        // Reads every wheel rather than newVal, so a change on any picker yields the full time.
        selectedHour = hourPicker.value
        selectedMinute = minutePicker.value
        // Converts back to 0–23: 12 AM becomes 0, 3 PM becomes 15, and 12 PM stays 12.
        if (!use24HourFormat) {
            if (amPmPicker.value == 0) {
                if (selectedHour == 12) {
                    selectedHour = 0
                }
            } else {
                if (selectedHour != 12) {
                    selectedHour += 12
                }
            }
        }
        // The Calendar keeps its date, so timestamp then gives that date at the picked time.
        calendar.set(Calendar.HOUR_OF_DAY, selectedHour)
        calendar.set(Calendar.MINUTE, selectedMinute)
        callback?.invoke(selectedHour, selectedMinute)
    }

    /**
     * Goes through setTime, so the same 12-hour mapping applies.
     */
    fun setSeconds(seconds: Long) {
        val time = Utils.splitToHoursMinutes(seconds)
        setTime(time.first.toInt(), time.second.toInt())
    }
}
