/*
 * Image view that returns the bitmap colour under a point given in view coordinates. getPointColor
 * undoes the image matrix, clamps the point to the drawable's bounds and scales it to bitmap
 * pixels before reading a single pixel.
 */
package com.wellevia.rhythmlight.widget.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.max
import kotlin.math.min

/**
 *@description: 调色板视图
 */
class ColorPlateView : AppCompatImageView {
    private val TAG = this::class.java.simpleName

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    internal fun getPointColor(point: PointF): Int {
        // The drawable must be a BitmapDrawable; this cast sits outside the try, so any other
        // drawable throws here.
        val bitmapDrawable = drawable as BitmapDrawable
        // 获取屏幕坐标->图片坐标的转换矩阵
        val screenToImageMatrix = Matrix()
        // imageMatrix maps drawable coordinates to view coordinates, so its inverse takes the
        // touch point back into drawable space.
        imageMatrix.invert(screenToImageMatrix)
        // 图片坐标
        val imagePoint = floatArrayOf(
            point.x,
            point.y
        )
        screenToImageMatrix.mapPoints(imagePoint)
        // 获取图片区域
        val imageBound = RectF(bitmapDrawable.bounds)
        val imageWidth = bitmapDrawable.bitmap.width
        val imageHeight = bitmapDrawable.bitmap.height
        // 限制在图像内
        imagePoint[0] = max(
            min(
                imagePoint[0],
                imageBound.right - 1
            ),
            imageBound.left
        )
        // Clamping to right-1 and bottom-1 keeps the scaled index below the bitmap's width and
        // height.
        imagePoint[1] = max(
            min(
                imagePoint[1],
                imageBound.bottom - 1
            ),
            imageBound.top
        )
        // 图片像素坐标
        val colorPoint = floatArrayOf(
            imagePoint[0] / imageBound.right * imageWidth,
            imagePoint[1] / imageBound.bottom * imageHeight,
        )
        // For example, with bounds 600 wide over a 300-pixel bitmap, a mapped x of 450 reads
        // column 450 / 600 * 300 = 225. If getPixel throws, the trace is printed and 0xFFFFFF is
        // returned instead.
        return try {
            bitmapDrawable.bitmap.getPixel(
                colorPoint[0].toInt(),
                colorPoint[1].toInt()
            )
        } catch (e: Exception) {
            e.printStackTrace()
            0xFFFFFF
        }
    }
}
