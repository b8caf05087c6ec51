/*
 * Builds a vertical navigation button on top of a checkable LinearLayout, with an image placed
 * above a single-line text. initView passes the XML attributes and default style to both children,
 * so each child applies the attributes it understands. It then reads the gap between the two from
 * the theme and applies it as the text's top margin. The finished view is clickable.
 */
package com.wellevia.rhythmlight.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.wellevia.rhythmlight.util.ViewUtil

/**
 * 自定义导航按键
 */
class JoshuaNavButton : CheckableLinearLayout {
    private val TAG = javaClass.simpleName

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : this(context, attrs, defStyleAttr, 0)

    override fun initView(attrs: AttributeSet?, defStyleAttr: Int) {
        orientation = VERTICAL
        isClickable = true
        // Both children receive the button's own attrs, so attributes such as src or text are
        // applied by whichever child reads them.
        val imgView = AppCompatImageView(context, attrs, defStyleAttr)
        val txtView = AppCompatTextView(context, attrs, defStyleAttr)
        txtView.isSingleLine = true
        var drawablePadding = ViewUtil.dp2px(context, 3f)
        val requestedAttr = intArrayOf(
            android.R.attr.textSize,
            android.R.attr.text,

            android.R.attr.textColor,
            android.R.attr.textStyle,
            android.R.attr.icon,
            android.R.attr.src,
            android.R.attr.drawablePadding,
            android.R.attr.gravity,
            android.R.attr.padding,
            android.R.attr.paddingVertical,
            android.R.attr.paddingTop,
            android.R.attr.paddingRight,
            android.R.attr.paddingLeft,
            android.R.attr.paddingHorizontal,
            android.R.attr.paddingBottom,

            android.R.attr.orientation
        )
        // This overload reads the listed attributes from the context's theme, not from attrs; the
        // loop below uses only drawablePadding, and the other entries are read and ignored.
        val requestedAttrTypedArray = context.obtainStyledAttributes(requestedAttr)
        for (i in requestedAttr.indices) {
            when (requestedAttr[i]) {
                android.R.attr.drawablePadding -> {
                    // The loop always reaches this entry, so the 3dp set above is always replaced,
                    // either by the theme's value or, when the theme has none, by 5dp.
                    drawablePadding =
                        requestedAttrTypedArray.getDimension(i, ViewUtil.dp2px(context, 5f))
                }
            }
        }
        requestedAttrTypedArray.recycle()

        // 添加图片
        val imgParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(imgView, imgParams)
        // 添加文本
        val txtParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        txtParams.topMargin = drawablePadding.toInt()
        addView(txtView, txtParams)
    }
}
