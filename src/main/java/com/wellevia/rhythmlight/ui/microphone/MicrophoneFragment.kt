/*
 * Records microphone audio at 8000 Hz as 16-bit PCM and turns each read into a loudness level that
 * it broadcasts over BLE as a CmdWave beat about once per second, while a wave view animates. A
 * second radio group lets the user switch to an external microphone, which stops local recording
 * and sends the chosen CmdMode instead. The AudioRecord and the AudioReader are shared by the
 * reader's own thread and a single-thread executor that runs start, stop and release requests. The
 * reader's monitor is what keeps those requests from overlapping a read.
 */
package com.wellevia.rhythmlight.ui.microphone

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.RadioGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdMode
import com.wellevia.rhythmlight.bluetooth.command.CmdWave
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.JoshuaFragment
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.gelitenight.waveview.library.WaveView
import java.util.concurrent.Executors
import kotlin.math.max

class MicrophoneFragment : JoshuaFragment() {

    private var animatorSet: AnimatorSet? = null
    /**
     * Both the buffer size query and the AudioRecord constructor use this rate, so the two stay
     * consistent.
     */
    private val SAMPLE_RATE_IN_HZ = 8000

    /**
     * Computed once when the fragment is constructed. The same value sets the recorder's buffer,
     * the size of the reader's byte array and the length of each read.
     */
    private val minBufferSize = AudioRecord.getMinBufferSize(
        SAMPLE_RATE_IN_HZ,
        AudioFormat.CHANNEL_IN_DEFAULT,
        AudioFormat.ENCODING_PCM_16BIT
    )

    private lateinit var microphoneViewModel: MicrophoneViewModel
    private lateinit var view_microphone_wave: WaveView
    private lateinit var radio_grp_microphone_switch: RadioGroup
    lateinit var radio_group_outmic_mode: RadioGroup
    lateinit var bleManager: BleManager
    lateinit var audioRecord: AudioRecord
    lateinit var audioReader: AudioReader
    /**
     * Having one worker thread means the start, stop and release tasks queued from the UI run in
     * submission order and off the main thread.
     */
    val threadPool = Executors.newSingleThreadExecutor()
    /**
     * The three codes match the three mode radio buttons in order. currentOutMode keeps the last
     * choice so that switching to the external microphone can resend it.
     */
    private val outmicModes = intArrayOf(0xfe, 0xfd, 0xff)
    var currentOutMode = outmicModes[0]

    override fun getContentViewId(): Int {
        return R.layout.fragment_microphone
    }

    override fun initData() {
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT,
            AudioFormat.ENCODING_PCM_16BIT,
            minBufferSize

        )
        audioReader = AudioReader()
        bleManager = BleManager.instance(requireContext().applicationContext)
        microphoneViewModel =
            ViewModelProvider(this).get(MicrophoneViewModel::class.java)
    }

    override fun initView(root: View) {
        radio_group_outmic_mode = root.findViewById<RadioGroup>(R.id.radio_group_outmic_mode).apply {
            // Each button stores its code and broadcasts it at once. Switching to the external
            // microphone later sends the same CmdMode again.
            setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    R.id.radio_mode_1 -> {

                        currentOutMode = outmicModes[0]
                        bleManager.broadcast(
                            CmdMode(
                                currentOutMode,
                                24,
                                100
                            )
                        )
                    }
                    R.id.radio_mode_2 -> {
                        currentOutMode = outmicModes[1]
                        bleManager.broadcast(
                            CmdMode(
                                currentOutMode,
                                24,
                                100
                            )
                        )
                    }
                    R.id.radio_mode_3 -> {
                        currentOutMode = outmicModes[2]
                        bleManager.broadcast(
                            CmdMode(
                                currentOutMode,
                                24,
                                100
                            )
                        )
                    }
                }
            }
        }

        radio_grp_microphone_switch =
            root.findViewById<RadioGroup>(R.id.radio_grp_microphone_switch).apply {
                setOnCheckedChangeListener { _, checkedId ->
                    when (checkedId) {
                        // Hides the mode choice and resumes local capture on the executor, in this
                        // order: recording starts first, then the reader loop starts reading
                        // again.
                        R.id.radio_phone_mic -> {
                            radio_group_outmic_mode.visibility = View.INVISIBLE

                            threadPool.execute {
                                audioRecord.startRecording()
                                audioReader.start()
                            }
                        }

                        // Pausing first takes the reader's lock, so it waits for any read in
                        // progress to finish. After it returns, no read runs against the recorder
                        // that is about to be stopped.
                        R.id.radio_external_mic -> {
                            radio_group_outmic_mode.visibility = View.VISIBLE

                            threadPool.execute {
                                audioReader.pause()
                                audioRecord.stop()
                                bleManager.broadcast(
                                    CmdMode(
                                        currentOutMode,
                                        24,
                                        100
                                    )
                                )
                            }


                        }
                    }
                }
            }

        view_microphone_wave = root.findViewById<WaveView>(R.id.view_microphone_wave).apply {
            setShapeType(WaveView.ShapeType.SQUARE)
            setWaveColor(
                requireContext().getColor(R.color.colorPrimaryUnable),
                requireContext().getColor(R.color.colorPrimary)
            )
            isShowWave = true
        }

        initWave()


    }

    override fun onResume() {
        super.onResume()
        if (!bleManager.isBluetoothEnable)
            JoshuaToast.toast(requireContext(), R.string.please_open_ble, Toast.LENGTH_LONG).show()
    }


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // On hide, the wave animation ends, a FLAG_FINISH wave is sent and capture is paused. On
        // show, capture resumes only if the phone microphone is still the checked source.
        if (hidden) {
            animatorSet?.end()
            bleManager.broadcast(CmdWave(CmdWave.WaveFlag.FLAG_FINISH, 0, 0, 1))
            threadPool.execute {
                audioReader.pause()
                audioRecord.stop()
            }
        } else {
            animatorSet?.start()
            if (radio_grp_microphone_switch.checkedRadioButtonId == R.id.radio_phone_mic) threadPool.execute {
                audioRecord.startRecording()
                audioReader.start()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stop and release run while holding the reader's monitor, so release cannot happen in the
        // middle of a read. shutdown lets this task, which was queued earlier, still run. The
        // reader thread then exits at its next isRunning check.
        threadPool.execute {
            synchronized(audioReader) {
                audioReader.stop()
                audioRecord.release()
            }
        }
        threadPool.shutdown()
    }

    /**
     * The shift animator loops every 500 ms and the amplitude animator swings back and forth each
     * second. Both play together in one set, which the hide and show handlers end and restart.
     */
    private fun initWave() {
        val animators = ArrayList<Animator>()
        val waveShiftAnim = ObjectAnimator.ofFloat(view_microphone_wave, "waveShiftRatio", 0f, 1f)
        waveShiftAnim.repeatCount = ValueAnimator.INFINITE
        waveShiftAnim.duration = 500
        waveShiftAnim.interpolator = LinearInterpolator()
        animators.add(waveShiftAnim)
// water level increase from 0 to center of WaveView
        val waterLevelAnim =
            ObjectAnimator.ofFloat(view_microphone_wave, "waterLevelRatio", 0f, 0.5f)
        waterLevelAnim.duration = 10000
        waterLevelAnim.interpolator = DecelerateInterpolator()

        // amplitude oscillates between 0.0001f and 0.05f

        val amplitudeAnim =
            ObjectAnimator.ofFloat(view_microphone_wave, "amplitudeRatio", 0.0001f, 0.05f)
        amplitudeAnim.repeatCount = ValueAnimator.INFINITE
        amplitudeAnim.repeatMode = ValueAnimator.REVERSE
        amplitudeAnim.duration = 1000
        amplitudeAnim.interpolator = LinearInterpolator()
        animators.add(amplitudeAnim)
        animatorSet = AnimatorSet()
        animatorSet!!.playTogether(animators)

    }

    override fun afterInit() {
        animatorSet?.start()
        // Recording starts on the calling thread before the reader begins. The reader gets its own
        // Thread because its loop never returns, and running it on the single-thread pool would
        // block every start or stop task queued behind it.
        audioRecord.startRecording()
        Thread(audioReader).start()
    }


    /**
     * Runs as a loop that is controlled through three methods. Its isPause and isRunning flags are
     * read and written only inside synchronized blocks on the reader instance.
     */
    inner class AudioReader : Runnable {

        private var isPause: Boolean = false
        private var isRunning = true
        override fun run() {
            // The buffer is sized in bytes, so a full read yields at most minBufferSize / 2
            // samples.
            val data = ByteArray(minBufferSize)
            var readCount = 0

            while (true) {
                synchronized(this) {
                    // Stop is checked at the top of each pass, so the thread ends within about one
                    // sleep period after stop is called.
                    if (!isRunning)
                        return
                }

                synchronized(this) {

                    // While paused, the pass skips reading but still sleeps, so the loop keeps
                    // running idle until start or stop is called.
                    if (!isPause) {

                        try {
                            // This is a blocking read made while holding the monitor, so pause,
                            // start and stop wait until it returns. A negative result is an error
                            // code and skips the whole update.
                            readCount = audioRecord.read(data, 0, minBufferSize)
                            if (readCount >= 0) {
                                var sum: Long = 0

                                JLog.E(TAG, "[count]: $readCount")
                                for (i in 0 until readCount / 2) {
                                    // little-endian 16-bit sample: signed high byte, unsigned low
                                    // byte
                                    val sample = (data[2 * i + 1].toInt() shl 8) or (data[2 * i].toInt() and 0xff)
                                    // Each square is at most 32768 × 32768 = 1073741824, which
                                    // still fits in an Int. The running total is kept in a Long,
                                    // so adding many squares does not overflow.
                                    sum += (sample * sample)
                                }
                                // Worked example: if every sample is 100 or -100, the mean is
                                // 10000, log10 gives 4 and the volume is 40.
                                val mean = sum * 1.0 / (readCount / 2)
                                // All-zero input gives log10(0) = -Infinity, which max clamps to
                                // 0. With readCount < 2 the mean is NaN, max keeps NaN, and
                                // beat.toInt() then sends 0.
                                val volume = max(0.0, 10 * Math.log10(mean))
                                // scale the volume in dB (0..160) to a beat level (0..199)
                                val beat =
                                    Math.rint(volume) / 160 * 199
                                JLog.E(
                                    TAG, "[sum]:$sum " +
                                            "[mean]:$mean " +
                                            "[volume]: $volume " +
                                            "[beat]: $beat"
                                )

                                // With volume 40, beat = 40 / 160 * 199 = 49.75, and toInt() sends
                                // 49. Samples are at most 32768 in size, so the volume stays under
                                // about 90 and beat under about 112.
                                bleManager.broadcast(
                                    CmdWave(
                                        CmdWave.WaveFlag.FLAG_NORMAL,
                                        5,
                                        beat.toInt(),
                                        5
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            // A failed read or broadcast is only printed, and the loop continues
                            // with the next pass.
                            e.printStackTrace()
                        }
                    }
                }
                // The sleep happens outside the lock, so control calls can take the monitor
                // between passes. This limits updates to about one per second.
                SystemClock.sleep(1000)
            }
        }

        fun pause() {
            synchronized(this) {
                isPause = true
            }
        }

        fun start() {

            synchronized(this) {
                isPause = false
            }
        }

        fun stop() {

            // Setting this flag is the only way the run loop returns. The caller still has to
            // release the AudioRecord itself, as onDestroy does.
            synchronized(this) {
                isRunning = false
            }
        }
    }
}
