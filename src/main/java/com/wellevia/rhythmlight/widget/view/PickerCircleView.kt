/*
 * A circular touch picker that draws a stroked ring at the current touch point and reports that
 * point to a listener. Touches that start outside the inscribed circle are refused, and moves that
 * leave it are projected onto its edge. Layout sets the center and usable radius, and it restores
 * any point stored earlier by initPoint. The listener gets down, move and commit callbacks, all
 * with the same reused PointF.
 */
package com.wellevia.rhythmlight.widget.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.util.JLog
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

class PickerCircleView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
    View(context, attrs, defStyleAttr, defStyleRes) {

    private val TAG = PickerCircleView::class.java.simpleName

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var radius = 24f
    private var needShadow = false
    private var viewRadius = 0f

    private val centerPoint = PointF()
    private val touchPoint = PointF()
    /**
     * This single object is passed to every listener call, so a listener that keeps it will see it
     * change on later touches.
     */
    private val callbackPoint = PointF()
    /**
     * Stays null until initPoint receives a real point; onLayout then places the ring there
     * instead of at the center.
     */
    private var initPointF : PointF ?= null

    internal var listener : OnTouchPointListener?= null

    init {
        paint.style = Paint.Style.STROKE
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    init {
        initView(attrs, defStyleAttr)
    }

    private fun initView(attrs: AttributeSet?, defStyleAttr: Int) {
        // Attributes are read by position, with defaults of white, a 6 px stroke, a 24 px ring
        // radius and no shadow.
        val array = context.obtainStyledAttributes(attrs, R.styleable.ColorPicker)
        paint.color = array.getColor(1, Color.WHITE)
        paint.strokeWidth = array.getDimension(4, 6f)
        radius = array.getDimension(3, 24f)
        needShadow = array.getBoolean(2, false)
        array.recycle()

        if (needShadow) {
            paint.setShadowLayer(8f, 2f, 8f, Color.GRAY);
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Both center coordinates come from the width, so a 300 px wide view has its center at
        // (150,150) and a usable radius of 147.
        viewRadius = width / 2f
        centerPoint.x = viewRadius
        centerPoint.y = viewRadius
        // keep the circle a few pixels inside the view edge
        viewRadius -= 3f
        if (initPointF == null) {
            touchPoint.set(centerPoint)
        } else {
            touchPoint.set(initPointF!!)
            invalidate()
        }
    }

    internal fun initPoint(point: PointF) {
        JLog.E(TAG, "[initPoint]->" + point)
        // The pair (-1,-1) moves the ring to the center without storing anything, but an earlier
        // stored point stays and the next layout reapplies it.
        if (point.x == -1f && point.y == -1f) {
            touchPoint.set(centerPoint)
        } else {
            if (initPointF == null) {
                initPointF = PointF()
            }
            initPointF!!.set(point)
            touchPoint.set(point)
        }

        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawCircle(touchPoint.x, touchPoint.y, radius, paint)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.apply {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    val x = abs(this.x - centerPoint.x)
                    val y = abs(this.y - centerPoint.y)
                    val dis = sqrt(x.pow(2) + y.pow(2))
                    // Returning false on ACTION_DOWN declines the gesture, so this view gets no
                    // move or up events for that touch.
                    if (dis > viewRadius) {
                        return false
                    }

                    touchPoint.x = this.x
                    touchPoint.y = this.y
                    callbackPoint.set(touchPoint)
                    listener?.onDownPoint(callbackPoint)
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    val x = abs(this.x - centerPoint.x)
                    val y = abs(this.y - centerPoint.y)
                    val dis = sqrt(x.pow(2) + y.pow(2))
                    if (dis > viewRadius) {
                        // clamp the point onto the circle's edge
                        val sin = x / dis
                        val cos = y / dis

                        touchPoint.x = when {
                            this.x > centerPoint.x -> centerPoint.x + sin * viewRadius
                            this.x < centerPoint.x -> centerPoint.x - sin * viewRadius
                            else -> centerPoint.x
                        }

                        touchPoint.y = when {
                            this.y > centerPoint.y -> centerPoint.y + cos * viewRadius
                            this.y < centerPoint.y -> centerPoint.y - cos * viewRadius
                            else -> centerPoint.y
                        }
                    } else {
                        touchPoint.x = this.x
                        touchPoint.y = this.y
                    }

                    callbackPoint.set(touchPoint)
                    listener?.onTouchPoint(callbackPoint)
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // Commits the last point set by down or move; the up position itself is not
                    // used.
                    listener?.onCommitPoint(callbackPoint)
                    return true
                }
            }
        }

        // Other actions, such as cancel, go to the default View handling.
        return super.onTouchEvent(event)
    }

    /**
     * The callbacks arrive in the order down, any number of moves, then commit for each accepted
     * gesture.
     */
    interface OnTouchPointListener {
        fun onDownPoint(point: PointF)
        fun onTouchPoint(point: PointF)
        fun onCommitPoint(point: PointF)
    }
}
