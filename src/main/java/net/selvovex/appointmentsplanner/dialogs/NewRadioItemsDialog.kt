/*
 * Shows a single-choice list in a custom AlertDialog layout and reports the chosen position
 * through callbacks. showDefaultRadioDialog supplies OK and Cancel labels with no cancel callback,
 * then delegates to showRadioDialog. That method adds one RadioButton per item to the layout's
 * RadioGroup and wires the layout's own confirm and cancel buttons. Confirm reports the checked
 * index when one exists; the cancel button and back-press cancellation invoke onCancel when it is
 * given.
 */
package net.selvovex.appointmentsplanner.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import net.selvovex.appointmentsplanner.R

object NewRadioItemsDialog {

    /**
     * The index is the checked button's position among the group's children, which equals its
     * position in items when the layout's group starts empty, because buttons are added in list
     * order. With nothing checked the callback is skipped, but the dialog still closes.
     */
    private fun onConfirmClick(radiosGroup: RadioGroup, onItemSelected: (Int) -> Unit, dialog: Dialog, v: View) {
        val checkedId = radiosGroup.checkedRadioButtonId
        val index = if (checkedId != -1) radiosGroup.indexOfChild(radiosGroup.findViewById(checkedId)) else -1
        if (index != -1) onItemSelected(index)
        dialog.dismiss()
    }

    /**
     * The dialog is dismissed rather than cancelled, so the cancel listener does not fire and
     * onCancel runs once.
     */
    private fun onCancelClick(onCancel: (() -> Unit)?, dialog: Dialog, v: View) {
        onCancel?.invoke()
        dialog.dismiss()
    }

    /**
     * Reached through back-press cancellation; touches outside are disabled before showing.
     */
    private fun onDialogCancel(onCancel: (() -> Unit)?, dialogInterface: DialogInterface) {
        onCancel?.invoke()
    }

    fun showDefaultRadioDialog(
        context: Context,
        title: String?,
        subtitle: String?,
        items: List<String>,
        checkedIndex: Int,
        onItemSelected: (Int) -> Unit
    ) {
        showRadioDialog(
            context = context,
            title = title,
            subtitle = subtitle,
            items = items,
            checkedIndex = checkedIndex,
            positiveButtonText = context.getString(R.string.ok),
            negativeButtonText = context.getString(R.string.cancel),
            onItemSelected = onItemSelected,
            onCancel = null
        )
    }

    fun showRadioDialog(
        context: Context,
        title: String?,
        subtitle: String?,
        items: List<String>,
        checkedIndex: Int,
        positiveButtonText: String,
        negativeButtonText: String,
        onItemSelected: (Int) -> Unit,
        onCancel: (() -> Unit)?
    ) {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogCustomTheme)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.radio_dialog_button, null, false)

        val txtHeader = dialogView.findViewById<TextView>(R.id.titleText)
        txtHeader.text = title

        val iconView = dialogView.findViewById<AppCompatImageView>(R.id.radioIcon)
        // Without a title the header text is hidden and the icon shows in its place.
        if (title == null) {
            iconView.visibility = View.VISIBLE
            txtHeader.visibility = View.GONE
        }

        val txtSubtitle = dialogView.findViewById<TextView>(R.id.subTitleText)
        if (subtitle != null) {
            txtSubtitle.text = subtitle
            txtSubtitle.visibility = View.VISIBLE
        } else {
            txtSubtitle.visibility = View.GONE
        }

        val radiosGroup = dialogView.findViewById<RadioGroup>(R.id.radioGroup1)

        items.forEachIndexed { index, text ->
            val radioButton = RadioButton(context).apply {
                // Each button needs a unique id so the RadioGroup can keep a single selection and
                // report checkedRadioButtonId.
                id = View.generateViewId()
                this.text = text
                // A checkedIndex outside 0 until items.size leaves every button unchecked.
                isChecked = index == checkedIndex
                // getDimension returns pixels while this property takes scaled units, so dividing
                // by density converts back; for example, 48 px at density 3.0 sets 16.
                textSize = context.resources.getDimension(R.dimen.heading_size_larger) / context.resources.displayMetrics.density
            }
            val params = RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(context.resources.getDimensionPixelSize(R.dimen.margin_medium),
                context.resources.getDimensionPixelSize(R.dimen.margin_medium),
                context.resources.getDimensionPixelSize(R.dimen.margin_medium),
                context.resources.getDimensionPixelSize(R.dimen.margin_medium))
            radiosGroup.addView(radioButton, params)
        }

        val buttonPositive = dialogView.findViewById<Button>(R.id.buttonConfirm)
        buttonPositive.text = positiveButtonText
        val buttonNegative = dialogView.findViewById<Button>(R.id.buttonCancel)
        buttonNegative.text = negativeButtonText

        builder.setView(dialogView)
        val dialog = builder.create()

        // Listeners are attached after create so they can close over the built dialog they
        // dismiss.
        buttonPositive.setOnClickListener {
            onConfirmClick(radiosGroup, onItemSelected, dialog, it)
        }

        buttonNegative.setOnClickListener {
            onCancelClick(onCancel, dialog, it)
        }

        dialog.setOnCancelListener {
            onDialogCancel(onCancel, it)
        }

        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
}
