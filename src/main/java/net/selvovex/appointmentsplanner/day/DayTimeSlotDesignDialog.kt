/*
 * Lets the user choose between the old and the new design of the day screen with two radio
 * buttons, and stores the choice through setOldStyleEnabled. show() creates the dialog and sets
 * its dismiss callback and day time before showing it. Save writes the preference and, if the
 * value changed and the host is a DayActivity, restarts that activity at the same time. Save and
 * Cancel both dismiss the dialog, and every dismissal runs the callback.
 */
package net.selvovex.appointmentsplanner.day

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.setDialogMaxWidth

class DayTimeSlotDesignDialog : DialogFragment() {

    private var alertDialog: AlertDialog? = null
    private var dialogView: View? = null
    /**
     * Set only through show(). It runs from onDismiss after any dismissal.
     */
    private var dismissCallback: (() -> Unit)? = null
    /**
     * Time at which DayActivity reopens after a design change. When null, the current time is used
     * instead.
     */
    private var selectedTimeMillis: Long? = null

    override fun onStart() {
        super.onStart()
        // Called after super.onStart, by which point the dialog is shown and its window exists.
        setDialogMaxWidth()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissCallback?.invoke()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity!!
        val inflater = activity.layoutInflater
        dialogView = inflater.inflate(R.layout.dialog_day_timeslot_preferences, null)

        val oldRadio = dialogView?.findViewById<RadioButton>(R.id.radio_timeslot_old)
        val newRadio = dialogView?.findViewById<RadioButton>(R.id.radio_timeslot_new)

        // Load saved preference
        val prefs = ApplicationPreferences.getInstance()
        // The radios start from the stored value each time the dialog is created.
        if (prefs.isOldStyleEnabled) {
            oldRadio?.isChecked = true
        } else {
            newRadio?.isChecked = true
        }

        dialogView?.apply {
            // Select New option
            findViewById<View>(R.id.option_timeslot_new)?.setOnClickListener {
                // The radios are checked and unchecked by hand, so tapping the whole option row
                // selects it and only one stays checked.
                selectSecondOption(oldRadio, newRadio, it)
            }

            // Select Old option
            findViewById<View>(R.id.option_timeslot_old)?.setOnClickListener {
                selectFirstOption(oldRadio, newRadio, it)
            }

            // Save button
            findViewById<View>(R.id.button_save)?.setOnClickListener {
                applyDesignChoice(oldRadio, this@DayTimeSlotDesignDialog, it)
            }

            // Cancel button
            findViewById<View>(R.id.button_cancel)?.setOnClickListener {
                dismissDialog(this@DayTimeSlotDesignDialog, it)
            }
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        // The layout carries its own Save and Cancel buttons, so the builder adds none.
        alertDialog = builder.create()
        return alertDialog!!
    }

    companion object {

        fun show(fragmentManager: FragmentManager?, selectedTimeMillis: Long?, callback: () -> Unit) {
            val dialog = DayTimeSlotDesignDialog()
            dialog.dismissCallback = callback
            dialog.selectedTimeMillis = selectedTimeMillis
            // fragmentManager must be non-null, because the !! throws otherwise.
            dialog.show(fragmentManager!!, "DayPreferencesDialog")
        }

        private fun selectSecondOption(oldRadio: RadioButton?, newRadio: RadioButton?, v: View) {
            oldRadio?.isChecked = false
            newRadio?.isChecked = true
        }

        private fun selectFirstOption(oldRadio: RadioButton?, newRadio: RadioButton?, v: View) {
            oldRadio?.isChecked = true
            newRadio?.isChecked = false
        }

        private fun applyDesignChoice(oldRadio: RadioButton?, dialog: DayTimeSlotDesignDialog, v: View) {
            val prefs = ApplicationPreferences.getInstance()
            // Read before saving, so the restart below happens only when the choice actually
            // changed.
            val currentValue = prefs.isOldStyleEnabled
            // Save preference
            if (oldRadio?.isChecked == true) {
                prefs.setOldStyleEnabled(true)
            } else {
                prefs.setOldStyleEnabled(false)
            }
            // Restart the DayActivity when the design changed
            val activity = dialog.activity
            // isAdded and !isRemoving limit the restart to a dialog that is still attached to its
            // activity.
            if (currentValue != prefs.isOldStyleEnabled && dialog.isAdded && !dialog.isRemoving) {
                if (activity is DayActivity) {
                    val timeToUse = dialog.selectedTimeMillis ?: System.currentTimeMillis()
                    // Starts a new DayActivity at the same time and finishes the current one, so
                    // the day screen is rebuilt with the chosen design.
                    DayActivity.start(activity, timeToUse)
                    activity.finish()
                }
            }
            // Dismissing here runs onDismiss and so the callback, after any restart has begun.
            dismissDialog(dialog, v)
        }

        private fun dismissDialog(dialog: DayTimeSlotDesignDialog, v: View) {
            dialog.dismiss()
        }
    }
}
