/*
 * Shows a dialog where the user picks a start and an end time on one shared HourPickerView,
 * switching which end is being edited by tapping the From or To cell. The isFromSelected flag
 * decides whether the picker's callback writes into the from or the to hour and minute fields, and
 * updateTimeLabels redraws both displays after each change. show4 fills the fields before showing,
 * and onSaveInstanceState and onCreateDialog carry them across recreation. Pressing done checks
 * the ranges, posts the times plus the day and week number to the parent FragmentManager under the
 * request key, then dismisses; cancelling posts an empty bundle under a separate fixed key.
 */
package net.selvovex.appointmentsplanner.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.customViews.HourPickerView
import net.selvovex.appointmentsplanner.utils.setDialogMaxWidth

/**
 * Standalone AlertDialog that lets users choose a From and To time using the HourPickerView.
 */
class RNewFromToTimePickerDialog : DialogFragment(), View.OnClickListener {

    // Config
    private var is24Format: Boolean = false
    /**
     * Shown as the text of dialog_title in bindViews; it is written to the saved state only when
     * non-null.
     */
    private var title: String? = null

    // UI
    private var hourPickerView: HourPickerView? = null
    /**
     * resultDay and resultWeekNumber are never read by the picker; they are only saved, restored
     * and copied unchanged into the result bundle.
     */
    private var resultDay: Int = 0
    private var resultWeekNumber: Int = 0
    /**
     * Hours are held in 24-hour form (0..23 passes the check in submitSelection); all four start
     * at 0 unless show4 receives a non-negative value.
     */
    private var hourFrom: Int = 0
    private var hourTo: Int = 0
    private var minutesFrom: Int = 0
    private var minutesTo: Int = 0
    private var fromCell: View? = null
    private var fromText: TextView? = null
    private var toCell: View? = null
    private var toText: TextView? = null
    private var fromDisplay: TextView? = null
    private var toDisplay: TextView? = null

    // Callback
    interface FromToTimePickerCallback

    /**
     * Invoked with the four checked values just before the fragment result is posted; it is not
     * saved in onSaveInstanceState, so after recreation it is null and only the fragment result
     * reaches the caller.
     */
    private var onResult: ((hourFrom: Int, minutesFrom: Int, hourTo: Int, minutesTo: Int) -> Unit)? = null
    private var onCancelCallback: (() -> Unit)? = null

    /**
     * Routes the picker callback to the from or the to fields; although restored from saved state,
     * the triggerFromSelection posted in bindViews sets it back to true each time the dialog is
     * created.
     */
    private var isFromSelected: Boolean = true
    private var requestKey: String = "from_to_time_picker_result"

    /**
     * The picker is refreshed first inside a try that discards any throwable, so an error from the
     * picker does not stop the fields from being written; each key here must match the one read
     * back in onCreateDialog.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            hourPickerView?.refreshPickers()
        } catch (_: Throwable) {}
        outState.putBoolean("is_24_format", is24Format)
        title?.let { outState.putString("title", it) }
        outState.putInt("result_day",resultDay)
        outState.putInt("result_week_number",resultWeekNumber)
        outState.putInt("hour_from", hourFrom)
        outState.putInt("hour_from", hourFrom)
        outState.putInt("hour_to", hourTo)

        outState.putInt("minutes_from", minutesFrom)
        outState.putInt("minutes_to", minutesTo)
        outState.putBoolean("is_from_selected", isFromSelected)
        outState.putString("request_key", requestKey)
    }

    /**
     * Saved state is read only on recreation; on a first show the fields already hold what show4
     * assigned, and each getInt falls back to the current field value.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        savedInstanceState?.let { bundle ->
            is24Format = bundle.getBoolean("is_24_format", false)
            title = bundle.getString("title")
            hourFrom = bundle.getInt("hour_from", hourFrom)
            hourTo = bundle.getInt("hour_to", hourTo)

            minutesFrom = bundle.getInt("minutes_from", minutesFrom)
            minutesTo = bundle.getInt("minutes_to", minutesTo)
            isFromSelected = bundle.getBoolean("is_from_selected", true)
            requestKey = bundle.getString("request_key", "from_to_time_picker_result")
            resultDay = bundle.getInt("result_day",resultDay)
            resultWeekNumber = bundle.getInt("result_week_number",resultWeekNumber)
            requestKey = bundle.getString("request_key", "from_to_time_picker_result")
        }

        // Inflated with a null root because the AlertDialog, not a parent view group, hosts the
        // layout.
        val view = requireActivity().layoutInflater.inflate(R.layout.r_dialog_time_picker, null)
        bindViews(view)

        return AlertDialog.Builder(requireActivity())
            .setView(view)
            .create()
    }


    /**
     * Runs for back presses and outside touches but not for the dismiss() in submitSelection, so a
     * caller receives either the result key or the cancel key for one showing.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelCallback?.invoke()
        parentFragmentManager.setFragmentResult(
            "from_to_time_picker_cancel",
            bundleOf()
        )
    }

    override fun onResume() {
        super.onResume()
        setDialogMaxWidth()
    }

    /**
     * Wires the done button, the two time cells and the picker callback; the labels are drawn once
     * here from the current fields before any selection happens.
     */
    private fun bindViews(view: View) {
        view.findViewById<TextView>(R.id.dialog_title).text = title

        view.findViewById<View>(R.id.dialog_done).setOnClickListener(this)

        hourPickerView = view.findViewById(R.id.hour_picker)

        fromCell = view.findViewById(R.id.from_time_cell)
        toCell = view.findViewById(R.id.to_time_cell)
        fromText = view.findViewById(R.id.from_title)
        toText = view.findViewById(R.id.to_title)
        fromDisplay = view.findViewById(R.id.from_time_value)
        toDisplay = view.findViewById(R.id.to_time_value)

        fromCell?.setOnClickListener { selectFromTime(it) }
        toCell?.setOnClickListener { selectToTime(it) }

        // Trigger default selection after one layout pass
        fromCell?.post { triggerFromSelection() }

        // Initialize labels according to format
        updateTimeLabels()

        // Each picker change updates only the end currently selected, then both labels are
        // redrawn.
        hourPickerView?.setCallback { hour, minute ->
            if (isFromSelected) {
                hourFrom = hour
                minutesFrom = minute
            } else {
                hourTo = hour
                minutesTo = minute
            }
            updateTimeLabels()
        }
    }

    /**
     * Uses callOnClick so the start-up selection takes the same path as a tap, loading hourFrom
     * and minutesFrom into the picker.
     */
    private fun triggerFromSelection() {
        fromCell?.callOnClick()
    }

    /**
     * isFromSelected is set before setTime, so if setTime reports back through the callback the
     * values land in the from fields rather than the to fields.
     */
    private fun selectFromTime(@Suppress("UNUSED_PARAMETER") view: View) {
        hourPickerView?.refreshPickers()
        isFromSelected = true
        fromCell?.setBackgroundResource(R.drawable.r_dialog_left_bg_selected)
        fromText?.setTextColor(Color.WHITE)
        fromDisplay?.setTextColor(Color.WHITE)
        toCell?.setBackgroundResource(R.drawable.r_dialog_right_bg)
        toText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray))
        toDisplay?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray))
        hourPickerView?.setTime(hourFrom, minutesFrom)
    }

    /**
     * Mirror of selectFromTime: highlights the To cell, greys the From cell and loads hourTo and
     * minutesTo into the picker.
     */
    private fun selectToTime(@Suppress("UNUSED_PARAMETER") view: View) {
        hourPickerView?.refreshPickers()
        isFromSelected = false
        toCell?.setBackgroundResource(R.drawable.r_dialog_left_bg_selected)
        toText?.setTextColor(Color.WHITE)
        toDisplay?.setTextColor(Color.WHITE)
        fromCell?.setBackgroundResource(R.drawable.r_dialog_right_bg)
        fromText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray))
        fromDisplay?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray))
        hourPickerView?.setTime(hourTo, minutesTo)
    }

    /**
     * In 12-hour mode the hour is folded into 1..12 with no AM or PM marker; for example hourFrom
     * 0 or 24 shows 12, 13 shows 1 and 12 stays 12, so 18:05 is shown as "06:05".
     */
    private fun updateTimeLabels() {
        val fromLabelHour = if (is24Format) {
            hourFrom
        } else {
            when {
                hourFrom == 24 || hourFrom == 0 -> 12
                hourFrom > 12 -> hourFrom - 12
                else -> hourFrom
            }
        }

        val toLabelHour = if (is24Format) {
            hourTo
        } else {
            when {
                hourTo == 24 || hourTo == 0 -> 12
                hourTo > 12 -> hourTo - 12
                else -> hourTo
            }
        }

        // %02d pads to two digits, so hour 7 and minute 5 display as "07:05".
        fromDisplay?.text = "%02d:%02d".format(fromLabelHour, minutesFrom)
        toDisplay?.text = "%02d:%02d".format(toLabelHour, minutesTo)
    }

    /**
     * Only dialog_done registers this listener; the time cells use their own lambdas set in
     * bindViews.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.dialog_done -> submitSelection()
        }
    }

    /**
     * Each value is checked only against its own range, so a To earlier than From, for example
     * 22:00 to 06:00, is accepted; on a failed check or a thrown exception a toast is shown and
     * the dialog stays open.
     */
    private fun submitSelection() {
        try {
            hourPickerView?.refreshPickers()
            if (hourFrom !in 0..23 || minutesFrom !in 0..59 || hourTo !in 0..23 || minutesTo !in 0..59) {
                showError()
                return
            }

            onResult?.invoke(hourFrom, minutesFrom, hourTo, minutesTo)
            parentFragmentManager.setFragmentResult(
                requestKey,
                bundleOf("result_day" to resultDay,
                    "result_week_number" to resultWeekNumber,
                    "result_hour_from" to hourFrom,
                    "result_minutes_from" to minutesFrom,
                    "result_hour_to" to hourTo,
                    "result_minutes_to" to minutesTo,
                )
            )
            // Dismissing comes last, after both the lambda and the fragment result have been
            // delivered.
            dismiss()
        } catch (t: Throwable) {
            showError()
        }
    }

    private fun showError() {
        Toast.makeText(requireContext(), getString(R.string.default_error_message), Toast.LENGTH_SHORT).show()
    }

    companion object {

        data class FromToTimeResult(
            val day: Int,
            val weekNumber: Int,
            val hourFrom: Int,
            val minutesFrom: Int,
            val hourTo: Int,
            val minutesTo: Int
        )

        /**
         * Rebuilds the result from the bundle posted by submitSelection; any missing key reads as
         * 0.
         */
        fun fromBundle(result: Bundle): FromToTimeResult = FromToTimeResult(
            day = result.getInt("result_day", 0),
            weekNumber = result.getInt("result_week_number", 0),
            hourFrom = result.getInt("result_hour_from", 0),
            minutesFrom = result.getInt("result_minutes_from", 0),
            hourTo = result.getInt("result_hour_to", 0),
            minutesTo = result.getInt("result_minutes_to", 0)
        )

        /**
         * Values are assigned straight to the new instance's fields rather than to arguments; a
         * negative time value leaves its field at 0, so hourFrom -1 starts the From end at 00.
         */
        fun show4(
            manager: FragmentManager?,
            requestKey: String,
            resultDay:Int,
            resultWeekNumber:Int,
            title: String?,
            hourFrom: Int,
            minutesFrom: Int,
            hourTo: Int,
            minutesTo: Int,
            is24Format: Boolean
        ) {
            val dialog = RNewFromToTimePickerDialog()
            if (hourFrom >= 0) dialog.hourFrom = hourFrom
            if (minutesFrom >= 0) dialog.minutesFrom = minutesFrom
            if (hourTo >= 0) dialog.hourTo = hourTo
            if (minutesTo >= 0) dialog.minutesTo = minutesTo
            dialog.is24Format = is24Format
            dialog.title = title
            dialog.requestKey = requestKey
            dialog.resultDay = resultDay
            dialog.resultWeekNumber = resultWeekNumber
            /**
             * manager!! throws if a null FragmentManager is passed.
             */
            dialog.show(manager!!, "RNewFromToTimePickerDialog")
        }
    }
}
