package net.selvovex.appointmentsplanner.utils

import android.util.TypedValue
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Called from a dialog's onStart, once its window exists: the dialog takes 90% of the screen
 * width, but never more than 560dp, and keeps the height its content needs. Java calls it as
 * DialogSizingExtensionsKt.setDialogMaxWidth(this).
 */
fun DialogFragment.setDialogMaxWidth() {
    val window = dialog?.window ?: return
    val metrics = resources.displayMetrics
    val maxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 560f, metrics).toInt()
    val width = minOf((metrics.widthPixels * 0.9f).toInt(), maxWidth)
    window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
}
