/*
 * Draws one coloured ring whose size and stroke width come from XML attributes. The constructor
 * reads both values once. Measurement turns the size into the view's bounds, and onDraw strokes a
 * full circle inset so the stroke stays inside them, using whatever color holds at draw time.
 */
package com.wellevia.rhythmlight.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.util.ViewUtil

class AkitaLoadingImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                      defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr){

    private val TAG = this.javaClass.simpleName
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var strokeWidth = 0f // 画笔宽度
    private var viewSize = 0f       // 控件大小（矩形边长）
    /**
     * Read on each onDraw, so a new value shows at the next redraw.
     */
    var color = 0xFF000000.toInt()  // 颜色

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.AkitaLoadingView)
        if (array != null) {
            // 宽度
            strokeWidth = array.getDimension(1, ViewUtil.dp2px(context, 12f))
            // 控件大小
            viewSize = array.getDimension(0, ViewUtil.dp2px(context, 42f))
            array.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The sizes from super.onMeasure are replaced. Width and height are computed separately,
        // so mismatched specs give a non-square view.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec))
    }

    private fun measureWidth(measureSpec: Int): Int {
        // For example, viewSize 126px gives 100 under AT_MOST 100, 300 under EXACTLY 300, and
        // stays 126 under UNSPECIFIED.
        var result = viewSize.toInt()
        val mode = View.MeasureSpec.getMode(measureSpec)
        val size = View.MeasureSpec.getSize(measureSpec)

        when (mode) {
            View.MeasureSpec.EXACTLY -> result = size
            View.MeasureSpec.AT_MOST -> result = Math.min(result, size)
            View.MeasureSpec.UNSPECIFIED -> {}
        }

        return result
    }

    /**
     * Same as the width.
     */
    private fun measureHeight(measureSpec: Int): Int {
        var result = viewSize.toInt()
        val mode = View.MeasureSpec.getMode(measureSpec)
        val size = View.MeasureSpec.getSize(measureSpec)

        when (mode) {
            View.MeasureSpec.EXACTLY -> result = size
            View.MeasureSpec.AT_MOST -> result = Math.min(result, size)
            View.MeasureSpec.UNSPECIFIED -> {}
        }

        return result
    }

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height

        // 设置画笔
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = color
        // The stroke is centred on the path, so insetting by half its width keeps it in bounds:
        // with w = h = 42 and strokeWidth 12, the oval spans 6..36 and the ring covers 0..42.
        val rectF = RectF(strokeWidth / 2, strokeWidth / 2,
            w - strokeWidth / 2, h - strokeWidth / 2)
        canvas.drawArc(rectF, 0f, 360f, true, paint)
    }
}
