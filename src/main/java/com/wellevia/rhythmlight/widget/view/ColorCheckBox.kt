/*
 * Check box whose background is recoloured through a colour-matrix filter. It remembers the chosen
 * colour, which starts as the background tint's default colour.
 */
package com.wellevia.rhythmlight.widget.view

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.util.AttributeSet
import com.google.android.material.checkbox.MaterialCheckBox

/**
 * @description: 选择颜色复选按键
 */
class ColorCheckBox : MaterialCheckBox {
    private var pickedColor = 0
    private val TAG = this::class.java.simpleName
    private val colorMatrix = FloatArray(20) { 0f }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        initView(attrs, defStyleAttr)
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    fun getPickedColor(): Int {
        return pickedColor
    }

    private fun initView(attrs: AttributeSet?, defStyleAttr: Int) {
        // Transparent when no background tint is set.
        pickedColor = backgroundTintList?.defaultColor ?: Color.TRANSPARENT
    }

    fun setPickedColor(color: Int) {
        pickedColor = color
        val checkDrawable = this.background
        // 颜色矩阵只保留平移分量，使背景显示为选中的颜色
        colorMatrix[4] = Color.red(color).toFloat()
        colorMatrix[9] = Color.green(color).toFloat()
        colorMatrix[14] = Color.blue(color).toFloat()
        // The scale entries stay 0, so every output pixel is the picked R, G and B with alpha 255,
        // whatever the source pixel was; for example, 0xFF3366 paints each pixel as 255, 51, 102,
        // fully opaque.
        colorMatrix[19] = 255f
        checkDrawable.colorFilter = ColorMatrixColorFilter(colorMatrix)
    }
}
