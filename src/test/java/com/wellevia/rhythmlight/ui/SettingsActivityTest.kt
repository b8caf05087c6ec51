/*
 * Drives Settings through the real MainActivity. Each test opens it from the settings button,
 * works its wheel and custom-count dialogs, then checks the bytes last advertised to the lamps,
 * the values stored in the app's preferences and the text shown. Dialogs are found in the fragment
 * manager and read through their Dialog, so they must be open at that point. The course row
 * appears only under a zh locale.
 */
package com.wellevia.rhythmlight.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import com.contrarywind.view.WheelView
import com.wellevia.rhythmlight.AppTest
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.ui.sequence.SetSequenceDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig

class SettingsActivityTest : AppTest() {
    private lateinit var settings: SettingsActivity

    /** Opens Settings the way MainActivity starts it. */
    private fun openSettings() {
        bluetooth(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.findViewById<View>(R.id.btn_settings).performClick()
        // Robolectric does not start the next activity by itself, so the intent MainActivity
        // passed to startActivity is replayed into a new SettingsActivity.
        settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
    }

    /**
     * single() fails the test when no dialog of that type is attached, or when more than one is,
     * so a leftover dialog shows up as an error.
     */
    private inline fun <reified T : DialogFragment> dialog(): T =
        settings.supportFragmentManager.fragments.filterIsInstance<T>().single()

    /**
     * dialog!! throws when the fragment has no Dialog yet, so call this only after the show has
     * settled.
     */
    private fun <T : View> DialogFragment.view(id: Int): T = dialog!!.findViewById(id)

    /** The lamp count wheel's last row ("Custom") opens the custom count dialog. */
    private fun openCustomCount(): SetLampCountCustomDialog {
        settings.findViewById<View>(R.id.container_light_count).performClick(); settle()
        dialog<SetLampCountDialog>().apply {
            // Row 5 is the custom row. Committing it replaces this dialog with the custom one.
            view<WheelView>(R.id.wheelview_lamp_count).pick(5)
            view<View>(R.id.txt_commit).performClick()
        }
        settle()
        return dialog()
    }

    @Test
    fun sequenceLampCountAboutAndNoCourseOutsideChinese() {
        openSettings()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.container_course).visibility)

        settings.findViewById<View>(R.id.container_line_sequence).performClick(); settle()
        dialog<SetSequenceDialog>().apply {
            view<WheelView>(R.id.wheelview_line_sequence).pick(4) // "GBR": R on line 3, G on 1, B on 2
            view<View>(R.id.txt_commit).performClick()
        }
        settle()
        // The payload is FF 45 4D, then the lines of R, G and B, then two zero bytes; the wheel
        // index is stored as well.
        assertEquals(listOf(0xFF, 0x45, 0x4D, 3, 1, 2, 0, 0), sent())
        assertEquals(4, prefs.getInt("SEQUENCE_INDEX", -1))

        settings.findViewById<View>(R.id.container_light_count).performClick(); settle()
        dialog<SetLampCountDialog>().apply {
            view<WheelView>(R.id.wheelview_lamp_count).pick(2)
            view<View>(R.id.txt_commit).performClick()
        }
        settle()
        // Row 2 is 200 lamps, sent little-endian as C8 00, shown as text and stored by its index.
        assertEquals(listOf(0xFF, 0x45, 0x4A, 200, 0), sent())
        assertEquals("200", settings.findViewById<TextView>(R.id.txt_light_count).text.toString())
        assertEquals(2, prefs.getInt("LAMP_COUNT_INDEX", -1))

        settings.findViewById<View>(R.id.container_about).performClick()
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals("Ver 1.0.3", about.findViewById<TextView>(R.id.txt_app_version).text.toString())
    }

    @Test
    @RoboConfig(qualifiers = "zh")
    fun chineseLocaleShowsTheSevenPageCourse() {
        openSettings()
        val course = settings.findViewById<View>(R.id.container_course)
        assertEquals(View.VISIBLE, course.visibility)
        course.performClick()
        val activity = Robolectric.buildActivity(CourseActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.pager_course)
        // Seven pages, so 6 is the last index the pager takes.
        assertEquals(7, pager.adapter!!.itemCount)
        pager.currentItem = 6; settle()
        assertEquals(6, pager.currentItem)
    }

    @Test
    fun lampCountReopenedAfterCustomRowCommitsThePresetShown() {
        openSettings()
        // Cancelling the custom dialog must not leave the custom row chosen the next time the
        // wheel opens.
        openCustomCount().view<View>(R.id.txt_cancel).performClick(); settle()
        settings.findViewById<View>(R.id.container_light_count).performClick(); settle()
        dialog<SetLampCountDialog>().view<View>(R.id.txt_commit).performClick(); settle()
        // Committing the reopened wheel as it stands sends the 100-lamp preset, 64 00.
        assertEquals(listOf(0xFF, 0x45, 0x4A, 100, 0), sent())
    }

    @Test
    fun customLampCountTakesOnly1To300() {
        openSettings()
        // Kept so that each rejected entry can be checked to send nothing new.
        val before = sent() // the Colour tab's colour
        // Empty, 0 and 301 lie just outside 1..300; each must show the hint and keep the dialog
        // open.
        for (bad in listOf("", "0", "301")) {
            val custom = openCustomCount()
            val hint = custom.view<View>(R.id.txt_edit_lamp_count_invalid)
            assertEquals(View.GONE, hint.visibility)
            custom.view<EditText>(R.id.edit_custom_lamp_count).setText(bad)
            custom.view<View>(R.id.txt_commit).performClick(); settle()
            assertEquals("'$bad'", View.VISIBLE, hint.visibility)
            assertTrue(custom.isShowing)
            assertEquals(before, sent())
            custom.view<View>(R.id.txt_cancel).performClick(); settle()
        }
        assertFalse(prefs.contains("LAMP_COUNT_INDEX"))

        // The two bounds: 1 goes as 01 00, and 300 = 0x012C goes as 2C 01.
        for ((count, bytes) in listOf(1 to listOf(1, 0), 300 to listOf(0x2C, 0x01))) {
            val custom = openCustomCount()
            custom.view<EditText>(R.id.edit_custom_lamp_count).setText("$count")
            custom.view<View>(R.id.txt_commit).performClick(); settle()
            assertFalse(custom.isShowing)
            assertEquals(listOf(0xFF, 0x45, 0x4A) + bytes, sent())
            assertEquals("$count", settings.findViewById<TextView>(R.id.txt_light_count).text.toString())
        }
        // Index 5 marks the custom row, and the kept value is the last one committed, 300.
        assertEquals(5, prefs.getInt("LAMP_COUNT_INDEX", -1))
        assertEquals(300, prefs.getInt("LAMP_COUNT_CUSTOM", -1))

        // Reopened, Settings shows the kept custom count and the dialog offers it.
        openSettings()
        assertEquals("300", settings.findViewById<TextView>(R.id.txt_light_count).text.toString())
        assertEquals("300", openCustomCount().view<EditText>(R.id.edit_custom_lamp_count).text.toString())
    }
}
