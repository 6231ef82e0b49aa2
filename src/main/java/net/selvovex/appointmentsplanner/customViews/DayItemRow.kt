package net.selvovex.appointmentsplanner.customViews

import androidx.constraintlayout.widget.ConstraintLayout

class DayItemRow protected constructor() : ConstraintLayout(null, null) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measurement is left entirely to ConstraintLayout; this override adds no sizing rule of
        // its own.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    }
}
