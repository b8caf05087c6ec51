package com.wellevia.rhythmlight.util

import android.app.Activity
import android.content.Context

object ViewUtil {
    fun dp2px(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    /**
     * Dims (alpha below 1) or restores the activity's window behind a popup.
     */
    fun setBackgroundAlpha(activity: Activity, alpha: Float) {
        activity.window.attributes = activity.window.attributes.apply { this.alpha = alpha }
    }
}
