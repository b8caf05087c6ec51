/*
 * Tests of the Mode tab. Each test reaches the tab through the Music tab and compares sent() with
 * the payloads built by mode and fantasy. The wheel is turned with pick, which drags it like a
 * finger. The spinner selects the list of modes, the two seek bars set delay and brightness, and
 * the chosen type, index, speed and brightness are read back from prefs. Leaving the tab sends
 * mode 0, and reopening restores the kept values.
 */
package com.wellevia.rhythmlight.ui.mode

import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.contrarywind.view.WheelView
import com.wellevia.rhythmlight.AppTest
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.ui.MainActivity
import com.wellevia.rhythmlight.ui.pick
import com.wellevia.rhythmlight.ui.settle
import com.wellevia.rhythmlight.ui.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer

class ModeFragmentTest : AppTest() {
    private lateinit var activity: MainActivity

    /** Opens the Mode tab, having first passed the Music tab (which sends its finish wave once). */
    private fun openModeTab() {
        bluetooth(true)
        // Gives every data source a 60 000 ms length and no preparation delay, so the Music tab's
        // player can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        activity.findViewById<View>(R.id.radio_music).performClick()
        settle()
        activity.findViewById<View>(R.id.radio_mode).performClick()
        settle()
    }

    /**
     * Searches inside ModeFragment's own view, so ids that other screens also use, such as
     * seeker_brightness, resolve to this tab's views.
     */
    private fun <T : View> view(id: Int): T =
        activity.supportFragmentManager.fragments.first { it is ModeFragment }.requireView().findViewById(id)

    /** CmdMode's payload: 0xFF, 0x45, 0x4F, mode, 1, 0, 0xFF, brightness, speed (the delay). */
    private fun mode(m: Int, delay: Int, brightness: Int) = listOf(0xFF, 0x45, 0x4F, m, 1, 0, 0xFF, brightness, delay)

    /** CmdModeFantasy's payload: 0xFF, 0x45, 0x4B, type, mode, 0x2C, 1, 0xFF, brightness, speed. */
    private fun fantasy(type: Int, m: Int, delay: Int, brightness: Int) =
        listOf(0xFF, 0x45, 0x4B, type, m, 0x2C, 0x01, 0xFF, brightness, delay)

    @Test
    fun typeAndWheelSendTheModeAndHidingStopsIt() {
        openModeTab()
        // On opening, the tab sends mode 64 with delay 0 and brightness 100.
        assertEquals(mode(64, 0, 100), sent())
        val wheel = view<WheelView>(R.id.wheelview_mode)
        wheel.pick(2)
        // Wheel index 2 gives mode 66, that is 64 plus the index.
        assertEquals(mode(66, 0, 100), sent())

        val type = view<Spinner>(R.id.spinner_mode_type)
        type.setSelection(1); settle()
        // Choosing type 1 sends a fantasy payload at colour 1.
        assertEquals(fantasy(1, 1, 0, 100), sent())
        assertEquals(7, wheel.adapter.itemsCount) // the Base list
        wheel.pick(3)
        // For a fantasy type the colour is the wheel index plus one, so index 3 gives 4.
        assertEquals(fantasy(1, 4, 0, 100), sent())
        assertEquals(1, prefs.getInt("mode_type", -1))
        assertEquals(3, prefs.getInt("mode_index", -1))
        // Picking the type already chosen changes nothing.
        type.setSelection(1); settle()
        assertEquals(fantasy(1, 4, 0, 100), sent())

        activity.findViewById<View>(R.id.radio_music).performClick(); settle()
        // Leaving the tab sends mode 0 with zero brightness.
        assertEquals(mode(0, 0, 0), sent())
    }

    @Test
    fun speedAndBrightnessResendTheModeAndAreKept() {
        openModeTab()
        view<Spinner>(R.id.spinner_mode_type).setSelection(2); settle()
        view<WheelView>(R.id.wheelview_mode).pick(1)
        assertEquals(fantasy(2, 2, 0, 100), sent())

        val speed = view<SeekBar>(R.id.seeker_speed)
        speed.touch(MotionEvent.ACTION_DOWN, speed.width / 2f, speed.height / 2f)
        speed.touch(MotionEvent.ACTION_MOVE, speed.width * 0.6f, speed.height / 2f)
        val s = speed.progress
        // A drag from the middle to 60% of the width is expected to leave the speed between 40 and
        // 70.
        assertTrue("$s", s in 40..70)
        // delay = (100 - s) / 100 * 30, truncated. For example, s = 55 gives 45 / 100 * 30 = 13.5,
        // sent as 13.
        val delay = ((100 - s) / 100.0f * 30).toInt()
        assertEquals(fantasy(2, 2, delay, 100), sent())
        assertEquals("Speed: $s%", view<TextView>(R.id.txt_speed_value).text.toString())
        assertFalse(prefs.contains("mode_speed"))
        speed.touch(MotionEvent.ACTION_UP, speed.width * 0.6f, speed.height / 2f)
        assertEquals(s, prefs.getInt("mode_speed", -1))

        val light = view<SeekBar>(R.id.seeker_brightness)
        light.touch(MotionEvent.ACTION_DOWN, light.width * 0.2f, light.height / 2f)
        // A tap at 20% of the width is expected to give a brightness between 5 and 35, which is
        // stored at once.
        light.touch(MotionEvent.ACTION_UP, light.width * 0.2f, light.height / 2f)
        val b = light.progress
        assertTrue("$b", b in 5..35)
        assertEquals(fantasy(2, 2, delay, b), sent())
        assertEquals(b, prefs.getInt("mode_brightness", -1))

        // A new start keeps type, speed and brightness; a fantasy type starts again at colour 1.
        openModeTab()
        // The reopened tab keeps delay and brightness but starts the wheel at colour 1.
        assertEquals(fantasy(2, 1, delay, b), sent())
        assertEquals(s, view<SeekBar>(R.id.seeker_speed).progress)
        assertEquals(2, view<Spinner>(R.id.spinner_mode_type).selectedItemPosition)
    }

    @Test
    fun aNewTypeStartsTheWheelAgainForLaterShows() {
        openModeTab()
        view<WheelView>(R.id.wheelview_mode).pick(2)
        val type = view<Spinner>(R.id.spinner_mode_type)
        type.setSelection(1); settle()
        type.setSelection(0); settle()
        activity.findViewById<View>(R.id.radio_music).performClick(); settle()
        activity.findViewById<View>(R.id.radio_mode).performClick(); settle()
        // Changing the type reset the wheel, so showing the tab again sends mode 64 rather than
        // 66.
        assertEquals(mode(64, 0, 100), sent())
    }
}
