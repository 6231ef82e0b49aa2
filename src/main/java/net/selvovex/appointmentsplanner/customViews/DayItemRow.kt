/*
 * A ConstraintLayout subclass for a row; its onMeasure override only calls the parent's
 * measurement and changes nothing about the result.
 */
package net.selvovex.appointmentsplanner.customViews

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

class DayItemRow(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    }
}
