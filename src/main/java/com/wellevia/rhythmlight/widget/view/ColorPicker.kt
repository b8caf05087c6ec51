/*
 * Colour-wheel picker that stacks a PickerCircleView marker over a ColorPlateView image, both
 * filling the layout inside a 16dp margin. The marker reports touch points through its listener.
 * Each point is turned into a colour by sampling the plate's bitmap; that colour repaints a ring
 * drawn in onDraw, and the matching OnColorPickListener callback fires. Ring geometry is
 * recomputed on every layout from the view's own size.
 */
package com.wellevia.rhythmlight.widget.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.util.ViewUtil
import kotlin.math.min

/**
 *@description: 色环拾色器
 */
class ColorPicker : RelativeLayout, PickerCircleView.OnTouchPointListener {
    private val TAG = this::class.java.simpleName
    private lateinit var imageView: ColorPlateView
    private lateinit var picker: PickerCircleView
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    /**
     * Half the smaller side, set in onLayout; it is zero until the first layout.
     */
    private var radius = 0f
    private var loopPadding = 12f
    private val centerPoint = PointF()
    /**
     * Receives the start, progress and final colours; when it is null, picks only repaint the
     * ring.
     */
    var onColorPickListener: OnColorPickListener? = null

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initView(attrs, defStyleAttr)
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    )

    private fun initView(attrs: AttributeSet?, defStyleAttr: Int) {
        // 只要控件没有背景，就需要调用这行代码 -- 取消默认实现
        setWillNotDraw(false)
        imageView = ColorPlateView(context, attrs, defStyleAttr)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        picker = PickerCircleView(context, attrs, defStyleAttr)
        picker.listener = this
        // 初始化自定义属性
        context.obtainStyledAttributes(attrs, R.styleable.ColorPicker).apply {
            // The stroke width comes from the first attribute of the ColorPicker styleable, or 12
            // px when that attribute is unset.
            paint.strokeWidth = getDimension(0, 12f);
            recycle()
        }
        // 先添加的会被后来者覆盖，所以重要的在下面
        val margin = ViewUtil.dp2px(context, 16f).toInt()
        // Both children share these params, so the picker lies exactly over the plate and a touch
        // point is also a point in the plate.
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT).apply {
            addRule(CENTER_IN_PARENT)
            setMargins(margin, margin, margin, margin)
        }
        addView(imageView, layoutParams)
        addView(picker, layoutParams)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // For example, a 400x300 layout gives radius 150 and centre (150, 150), so the circle
        // touches the left and top edges rather than being centred horizontally.
        radius = min(width, height) / 2f
        centerPoint.apply {
            x = radius
            y = radius
        }
    }

    fun setImage(@DrawableRes id: Int) {
        if (!::imageView.isInitialized) {
            return
        }
        imageView.setImageResource(id)
    }

    /**
     * This is drawn before the children, so the plate and marker cover the ring wherever they
     * overlap it. The stroke is centred on the path: radius 150 with a 12 px stroke spans 132 to
     * 144 from the centre.
     */
    override fun onDraw(canvas: Canvas?) {
        canvas?.drawCircle(
            centerPoint.x,
            centerPoint.y,
            radius - paint.strokeWidth,
            paint
        )
    }

    /**
     * Restores a saved colour and marker position, such as the pair passed to onColorPicked,
     * without calling onColorPickListener here.
     */
    fun initLoopColor(color: Int, point: PointF) {
        paint.color = color
        picker.initPoint(point)
        invalidate()
    }

    /**
     * All three touch phases run the same lookup and repaint and differ only in the callback; only
     * the commit phase passes the point on.
     */
    override fun onDownPoint(point: PointF) {
        val color = imageView.getPointColor(point)
        paint.color = color
        invalidate()
        onColorPickListener?.onStartPicking(color)
    }

    override fun onTouchPoint(point: PointF) {
        val color = imageView.getPointColor(point)
        paint.color = color
        invalidate()
        onColorPickListener?.onColorPicking(color)
    }

    override fun onCommitPoint(point: PointF) {
        val color = imageView.getPointColor(point)
        paint.color = color
        invalidate()
        onColorPickListener?.onColorPicked(color, point)
    }

    interface OnColorPickListener {
        fun onStartPicking(color: Int)
        fun onColorPicking(color: Int)
        fun onColorPicked(color: Int, point: PointF)
    }
}
