/*
 * Shows a bottom sheet of color swatches and hands the tapped swatch's tag string to the caller's
 * callback. The public entry points pick one of two layouts and then walk a fixed child structure.
 * The root's first child holds swatch rows at indexes 1 to 4, plus rows 5 to 7 when extras are
 * shown, and every view in those rows shares one click listener. A tap reports the tag and
 * dismisses the sheet, while the cancel button only dismisses it.
 */
package net.selvovex.appointmentsplanner.dialogs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialog
import net.selvovex.appointmentsplanner.R

internal object TextColorDialog {

    /**
     * Each swatch's tag carries the value passed back. The callback runs before dismiss, so the
     * caller receives the value while the sheet is still open and it closes right after.
     */
    private fun onColorClicked(
        callback: (String) -> Unit,
        dialog: BottomSheetDialog,
        v: View
    ) {
        callback(v.tag.toString())
        dialog.dismiss()
    }

    private fun dismissOnClick(dialog: BottomSheetDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Uses the shorter layout, whose rows stop at index 4.
     */
    fun show(activity: Activity, callback: (String) -> Unit) {
        showWithExtras(activity, false, callback)
    }

    fun showWithExtras(activity: Activity, withExtras: Boolean, callback: (String) -> Unit) {
        val dialog = BottomSheetDialog(activity)
        val layout: ViewGroup = if (withExtras) {
            activity.layoutInflater.inflate(R.layout.dialog_bottom_sheet_text_color, null) as ViewGroup
        } else {
            activity.layoutInflater.inflate(R.layout.dialog_bottom_sheet_text_color_no_extras, null) as ViewGroup
        }

        val onClick = View.OnClickListener {
            onColorClicked(callback, dialog, it)
        }
        // Child 0 of this container is not wired here; swatch rows start at index 1.
        val layout1 = layout.getChildAt(0) as ViewGroup//linear
        var layout2 = layout1.getChildAt(1) as ViewGroup//first row
        for (i in 0 until layout2.childCount) {
            layout2.getChildAt(i).setOnClickListener(onClick)
        }

        layout2 = layout1.getChildAt(2) as ViewGroup//2nd row
        for (i in 0 until layout2.childCount) {
            layout2.getChildAt(i).setOnClickListener(onClick)
        }

        layout2 = layout1.getChildAt(3) as ViewGroup//3rd row
        for (i in 0 until layout2.childCount) {
            layout2.getChildAt(i).setOnClickListener(onClick)
        }

        layout2 = layout1.getChildAt(4) as ViewGroup//4th row
        for (i in 0 until layout2.childCount) {
            layout2.getChildAt(i).setOnClickListener(onClick)
        }

        if(withExtras) {
            // If the layout holds fewer children, or one of them is not a ViewGroup, the throw is
            // caught and any later extras rows get no listener.
            try {
                layout2 = layout1.getChildAt(5) as ViewGroup//extras 1st row
                for (i in 0 until layout2.childCount) {
                    layout2.getChildAt(i).setOnClickListener(onClick)
                }

                layout2 = layout1.getChildAt(6) as ViewGroup//2nd row
                for (i in 0 until layout2.childCount) {
                    layout2.getChildAt(i).setOnClickListener(onClick)
                }

                layout2 = layout1.getChildAt(7) as ViewGroup//3rd row
                for (i in 0 until layout2.childCount) {
                    layout2.getChildAt(i).setOnClickListener(onClick)
                }
            }catch (e : Throwable){}
        }

        layout1.findViewById<View>(R.id.cancelButton).setOnClickListener {
            dismissOnClick(dialog, it)
        }

        dialog.setContentView(layout)
        dialog.show()
    }
}
