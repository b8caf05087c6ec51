/*
 * Robolectric tests of the two sequence screens, each launched directly with an intent that must
 * resolve in the manifest. After a full colour order is picked, the pin button's frame is checked:
 * after the header 0xFF, 0x45, 0x4D come the line numbers of red, green and blue, then two zeros.
 */
package com.wellevia.rhythmlight.ui.sequence

import android.content.Intent
import android.view.View
import com.contrarywind.view.WheelView
import com.wellevia.rhythmlight.AppTest
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.ui.pick
import com.wellevia.rhythmlight.ui.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class SequenceActivitiesTest : AppTest() {
    private val context get() = RuntimeEnvironment.getApplication()

    /** An Intent for a screen the manifest declares (nothing in the app starts these two). */
    private fun intentFor(screen: Class<*>) = Intent(context, screen).also {
        // resolveActivity gives null for an activity the manifest lacks; the message names the
        // screen that failed.
        assertNotNull(screen.simpleName, context.packageManager.resolveActivity(it, 0))
    }

    @Test
    fun checkboxScreenSendsTheLinePositionsOfAFullPick() {
        bluetooth(true)
        val activity = Robolectric.buildActivity(SequenceActivity::class.java, intentFor(SequenceActivity::class.java)).setup().get()
        settle()
        val pin = activity.findViewById<View>(R.id.btn_sequence_pin)
        // The pin button stays disabled until every line holds a colour.
        assertFalse(pin.isEnabled)

        // Line 1 green: green is then taken on line 2.
        activity.findViewById<View>(R.id.btn_sequence_G_1).performClick(); settle()
        assertFalse(activity.findViewById<View>(R.id.btn_sequence_G_2).isEnabled)
        activity.findViewById<View>(R.id.btn_sequence_B_2).performClick(); settle()
        // Two lines picked is not yet enough.
        assertFalse(pin.isEnabled)
        activity.findViewById<View>(R.id.btn_sequence_R_3).performClick(); settle()
        assertTrue(pin.isEnabled)
        pin.performClick()
        // GBR: R on line 3, G on line 1, B on line 2
        assertEquals(listOf(0xFF, 0x45, 0x4D, 3, 1, 2, 0, 0), sent())
    }

    @Test
    fun wheelScreenSendsThePickedSequence() {
        bluetooth(true)
        val activity = Robolectric.buildActivity(SequenceActivity2::class.java, intentFor(SequenceActivity2::class.java)).setup().get()
        settle()
        val pin = activity.findViewById<View>(R.id.btn_sequence_pin)
        pin.performClick()
        assertEquals(listOf(0xFF, 0x45, 0x4D, 1, 2, 3, 0, 0), sent()) // the first row, RGB

        activity.findViewById<WheelView>(R.id.wheelview_sequence).pick(3) // GRB
        pin.performClick()
        assertEquals(listOf(0xFF, 0x45, 0x4D, 2, 1, 3, 0, 0), sent())
    }
}
