/*
 * Shows a single-time dialog backed by HourPickerView, whose timestamp property carries the chosen
 * time in and out. Configuration is given twice, as fields set directly and as an arguments
 * bundle; onCreateDialog reads the arguments first and then lets saved state override them, so a
 * recreated dialog resumes at the picker's latest timestamp. On done, the picker's timestamp is
 * split into hour of day and minute through a Calendar, posted to the parent FragmentManager under
 * the request key, and the dialog is dismissed. Cancelling posts an empty bundle under a fixed
 * key, and the two show functions differ only in how the starting timestamp is produced.
 */
package net.selvovex.appointmentsplanner.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.Calendar
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.customViews.HourPickerView
import net.selvovex.appointmentsplanner.utils.setDialogMaxWidth

/**
 * Unlike the From/To dialog, it works in epoch milliseconds instead of separate hour and minute
 * fields.
 */
class RNewTimePickerDialog : DialogFragment(), View.OnClickListener {

    // Configuration
    private var is24Format: Boolean = false
    private var title: String? = null
    /**
     * Passed to the picker in bindViews; a null isClock from either show function becomes true.
     */
    private var isClock: Boolean = true
    /**
     * Epoch milliseconds used as the picker's starting value and as the fallback when saving
     * state.
     */
    private var timestamp: Long = 0L

    // UI
    private var hourPickerView: HourPickerView? = null
    private var requestKey: String = "time_picker_generic"

    // Callback
    interface TimePickerCallback

    /**
     * Invoked on done with the timestamp and its hour and minute; it is not saved, so after
     * recreation it is null.
     */
    private var timeCallback: ((timestamp: Long, hours: Int, minutes: Int) -> Unit)? = null

    /**
     * Prefers the picker's live timestamp so the current choice survives recreation; if the picker
     * is null or throws, the last known field value is saved instead.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val currentTimestamp = try {
            hourPickerView?.refreshPickers()
            hourPickerView?.timestamp ?: timestamp
        } catch (_: Throwable) {
            timestamp
        }

        outState.putBoolean("state_is_24_format", is24Format)
        title?.let { outState.putString("state_title", it) }
        outState.putBoolean("state_is_clock", isClock)
        outState.putLong("state_current_timestamp", currentTimestamp)
        outState.putString("state_request_key", requestKey)
    }

    /**
     * Priority runs from field defaults, to arguments, to saved state, each later source
     * overwriting the earlier.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Read arguments first
        val args = arguments
        if (args != null) {
            is24Format = args.getBoolean("arg_is_24_format", false)
            title = args.getString("arg_title")
            isClock = args.getBoolean("arg_is_clock", true)
            timestamp = args.getLong("arg_initial_timestamp", 0L)
            requestKey = args.getString("arg_request_key", "time_picker_generic")
        }

        // Override with saved instance state if present
        savedInstanceState?.let { bundle ->
            is24Format = bundle.getBoolean("state_is_24_format", is24Format)
            // A null title is not saved, so the lookup falls back to the argument title already in
            // the field.
            title = bundle.getString("state_title", title)
            isClock = bundle.getBoolean("state_is_clock", isClock)
            timestamp = bundle.getLong("state_current_timestamp", timestamp)
            requestKey = bundle.getString("state_request_key", requestKey)
        }

        val view = requireActivity().layoutInflater.inflate(R.layout.r_dialog_time, null)
        bindViews(view)
        return AlertDialog.Builder(requireActivity())
            .setView(view)
            .create()
    }

    /**
     * Not triggered by the dismiss() in submitTime, so each showing ends in either the result key
     * or this cancel key.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        parentFragmentManager.setFragmentResult(
            "time_picker_cancelled",
            bundleOf()
        )
    }

    override fun onResume() {
        super.onResume()
        setDialogMaxWidth()
    }

    /**
     * The picker receives isClock and the starting timestamp here, before the dialog is shown.
     */
    private fun bindViews(view: View) {
        hourPickerView = view.findViewById(R.id.hour_picker)
        hourPickerView?.isClock = isClock
        hourPickerView?.timestamp = timestamp
        view.findViewById<TextView>(R.id.dialog_title).text = title
        view.findViewById<View>(R.id.dialog_done).setOnClickListener(this)
    }

    /**
     * No id check is needed because only the done button registers this listener.
     */
    override fun onClick(v: View?) {
        submitTime()
    }

    /**
     * The hour and minute come from the device's default time zone; for example a timestamp that
     * is 14:30 local time yields hours 14 and minutes 30. With no picker the timestamp is 0, the
     * epoch in local time.
     */
    private fun submitTime() {
        try {
            hourPickerView?.refreshPickers()
            val newTimestamp = hourPickerView?.timestamp ?: 0L
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = newTimestamp
            val hours = calendar.get(Calendar.HOUR_OF_DAY)
            val minutes = calendar.get(Calendar.MINUTE)
            timeCallback?.invoke(newTimestamp, hours, minutes)
            parentFragmentManager.setFragmentResult(
                requestKey,
                bundleOf(
                    "result_timestamp" to newTimestamp,
                    "result_hours" to hours,
                    "result_minutes" to minutes
                )
            )
            // Reached only when nothing above has thrown; otherwise the toast is shown and the
            // dialog stays open.
            dismiss()
        } catch (t: Throwable) {
            showError()
        }
    }

    private fun showError() {
        Toast.makeText(requireContext(), getString(R.string.default_error_message), Toast.LENGTH_SHORT).show()
    }

    companion object {

        data class TimeResult(
            val timestamp: Long,
            val hours: Int,
            val minutes: Int
        )

        /**
         * Rebuilds the result posted by submitTime; missing keys read as 0.
         */
        fun fromBundle(result: Bundle): TimeResult = TimeResult(
            timestamp = result.getLong("result_timestamp", 0L),
            hours = result.getInt("result_hours", 0),
            minutes = result.getInt("result_minutes", 0)
        )

        /**
         * The Calendar starts at the current moment and only the hour and minute are replaced, so
         * the date is today and the current seconds and milliseconds remain; for example hour 9,
         * minute 15 at 16:42:07 gives today 09:15:07. A lenient Calendar rolls hour 25 into the
         * next day.
         */
        fun showWithHourMinute(
            manager: FragmentManager?,
            requestKey: String,
            title: String?,
            hour: Int,
            minute: Int,
            is24Format: Boolean,
            isClock: Boolean?
        ) {
            // Build timestamp from hour/minute
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            val initialTimestamp = calendar.timeInMillis

            val dialog = RNewTimePickerDialog()
            dialog.timestamp = initialTimestamp
            dialog.is24Format = is24Format
            dialog.title = title
            dialog.isClock = isClock ?: true
            dialog.requestKey = requestKey
            /**
             * The same values go into arguments because the framework keeps a fragment's arguments
             * when it re-creates it, while directly set fields are reset to their defaults.
             */
            val args = Bundle().apply {
                putBoolean("arg_is_24_format", is24Format)
                putString("arg_title", title)
                putBoolean("arg_is_clock", isClock ?: true)
                putLong("arg_initial_timestamp", initialTimestamp)
                putString("arg_request_key", requestKey)
            }
            dialog.arguments = args
            dialog.show(manager!!, "RNewTimePickerDialog")
        }

        /**
         * Same as showWithHourMinute except that the caller's timestamp is used unchanged,
         * including its date and seconds.
         */
        fun showWithTimestamp(
            manager: FragmentManager?,
            requestKey: String,
            title: String?,
            initialTimestamp: Long,
            is24Format: Boolean,
            isClock: Boolean?
        ) {
            val dialog = RNewTimePickerDialog()
            dialog.timestamp = initialTimestamp
            dialog.is24Format = is24Format
            dialog.title = title
            dialog.isClock = isClock ?: true
            dialog.requestKey = requestKey
            val args = Bundle().apply {
                putBoolean("arg_is_24_format", is24Format)
                putString("arg_title", title)
                putBoolean("arg_is_clock", isClock ?: true)
                putLong("arg_initial_timestamp", initialTimestamp)
                putString("arg_request_key", requestKey)
            }
            dialog.arguments = args
            dialog.show(manager!!, "RNewTimePickerDialog")
        }
    }
}
