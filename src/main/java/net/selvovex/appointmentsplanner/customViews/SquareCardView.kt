/*
 * A CardView that passes its width spec as the height spec as well, so it is measured square
 * whenever that spec is exact.
 */
package net.selvovex.appointmentsplanner.customViews

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView

class SquareCardView(context: Context, attrs: AttributeSet) : CardView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)

    }
}
