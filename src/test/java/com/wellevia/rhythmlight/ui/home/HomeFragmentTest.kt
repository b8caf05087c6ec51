/*
 * Tests of the home screen's colour controls. Each test opens MainActivity and compares the last
 * payload sent() with the expected colour, brightness or switch command, and checks which values
 * reach prefs and which swatch is checked. Touches are sent as raw MotionEvents in view
 * coordinates, so views must first be laid out by settle.
 */
package com.wellevia.rhythmlight.ui.home

import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.wellevia.rhythmlight.AppTest
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.ui.MainActivity
import com.wellevia.rhythmlight.ui.settle
import com.wellevia.rhythmlight.ui.touch
import com.wellevia.rhythmlight.widget.view.ColorCheckBox
import com.wellevia.rhythmlight.widget.view.ColorPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class HomeFragmentTest : AppTest() {
    private lateinit var activity: MainActivity

    /**
     * settle lets layout run, because the tests compute touch points from the views' widths and
     * heights.
     */
    private fun open() {
        bluetooth(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** CmdColorChange's 11-byte payload: 0xFF, 'E', 0x11, flag 2, 0, r, g, b, 0, 2, 0. */
    private fun colour(c: Int) = listOf(0xFF, 0x45, 0x11, 0x02, 0x00, Color.red(c), Color.green(c), Color.blue(c), 0x00, 0x02, 0x00)

    @Test
    fun touchOnTheWheelSendsAndKeepsTheColourUnderIt() {
        open()
        val picker = view<ColorPicker>(R.id.color_picker)
        // Half the width serves as both centre coordinates of the wheel.
        val c = picker.width / 2f
        // A touch outside the wheel's circle (the corner) is not taken.
        assertFalse(picker.touch(MotionEvent.ACTION_DOWN, 2f, 2f))
        // The last payload is still the start colour, pure red.
        assertEquals(colour(0xFFFF0000.toInt()), sent())

        // A point 40 px right of the centre is inside the wheel, so the touch is taken.
        assertTrue(picker.touch(MotionEvent.ACTION_DOWN, c + 40, c))
        picker.touch(MotionEvent.ACTION_MOVE, c + 50, c + 10)
        val red = 0xFFE53935.toInt() // the RGB plate's colour
        assertEquals(colour(red), sent())
        // While dragging, the colour is sent but not stored.
        assertFalse(prefs.contains("frequently_color_0"))
        picker.touch(MotionEvent.ACTION_UP, c + 50, c + 10)
        // The value is shown in decimal and hex: 229 is 0xE5.
        assertEquals("R: 229 (0xE5)", view<TextView>(R.id.txt_red_value).text.toString())
        // On release the colour is stored in slot 0 and shown on swatch 1.
        assertEquals(red, prefs.getInt("frequently_color_0", 0))
        assertEquals(red, view<ColorCheckBox>(R.id.box_frequently_color_1).getPickedColor())
    }

    @Test
    fun swatchesModeButtonAndSwitch() {
        open()
        val mode = view<View>(R.id.btn_color_mode)
        // RGB -> yellow (swatch 4) -> black-white (swatch 5) -> RGB (swatch 1)
        mode.performClick(); settle()
        assertEquals(colour(0xFFFFC800.toInt()), sent())
        assertTrue(view<ColorCheckBox>(R.id.box_frequently_color_4).isChecked)
        mode.performClick(); settle()
        assertEquals(colour(0xFFFFFFFF.toInt()), sent())
        assertTrue(view<ColorCheckBox>(R.id.box_frequently_color_5).isChecked)
        mode.performClick(); settle()
        assertEquals(colour(0xFFFF0000.toInt()), sent())
        assertTrue(view<ColorCheckBox>(R.id.box_frequently_color_1).isChecked)

        // A classic swatch is sent and becomes the only one checked.
        view<View>(R.id.box_classic_color_2).performClick(); settle()
        assertEquals(colour(0xFFFF00FF.toInt()), sent())
        assertTrue(view<ColorCheckBox>(R.id.box_classic_color_2).isChecked)
        assertFalse(view<ColorCheckBox>(R.id.box_frequently_color_1).isChecked)

        // The switch: on, then off.
        view<View>(R.id.btn_switch).performClick(); settle()
        assertEquals(listOf(0xFF, 0x45, 0x09, 0x01), sent())
        view<View>(R.id.btn_switch).performClick(); settle()
        assertEquals(listOf(0xFF, 0x45, 0x09, 0x00), sent())
    }

    @Test
    fun brightnessIsSentWhileDraggingAndKeptOnRelease() {
        open()
        val bar = view<SeekBar>(R.id.seeker_brightness)
        // Touches run along the bar's vertical middle.
        val y = bar.height / 2f
        bar.touch(MotionEvent.ACTION_DOWN, bar.width * 0.3f, y)
        bar.touch(MotionEvent.ACTION_MOVE, bar.width * 0.4f, y)
        val level = bar.progress
        // Moving the touch from 30% to 40% of the width is expected to leave the progress between
        // 20 and 50, allowing for the bar's padding.
        assertTrue("$level", level in 20..50)
        // The brightness command uses flag 0x04, zero colour bytes, and the level at index 8.
        assertEquals(listOf(0xFF, 0x45, 0x11, 0x04, 0, 0, 0, 0, level, 0x02, 0), sent())
        // The level is stored only on release.
        assertFalse(prefs.contains("light_brightness"))
        bar.touch(MotionEvent.ACTION_UP, bar.width * 0.4f, y)
        assertEquals(bar.progress, prefs.getInt("light_brightness", -1))
    }

    @Test
    fun rgbDialogCommitsItsBarsColourToSwatchOne() {
        open()
        // With the yellow swatch picked, a committed RGB colour goes to swatch 1 in RGB mode.
        view<View>(R.id.box_frequently_color_4).performClick(); settle()
        view<View>(R.id.container_rgb_picker).performClick(); settle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("RgbValueSeeker") as RgbValueSeekDialog
        val root = dialog.dialog!!.window!!.decorView
        // The green bar opens at 0xC8 = 200, the green part of the yellow swatch 0xFFC800.
        assertEquals(0xC8, root.findViewById<SeekBar>(R.id.seeker_green_value).progress)
        root.findViewById<SeekBar>(R.id.seeker_red_value).progress = 10
        root.findViewById<SeekBar>(R.id.seeker_green_value).progress = 20
        root.findViewById<SeekBar>(R.id.seeker_blue_value).progress = 30
        root.findViewById<View>(R.id.txt_rgb_value_commit).performClick(); settle()

        val picked = Color.rgb(10, 20, 30)
        assertEquals(colour(picked), sent())
        assertEquals("B: 30 (0x1E)", view<TextView>(R.id.txt_blue_value).text.toString())
        assertTrue(view<ColorCheckBox>(R.id.box_frequently_color_1).isChecked)
        assertFalse(view<ColorCheckBox>(R.id.box_frequently_color_4).isChecked)
        // Slot 0 takes the committed colour, and slot 3, behind swatch 4, is left unset.
        assertEquals(picked, prefs.getInt("frequently_color_0", 0))
        assertFalse(prefs.contains("frequently_color_3"))
    }
}
