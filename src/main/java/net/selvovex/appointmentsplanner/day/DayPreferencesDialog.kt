/*
 * Shows a dialog with two spinners for the preferred daily size and the appointment difference
 * setting, plus buttons that open the work schedule and the time-slot design dialog. Save writes
 * both values to ApplicationPreferences and posts one fragment result to the parent fragment
 * manager, keyed by the timestamp passed to show. The result can also be posted on dismiss without
 * saving, but only if the old-style preference changed while the dialog was open. The resultSent
 * flag ensures the dismiss path does not post again after a save.
 */
package net.selvovex.appointmentsplanner.day

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.datastore.LastAppointmentDBHelper
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.resolveDurationSeconds
import net.selvovex.appointmentsplanner.utils.setDialogMaxWidth
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleActivity

class DayPreferencesDialog : DialogFragment() {

    private var dailySizeSpinner: Spinner? = null
    private var appDifferenceSpinner: Spinner? = null
    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null
    /**
     * Null when show received no timestamp. In that case the result key ends in -1.
     */
    private var timestamp: Long? = null
    /**
     * This default is read when the fragment is constructed. onCreate replaces it with the
     * argument captured in show, so a recreated dialog still compares against the style that was
     * active when it first opened.
     */
    private var initialClassic: Boolean = ApplicationPreferences.getInstance().isOldStyleEnabled
    /**
     * Set by sendResult and checked in onDismiss, so each dialog instance posts at most one
     * result.
     */
    private var resultSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            if (args.containsKey(ARG_TIMESTAMP)) {
                timestamp = args.getLong(ARG_TIMESTAMP)
            }
            initialClassic = args.getBoolean(ARG_INITIAL_CLASSIC, ApplicationPreferences.getInstance().isOldStyleEnabled)
        }
    }

    override fun onStart() {
        super.onStart()
        setDialogMaxWidth()
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        if (!resultSent) {
            val currentClassic = ApplicationPreferences.getInstance().isOldStyleEnabled
            // The saved spinner values are not compared here. Only a style toggle made through the
            // time-slot design dialog leads to a result on this path.
            if (initialClassic != currentClassic) {
                // The style changed while the dialog was open but it was closed without saving:
                // still send the result.
                sendResult(
                    changed = false,
                    dailySize = ApplicationPreferences.getInstance().dailySize,
                    appDifference = ApplicationPreferences.getInstance().appDifferenceFormat
                )
            }
        }
        // The result is posted before super.onDismiss runs, while the fragment is still attached
        // to its parent fragment manager.
        super.onDismiss(dialog)
    }

    private fun sendResult(changed: Boolean, dailySize: Int, appDifference: Int) {
        val prefs = ApplicationPreferences.getInstance()
        // A listener registered on the same manager under resultKey with the same timestamp
        // receives this bundle. Listeners for other timestamps do not. The current-classic entry
        // is read at send time, while the initial-classic entry is the value captured at open.
        parentFragmentManager.setFragmentResult(
            resultKey(timestamp),
            bundleOf(
                KEY_RESULT_CHANGED to changed,
                KEY_RESULT_INITIAL_CLASSIC to initialClassic,
                KEY_RESULT_CURRENT_CLASSIC to prefs.isOldStyleEnabled,
                KEY_RESULT_SELECTED_DAILY_SIZE to dailySize,
                KEY_RESULT_SELECTED_APP_DIFFERENCE to appDifference
            )
        )
        resultSent = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())

        val inflater = requireActivity().layoutInflater
        dialogView = inflater.inflate(R.layout.dialog_day_preferences, null)
            ?.apply {
                val preferences = ApplicationPreferences.getInstance()
                // The week-day divider is made visible only for the new style. In old style it
                // keeps the visibility set in the layout.
                if (!preferences.isOldStyleEnabled) {
                    findViewById<View>(R.id.dialogDayLayoutWeekDayDivider)?.visibility = View.VISIBLE
                }

                dailySizeSpinner = findViewById(R.id.dialogDayPreferencesDailySizeSpinner)
                val dailySizes = this@DayPreferencesDialog.resources.getStringArray(R.array.preferences_array_daySize)
                val sizeAdapter = ArrayAdapter(requireActivity(), R.layout.view_simple_spinner_item_day, dailySizes)
                sizeAdapter.setDropDownViewResource(R.layout.view_simple_spinner_dropdown_item_day)
                // Stored sizes above 2 are reset to 1 and written back at once, before any button
                // is pressed. For example, a stored 4 becomes 1 even if the dialog is then
                // cancelled. Spinner positions 0 to 2 map directly to stored sizes.
                if (preferences.dailySize > 2) {
                    preferences.dailySize = 1
                }
                dailySizeSpinner?.adapter = sizeAdapter
                dailySizeSpinner?.setSelection(preferences.dailySize)
                // Unlike the difference spinner below, which reuses the captured index, this
                // posted callback reads dailySize from preferences again.
                dailySizeSpinner?.post {
                    // restore selection after the layout is completed
                    dailySizeSpinner?.setSelection(ApplicationPreferences.getInstance().dailySize)
                }

                dailySizeSpinner?.onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {}
                    }


                appDifferenceSpinner = findViewById(R.id.dialogDayPreferencesAppDifferenceSpinner)
                val appDifferenceDays = this@DayPreferencesDialog.resources.getStringArray(R.array.preferences_array_day)
                val dayAdapter = ArrayAdapter(
                    requireActivity(),
                    R.layout.view_simple_spinner_item_day,
                    appDifferenceDays
                )
                dayAdapter.setDropDownViewResource(R.layout.view_simple_spinner_dropdown_item_day)
                // Converts the stored format into a spinner position. onSaveClicked uses
                // mapWeekPosition to convert the selected position back.
                val appDifferenceFormat = preferences.toWeekdayIndex(preferences.appDifferenceFormat)
                appDifferenceSpinner?.adapter = dayAdapter
                appDifferenceSpinner?.setSelection(appDifferenceFormat)
                appDifferenceSpinner?.post {
                    // restore selection after the layout is completed
                    appDifferenceSpinner?.setSelection(appDifferenceFormat)
                }

                appDifferenceSpinner?.onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {}
                    }
            }

        // Each listener is attached only if its view exists in the inflated layout.
        dialogView?.findViewById<View>(R.id.wsButton)?.setOnClickListener {
            openWorkSchedule()
        }
        dialogView?.findViewById<View>(R.id.saveButton)?.setOnClickListener { onSaveClicked(it) }
        dialogView?.findViewById<View>(R.id.cancelButton)?.setOnClickListener { onCancelClicked(it) }
        dialogView?.findViewById<View>(R.id.dialogDayPreferencesTimeslotDesignBtn)?.setOnClickListener { showTimeSlotDesignDialog(it) }

        // The button title is chosen by the style active when the dialog is created. It is not
        // updated if the style changes later.
        if (ApplicationPreferences.getInstance().isOldStyleEnabled) {
            (dialogView?.findViewById<View>(R.id.dialogDayPreferencesTimeslotDesignBtnTitle) as TextView).text =
                getString(R.string.day_customise)
        } else {
            (dialogView?.findViewById<View>(R.id.dialogDayPreferencesTimeslotDesignBtnTitle) as TextView).text =
                getString(R.string.preferences_button_timeslot_design_title)
        }

        builder.setView(dialogView)

        alertDialog = builder.create()
        // create() always returns a dialog, so the non-null assertion holds.
        return alertDialog!!
    }

    private fun openWorkSchedule() {
        val intent = Intent(activity, WorkScheduleActivity::class.java)
        activity?.startActivity(intent)
    }

    private fun onSaveClicked(view: View) {
        // The spinner position is stored directly as the daily size. The stored value is used only
        // when the spinner was not bound.
        val dailySizePosition = dailySizeSpinner?.selectedItemPosition
            ?: ApplicationPreferences.getInstance().dailySize

        val preferences = ApplicationPreferences.getInstance()
        preferences.dailySize = dailySizePosition

        val oldAppDifferenceFormat = preferences.appDifferenceFormat
        // If the spinner is missing, position 0 is mapped instead.
        val newAppDifferenceFormat = preferences.mapWeekPosition(appDifferenceSpinner?.selectedItemPosition ?: 0)

        // The stored format and the last appointment are updated only when the mapped value
        // differs from the stored one. Saving with the same selection leaves both untouched and
        // sends changed=false.
        val appDifferenceChanged = oldAppDifferenceFormat != newAppDifferenceFormat
        if (appDifferenceChanged){
            preferences.appDifferenceFormat = newAppDifferenceFormat
            val lastAppointment = LastAppointmentDBHelper.getInstance().lastAppointment
            // Resets the last appointment's duration to the value resolved from 0 and stores it
            // through the same helper.
            lastAppointment.duration = 0L.resolveDurationSeconds()
            LastAppointmentDBHelper.getInstance().saveAppointment(lastAppointment)
        }

        // This must run before dismiss so that resultSent is already true when onDismiss runs,
        // which stops a second result from being posted.
        sendResult(
            changed = appDifferenceChanged,
            dailySize = dailySizePosition,
            appDifference = preferences.appDifferenceFormat
        )
        dismiss()
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun showTimeSlotDesignDialog(view: View) {
        val manager = requireActivity().supportFragmentManager
        // Uses the activity's fragment manager rather than this dialog's parent manager. The
        // timestamp is forwarded, and the completion callback does nothing.
        DayTimeSlotDesignDialog.show(manager, timestamp) { }
    }

    companion object {
        /**
         * A null manager returns without showing anything. The current style is captured into the
         * arguments here, at show time.
         */
        fun show(manager: FragmentManager?, timestamp: Long?) {
            if (manager == null) {
                return
            }
            val dialog = DayPreferencesDialog().apply {
                arguments = bundleOf(
                    ARG_INITIAL_CLASSIC to ApplicationPreferences.getInstance().isOldStyleEnabled
                ).apply {
                    timestamp?.let { putLong(ARG_TIMESTAMP, it) }
                }
                // Sets the field directly as well as through the arguments. After recreation, only
                // the argument read in onCreate restores it.
                setTimestamp(timestamp)
            }
            dialog.show(manager, "DayPreferencesDialog")
        }

        /**
         * For example, timestamp 1000 gives "day_preferences_result_1000", and null gives
         * "day_preferences_result_-1".
         */
        fun resultKey(timestamp: Long?): String = "day_preferences_result_${timestamp ?: -1L}"

        const val KEY_RESULT_CHANGED = "day_preferences_result_difference_changed"
        const val KEY_RESULT_INITIAL_CLASSIC = "day_preferences_result_initial_classic"
        const val KEY_RESULT_CURRENT_CLASSIC = "day_preferences_result_current_classic"
        const val KEY_RESULT_SELECTED_DAILY_SIZE = "day_preferences_result_selected_daily_size"
        const val KEY_RESULT_SELECTED_APP_DIFFERENCE = "day_preferences_result_selected_app_difference"
        private const val ARG_TIMESTAMP = "arg_timestamp"
        private const val ARG_INITIAL_CLASSIC = "arg_initial_classic"

        private fun DayPreferencesDialog.setTimestamp(timestamp: Long?) {
            this.timestamp = timestamp
        }
    }
}
