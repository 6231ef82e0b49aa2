/*
 * Scales its drawable uniformly until it covers the padded area, anchored at the top-left corner,
 * so any overflow is cut off on the right or at the bottom. The matrix is rebuilt each time the
 * view's frame is set.
 */
package net.selvovex.appointmentsplanner.day

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

class TopCropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    
    init {
        // MATRIX scale type is required for the imageMatrix assigned in configureMatrix to take
        // effect.
        scaleType = ImageView.ScaleType.MATRIX
    }
    
    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        // The matrix is built after the superclass has applied the new bounds, because width and
        // height are read from them.
        super.setFrame(l, t, r, b)
        configureMatrix()
        return true
    }
    
    private fun configureMatrix() {
        val matrix = Matrix()
        
        val viewWidth = width - paddingLeft - paddingRight
        val viewHeight = height - paddingTop - paddingBottom
        
        // Nothing to scale until a drawable with a positive intrinsic size is set.
        val currentDrawable = drawable ?: return
        val drawableWidth = currentDrawable.intrinsicWidth
        val drawableHeight = currentDrawable.intrinsicHeight
        if (drawableWidth <= 0 || drawableHeight <= 0) return
        
        val scale: Float
        
        // Comparing cross products compares the aspect ratios without division: a 200x100 drawable
        // in a 100x100 area gives 20000 > 10000, so the height is matched, the scale is 1, and the
        // 100 surplus pixels of width are cropped on the right.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = viewHeight.toFloat() / drawableHeight.toFloat()
        } else {
            // When the drawable is relatively taller or the ratios are equal, the width is matched
            // and any surplus height is cropped at the bottom.
            scale = viewWidth.toFloat() / drawableWidth.toFloat()
        }
        
        // The matrix has no translation, so the scaled image stays pinned to the top-left corner.
        matrix.setScale(scale, scale)
        imageMatrix = matrix
    }
}
