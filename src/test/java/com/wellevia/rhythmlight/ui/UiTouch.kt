package com.wellevia.rhythmlight.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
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
 * Drags the wheel towards the row as a finger does, a row's height being guessed and corrected
 * from where the wheel settles, until it settles on the row; the wheel tells the listener the app
 * registered.
 */
internal fun WheelView.pick(index: Int) {
    var row = 20f
    repeat(12) {
        if (currentItem == index) return
        val before = currentItem
        val dy = (index - before) * row
        touch(MotionEvent.ACTION_DOWN, width / 2f, height / 2f)
        touch(MotionEvent.ACTION_MOVE, width / 2f, height / 2f - dy)
        touch(MotionEvent.ACTION_UP, width / 2f, height / 2f - dy)
        settle()
        if (currentItem == before) row *= 1.5f
        else if (currentItem != index && (index - currentItem > 0) != (index - before > 0)) row /= 1.5f
    }
}
