package com.wellevia.rhythmlight.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the main looper's clock run on, so layout passes and animations finish. */
internal fun settle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** One finger event on a view, in the view's own coordinates. */
internal fun View.touch(action: Int, x: Float, y: Float): Boolean {
    val now = SystemClock.uptimeMillis()
    val event = MotionEvent.obtain(now, now, action, x, y, 0)
    return dispatchTouchEvent(event).also { event.recycle() }
}

/**
 * Picks a row of the wheel as its settling after a drag does: it becomes the current item and the
 * listener the app registered hears of it. (Under Robolectric's legacy graphics text has no height,
 * so the wheel cannot be dragged by touch.)
 */
internal fun WheelView.pick(index: Int) {
    currentItem = index
    val listener = WheelView::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(this)
    (listener as OnItemSelectedListener).onItemSelected(currentItem)
    settle()
}
