package com.wellevia.rhythmlight.ui.microphone

import android.view.View
import com.wellevia.rhythmlight.AppTest
import com.wellevia.rhythmlight.DeviceShadows
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@Config(shadows = [DeviceShadows.RealSleep::class, DeviceShadows.Microphone::class])
class MicrophoneFragmentTest : AppTest() {
    private fun wave(beat: Int) = listOf(0xFF, 0x45, 0x4F, 0x01, 0x05, beat, 0x05, 0x64, 0x00)
    private fun mode(mode: Int) = listOf(0xFF, 0x45, 0x4F, mode, 0x01, 0x00, 0xFF, 100, 24)

    @Test
    fun phoneMicLevelSendsWaveAndExternalMicModesSendCmdMode() {
        bluetooth(true)
        // Peak 1000 is 60 dB, 60 / 100 * 199 = 119.4, sent as 119.
        DeviceShadows.Microphone.peak = 1000
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            fun click(id: Int) { activity.findViewById<View>(id).performClick(); idle() }
            click(R.id.radio_microphone)
            val modes = activity.findViewById<View>(R.id.radio_group_outmic_mode)
            assertEquals(View.INVISIBLE, modes.visibility)
            assertTrue(waitFor { sent() == wave(119) })
            // A peak of 1 stays at 0 dB instead of taking log10.
            DeviceShadows.Microphone.peak = 1
            assertTrue(waitFor { sent() == wave(0) })

            DeviceShadows.Microphone.peak = 1000
            click(R.id.radio_external_mic)
            assertEquals(View.VISIBLE, modes.visibility)
            assertEquals(mode(0xFE), sent())
            // The phone mic is paused: no wave follows the mode.
            Thread.sleep(700)
            assertEquals(mode(0xFE), sent())
            click(R.id.radio_mode_2)
            assertEquals(mode(0xFD), sent())
            click(R.id.radio_mode_3)
            assertEquals(mode(0xFF), sent())
            click(R.id.radio_mode_1)
            assertEquals(mode(0xFE), sent())

            click(R.id.radio_phone_mic)
            assertEquals(View.INVISIBLE, modes.visibility)
            assertTrue(waitFor { sent() == wave(119) })
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
