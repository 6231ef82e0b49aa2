/*
 * Shows a modal dialog with a title and one checkbox, and calls callBack with the new state only
 * if the user changed it. Confirm reports a change, and so does cancelling with back. The cancel
 * button only dismisses, which does not fire the cancel listener, so nothing is reported.
 */
package net.selvovex.appointmentsplanner.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView

import net.selvovex.appointmentsplanner.R

object CheckboxDialog {

    fun show(context: Context, title: String?, checkboxText: String?, checked: Boolean, callBack: (Boolean) -> Unit) {
        val builder = AlertDialog.Builder(context, R.style.AppTheme_AlertDialog)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_checkbox, null, false)

        val alertDialogTitle = view.findViewById<TextView>(R.id.title)
        alertDialogTitle.text = title
        val additionalIcon = view.findViewById<AppCompatImageView>(R.id.additionalIcon)
        // With no title, the extra icon takes the title's place.
        if(title == null) {
            additionalIcon.visibility = View.VISIBLE
            alertDialogTitle.visibility = View.GONE
        }
        val checkbox = view.findViewById<CheckBox>(R.id.checkBox)
        checkbox.text = checkboxText
        checkbox.isChecked = checked
        // Applies the same state again once the view runs its queued work.
        checkbox.post { checkbox.isChecked = checked }

        builder.setView(view)
        val dialog = builder.create()

        val cancel = view.findViewById<View>(R.id.cancel)
        val confirm = view.findViewById<View>(R.id.confirm)

        cancel.setOnClickListener { dialog.dismiss() }
        confirm.setOnClickListener {
            if (checked != checkbox.isChecked) {
                callBack(checkbox.isChecked)
            }
            dialog.dismiss()
        }

        // Back press reaches here. Outside touches cannot, because they are disabled below.
        dialog.setOnCancelListener {
            if (checked != checkbox.isChecked) {
                callBack(checkbox.isChecked)
            }
        }

        dialog.setCanceledOnTouchOutside(false)

        dialog.show()
    }

}
