package com.wellevia.rhythmlight.ui

import android.widget.RadioButton
import android.widget.TextView
import com.wellevia.rhythmlight.AppTest
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.ui.home.HomeFragment
import com.wellevia.rhythmlight.ui.microphone.MicrophoneFragment2
import com.wellevia.rhythmlight.ui.mode.ModeFragment
import com.wellevia.rhythmlight.ui.music.MusicFragment
import com.wellevia.rhythmlight.ui.timing.TimingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

class MainNavigationTest : AppTest() {

    @Test
    fun navButtonsShowTheirTabAndTitleAndBackTwiceQuits() {
        bluetooth(true)
        // The Music tab opens the bundled tracks; Robolectric's player needs their length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Back first, on its own screen: the Microphone tab's recorder thread calls SystemClock.sleep,
        // which moves Robolectric's clock on. (That clock starts at 0.1 s; a phone's has long run.)
        // First back: only the toast; a second one 1.6 s later is again only the toast; a third
        // within 1.5 s quits.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(2000)
        first.onBackPressed()
        assertFalse(first.isFinishing)
        val toast = ShadowToast.getLatestToast()
        assertEquals("Press back again to exit", toast.view!!.findViewById<TextView>(R.id.txt_toast).text.toString())
        settle(1600)
        first.onBackPressed()
        assertFalse(first.isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())
        settle(1000)
        first.onBackPressed()
        assertTrue(first.isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle()
        val title = activity.findViewById<TextView>(R.id.txt_title)
        val tabs = listOf(
            Triple(R.id.radio_mode, ModeFragment::class.java, "Mode"),
            Triple(R.id.radio_music, MusicFragment::class.java, "Music"),
            Triple(R.id.radio_microphone, MicrophoneFragment2::class.java, "Microphone"),
            Triple(R.id.radio_timing, TimingFragment::class.java, "Timer"),
            Triple(R.id.radio_color_modulation, HomeFragment::class.java, "Color"),
        )
        for ((radio, fragment, name) in tabs) {
            activity.findViewById<RadioButton>(radio).performClick()
            settle()
            assertEquals(name, title.text.toString())
            val shown = activity.supportFragmentManager.fragments.filter { !it.isHidden }
            assertEquals(name, listOf(fragment), shown.map { it.javaClass })
        }
        controller.pause().stop().destroy() // ends the Microphone tab's recorder thread
    }
}
