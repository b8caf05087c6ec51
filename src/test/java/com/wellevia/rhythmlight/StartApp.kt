package com.wellevia.rhythmlight

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellevia.rhythmlight.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start example (not part of the test run): Robolectric, as the Android host, makes the
 * real Application and MainActivity, with the API at -Drhythmlight.api (the stand-in), and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        println("API: " + System.getProperty("rhythmlight.api", "http://api.example"))
        println("Screen: " + activity.javaClass.simpleName)
        print(activity.window.decorView, "")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { print(it.window!!.decorView, "Dialog: ") }
    }

    private fun print(view: View, prefix: String) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(prefix + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), prefix)
    }
}
