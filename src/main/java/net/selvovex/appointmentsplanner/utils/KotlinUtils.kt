package net.selvovex.appointmentsplanner.utils

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue

object KotlinUtils {

    /**
     * Width in pixels of charCount characters of text at textSizeSp in the typeface, measured on
     * digits, which is how time labels are made up.
     */
    fun measureCharWidth(context: Context, charCount: Int, textSizeSp: Float, typeface: Typeface?): Float {
        val paint = Paint()
        paint.typeface = typeface
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics)
        return paint.measureText("0".repeat(charCount))
    }
}
