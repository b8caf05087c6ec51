/*
 * Tests of the microphone screens, each driving MainActivity through mic. Microphone.peak and
 * Microphone.denied set what the shadowed recorder gives. The phone mic sends wave payloads whose
 * beat byte tracks the level, and the external mic sends mode payloads. Both are checked via
 * sent(), using waitFor where the level is measured in the background. oldMic hosts
 * MicrophoneFragment directly to test its 16-bit sample path and its hide-and-show handling.
 */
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
import org.robolectric.shadows.ShadowAudioRecord

@Config(shadows = [DeviceShadows.RealSleep::class, DeviceShadows.Microphone::class])
class MicrophoneFragmentTest : AppTest() {
    /**
     * The level goes into the beat byte at index 5.
     */
    private fun wave(beat: Int) = listOf(0xFF, 0x45, 0x4F, 0x01, 0x05, beat, 0x05, 0x64, 0x00)
    /**
     * The mode goes into index 3, with brightness 100 and 24 in the last byte.
     */
    private fun mode(mode: Int) = listOf(0xFF, 0x45, 0x4F, mode, 0x01, 0x00, 0xFF, 100, 24)

    private val finish = listOf(0xFF, 0x45, 0x4F, 0x00, 0x00, 0x00, 0x01, 0x64, 0x00)
    private lateinit var activity: MainActivity

    /**
     * Every click is followed by idle so the resulting payload has been sent before it is read.
     */
    private fun click(id: Int) { activity.findViewById<View>(id).performClick(); idle() }

    /**
     * The finally block resets the static denied flag, so it cannot leak into later tests, and
     * closes the activity even when the test fails.
     */
    private fun mic(test: () -> Unit) {
        bluetooth(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            activity = controller.get()
            test()
        } finally {
            DeviceShadows.Microphone.denied = false
            controller.pause().stop().destroy()
        }
    }

    /** Hosts the older phone-mic screen, which no tab shows, in the main screen. */
    private fun oldMic(test: (MicrophoneFragment) -> Unit) = mic {
        val fragment = MicrophoneFragment()
        // commitNow makes the fragment's view exist before the test body uses it.
        activity.supportFragmentManager.beginTransaction().add(R.id.container_main_fragment, fragment).commitNow()
        test(fragment)
    }

    @Test
    fun phoneMicLevelSendsWaveAndExternalMicModesSendCmdMode() = mic {
        // Peak 1000 is 60 dB, 60 / 100 * 199 = 119.4, sent as 119.
        DeviceShadows.Microphone.peak = 1000
        click(R.id.radio_microphone)
        val modes = activity.findViewById<View>(R.id.radio_group_outmic_mode)
        // The mode choices are hidden while the phone mic is active.
        assertEquals(View.INVISIBLE, modes.visibility)
        assertTrue(waitFor { sent() == wave(119) })
        // A peak of 1 stays at 0 dB instead of taking log10.
        DeviceShadows.Microphone.peak = 1
        assertTrue(waitFor { sent() == wave(0) })

        DeviceShadows.Microphone.peak = 1000
        click(R.id.radio_external_mic)
        assertEquals(View.VISIBLE, modes.visibility)
        // Choosing the external mic sends mode 0xFE, the mode-1 value.
        assertEquals(mode(0xFE), sent())
        // The phone mic is paused: no wave follows the mode.
        Thread.sleep(700)
        assertEquals(mode(0xFE), sent())
        // Mode 2 maps to 0xFD, mode 3 to 0xFF, and mode 1 back to 0xFE.
        click(R.id.radio_mode_2)
        assertEquals(mode(0xFD), sent())
        click(R.id.radio_mode_3)
        assertEquals(mode(0xFF), sent())
        click(R.id.radio_mode_1)
        assertEquals(mode(0xFE), sent())

        click(R.id.radio_phone_mic)
        assertEquals(View.INVISIBLE, modes.visibility)
        // Going back to the phone mic hides the modes and resumes the waves.
        assertTrue(waitFor { sent() == wave(119) })
    }

    @Test
    fun externalMicModeIsSentAgainWhenShown() = mic {
        click(R.id.radio_microphone)
        click(R.id.radio_external_mic)
        click(R.id.radio_mode_2)
        click(R.id.radio_color_modulation)
        click(R.id.radio_microphone)
        // Mode 2, picked before leaving, is sent again when the screen shows once more.
        assertEquals(mode(0xFD), sent())
    }

    @Test
    fun aRecorderThatCannotBeSetUpReadsSilence() = mic {
        DeviceShadows.Microphone.peak = 1000
        // The recorder cannot be set up, yet a wave is still sent, with beat 0.
        DeviceShadows.Microphone.denied = true
        click(R.id.radio_microphone)
        assertTrue(waitFor { sent() == wave(0) })
    }

    @Test
    fun oldScreenMeasuresSixteenBitSamples() {
        // Every sample is -100: a mean square of 10000 is 40 dB, 40 / 160 * 199 = 49.75, sent as 49.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Bytes are read in pairs, low byte first: 0x9C then 0xFF make 0xFF9C, which is
                // -100.
                for (i in offset until offset + size) data[i] = if ((i - offset) % 2 == 0) 0x9C.toByte() else -1
                return size
            }
        })
        oldMic { assertTrue(waitFor { sent() == wave(49) }) }
    }

    @Test
    fun oldScreenShownAgainKeepsThePhoneMicOffForTheExternalMic() = oldMic { fragment ->
        fragment.requireView().findViewById<View>(R.id.radio_external_mic).performClick()
        assertTrue(waitFor { sent() == mode(0xFE) })
        // The fragment is hidden and then shown again.
        activity.supportFragmentManager.beginTransaction().hide(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().show(fragment).commitNow()
        Thread.sleep(1500)
        // After 1.5 s the last payload is still the finish wave, with no phone-mic wave after it.
        assertEquals(finish, sent())
    }
}
