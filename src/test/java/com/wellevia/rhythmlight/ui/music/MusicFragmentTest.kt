/*
 * Robolectric tests of the Music tab. The music helper waits until the app has copied its bundled
 * tracks to external storage, deletes the ones a test does not keep and makes every MediaPlayer
 * report a two-minute length. It then opens MainActivity on the Music tab and hands the activity
 * and its single MusicFragment to the test body. Tests drive the transport buttons and check the
 * shown name, button icons, player state and the last frame sent() reports, feeding a synthetic
 * FFT through the fragment's private Visualizer to check the level frame.
 */
package com.wellevia.rhythmlight.ui.music

import android.media.audiofx.Visualizer
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellevia.rhythmlight.AppTest
import com.wellevia.rhythmlight.DeviceShadows
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.ui.MainActivity
import com.wellevia.rhythmlight.ui.settle
import com.wellevia.rhythmlight.ui.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource
import java.io.File

@Config(shadows = [DeviceShadows.RealSleep::class, DeviceShadows.VisualizerLimits::class])
class MusicFragmentTest : AppTest() {
    /**
     * The list must show these names in this order, and the first is the track selected before
     * anything plays; music() also uses all three to wait for the copy.
     */
    private val tracks = listOf("Evening.ogg", "Rain.ogg", "Sunrise.ogg")
    /**
     * Frame expected after pausing; it shares its first three bytes with the level frame checked
     * after a capture and differs from it at indexes 3 to 6.
     */
    private val finishWave = listOf(0xFF, 0x45, 0x4F, 0x00, 0x00, 0x00, 0x01, 0x64, 0x00)

    /** Opens the Music tab once the app has copied its tracks, keeping only the tracks named. */
    private fun music(keep: List<String> = tracks, test: (MainActivity, MusicFragment) -> Unit) {
        bluetooth(true)
        val app = RuntimeEnvironment.getApplication()
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!
        // Comparing each file's length with its asset's byte count waits for complete copies, not
        // just existing files, since a half-written file is shorter. Tracks not in keep are then
        // deleted before the activity is built, so the fragment can only find the kept ones.
        assertTrue(waitFor { tracks.all { File(dir, it).length() == app.assets.open("Music/$it").use { s -> s.readBytes().size }.toLong() } })
        (tracks - keep).forEach { File(dir, it).delete() }
        // Every data source reports 120000 ms and no preparation delay, which is why the end label
        // reads 02:00; addMediaInfo can still override a single path.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(120000, 0) }

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            activity.findViewById<View>(R.id.radio_music).performClick()
            idle()
            // single() fails the test if the fragment manager holds no MusicFragment or more than
            // one.
            test(activity, activity.supportFragmentManager.fragments.filterIsInstance<MusicFragment>().single())
        } finally {
            // Runs even when an assertion fails, so every test ends with the activity paused,
            // stopped and destroyed.
            controller.pause().stop().destroy()
        }
    }

    /**
     * Reads the private visualizer field by reflection; renaming it or changing its type fails
     * with a reflection or cast exception rather than an assertion.
     */
    private fun visualizer(fragment: MusicFragment) =
        MusicFragment::class.java.getDeclaredField("visualizer").apply { isAccessible = true }.get(fragment) as Visualizer

    @Test
    fun playNextPreviousModeWaveAndPause() = music { activity, fragment ->
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view_music)
        // Measuring with 0, an UNSPECIFIED spec, and laying out at 1000 by 2000 makes sure the row
        // views exist before they are read by child index.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(tracks, (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txt_item_music_name).text.toString() })
        val name = activity.findViewById<TextView>(R.id.txt_music_name)
        val play = activity.findViewById<ImageButton>(R.id.btn_music_play)
        val mode = activity.findViewById<ImageButton>(R.id.btn_music_play_mode)
        // Icons are compared by the resource id the Robolectric shadow records for the drawable.
        fun icon(b: ImageButton) = shadowOf(b.drawable).createdFromResId
        fun click(id: Int) { activity.findViewById<View>(id).performClick(); idle() }
        assertEquals("Evening.ogg", name.text.toString())
        assertEquals(R.drawable.ic_music_play, icon(play))

        // Previous with no history is ignored.
        click(R.id.btn_music_previous)
        assertEquals("Evening.ogg", name.text.toString())

        click(R.id.btn_music_play)
        assertTrue(fragment.currentPlayer!!.player.isPlaying)
        assertEquals(R.drawable.ic_music_pause, icon(play))
        // The end label is polled rather than read once.
        assertTrue(waitFor { activity.findViewById<TextView>(R.id.txt_music_end).text.toString() == "02:00" })

        // FFT bytes read as 16-bit samples of 0x4000: rms 0.5, level 114 dB, 114 / 120 * 199 = 189.
        val visualizer = visualizer(fragment)
        // Playing must already have enabled the visualizer before any capture is faked.
        assertTrue(visualizer.enabled)
        // The source below reads this variable at capture time, so each reassignment changes what
        // the next capture returns.
        var fft = ByteArray(0)
        (shadowOf(visualizer) as ShadowVisualizer).setSource(object : ShadowVisualizer.VisualizerSource {
            // Copies at most out.size bytes and returns 0, Visualizer.SUCCESS.
            override fun getFft(out: ByteArray): Int { fft.copyInto(out, endIndex = minOf(fft.size, out.size)); return 0 }
        })
        fft = ByteArray(visualizer.captureSize) { if (it % 2 == 1) 0x40 else 0 }
        shadowOf(visualizer).triggerDataCapture()
        assertEquals(listOf(0xFF, 0x45, 0x4F, 0x01, 0x08, 189, 0x02, 0x64, 0x00), sent())
        // Silence gives -infinity dB and is dropped.
        fft = ByteArray(visualizer.captureSize)
        shadowOf(visualizer).triggerDataCapture()
        // Index 5 still holds 189, so no frame with a new level followed the silent capture.
        assertEquals(189, sent()!![5])

        click(R.id.btn_music_next)
        assertEquals("Rain.ogg", name.text.toString())
        assertTrue(fragment.currentPlayer!!.player.isPlaying)
        // With Evening in the history, previous returns to it and keeps playing.
        click(R.id.btn_music_previous)
        assertEquals("Evening.ogg", name.text.toString())
        assertTrue(fragment.currentPlayer!!.player.isPlaying)
        // In loop mode the track after Evening is Rain.
        click(R.id.btn_music_next)
        assertEquals("Rain.ogg", name.text.toString())

        // Loop is the starting mode; each tap advances loop, shuffle, single cycle and back to
        // loop.
        assertEquals(R.drawable.ic_play_loop, icon(mode))
        click(R.id.btn_music_play_mode)
        assertEquals(R.drawable.ic_play_shuffle, icon(mode))
        click(R.id.btn_music_play_mode)
        assertEquals(R.drawable.ic_play_single_cycle, icon(mode))
        // Single cycle reaches the current MediaPlayer as looping, not only the icon.
        assertTrue(fragment.currentPlayer!!.player.isLooping)
        click(R.id.btn_music_play_mode)
        assertEquals(R.drawable.ic_play_loop, icon(mode))

        // The play button toggles: a tap while playing pauses, restores the play icon and sends
        // the pause frame.
        click(R.id.btn_music_play)
        assertFalse(fragment.currentPlayer!!.player.isPlaying)
        assertEquals(R.drawable.ic_music_play, icon(play))
        assertEquals(finishWave, sent())
    }

    @Test
    fun shuffleWithOneTrackPlaysItAgain() = music(listOf("Rain.ogg")) { activity, _ ->
        activity.findViewById<View>(R.id.btn_music_play_mode).performClick(); idle()
        // One earlier tap moved from loop to shuffle; with Rain the only track, next has nothing
        // else to choose and must select Rain again.
        activity.findViewById<View>(R.id.btn_music_next).performClick(); idle()
        assertEquals("Rain.ogg", activity.findViewById<TextView>(R.id.txt_music_name).text.toString())
    }

    @Test
    fun nextWhilePausedCapturesTheNewTrack() = music { activity, fragment ->
        activity.findViewById<View>(R.id.btn_music_next).performClick(); idle()
        // No play tap came first, so next alone must have started the new track and enabled
        // capture for it.
        assertTrue(fragment.currentPlayer!!.player.isPlaying)
        assertTrue(visualizer(fragment).enabled)
    }

    @Test
    fun nextBeforeTheNextTrackIsPreparedStartsItOnceReady() = music { activity, fragment ->
        // Sunrise takes 500 ms to prepare; a call in the wrong state fails as on a device.
        val sunrise = File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Sunrise.ogg").path
        // Keyed by the path the app is expected to pass as data source; any other path falls back
        // to the provider set in music(), with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sunrise), ShadowMediaPlayer.MediaInfo(120000, 500))
        // Applies to each MediaPlayer created from here on, so the players for Rain and Sunrise
        // both check their state.
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        activity.findViewById<View>(R.id.btn_music_next).performClick(); idle()
        // This second next reaches Sunrise while it is still preparing; settle(1000) allows more
        // than its 500 ms.
        activity.findViewById<View>(R.id.btn_music_next).performClick(); idle()
        settle(1000)
        assertEquals("Sunrise.ogg", activity.findViewById<TextView>(R.id.txt_music_name).text.toString())
        assertTrue(fragment.currentPlayer!!.player.isPlaying)
    }

    @Test
    fun seekingWithNoTrackIsIgnored() = music(emptyList()) { activity, _ ->
        val bar = activity.findViewById<SeekBar>(R.id.seeker_music)
        // Every track was deleted, so no track is loaded; the test passes if touching the middle
        // of the bar throws nothing.
        bar.touch(MotionEvent.ACTION_DOWN, bar.width / 2f, bar.height / 2f)
        bar.touch(MotionEvent.ACTION_UP, bar.width / 2f, bar.height / 2f)
    }
}
