/*
 * Turns microphone loudness into beat values broadcast over BLE. With the phone microphone chosen,
 * a background reader samples the recorder's peak level twice a second, maps it to a 0–199 beat
 * and broadcasts it. With the external microphone chosen, the reader is paused and a selected mode
 * code is broadcast instead. Two radio groups switch the source and the mode, and the hide, show
 * and destroy callbacks pause, resume or stop the reader and a looping wave animation to match.
 * The reader's start, pause and stop share one lock with its loop, so the recorder is never
 * released while its level is being read.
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
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.log10
import kotlin.math.min

class MicrophoneFragment2 : JoshuaFragment() {
    private lateinit var bleManager: BleManager
    private val SAMPLE_RATE_IN_HZ = 8000
    private val minBufferSize = AudioRecord.getMinBufferSize(
        SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT
    )

    private val threadPool = Executors.newSingleThreadExecutor()
    private lateinit var view_microphone_wave: WaveView
    private lateinit var audioReader: AudioReader

    /**
     * Three mode codes, one for each radio button in radio_group_outmic_mode, in the same order.
     * The chosen code is kept in currentOutMode so it can be sent again when the external
     * microphone is picked or the fragment is shown.
     */
    private val outmicModes = intArrayOf(
        0xFE,
        0xFD,
        0xFF
    )
    private var currentOutMode = outmicModes[0]
    private lateinit var radio_group_outmic_mode: RadioGroup
    private lateinit var radio_grp_microphone_switch: RadioGroup
    private lateinit var microphoneViewModel: MicrophoneViewModel

    override fun initData() {
        audioReader = AudioReader()
        bleManager = BleManager.instance(requireContext().applicationContext)

        microphoneViewModel = ViewModelProvider(this).get(MicrophoneViewModel::class.java)
    }

    override fun getContentViewId(): Int = R.layout.fragment_microphone

    override fun initView(root: View) {
        radio_group_outmic_mode = root.findViewById(R.id.radio_group_outmic_mode)
        // Each choice stores the mode and broadcasts it at once, whichever microphone is selected.
        radio_group_outmic_mode.setOnCheckedChangeListener { group, checkedId ->
            when(checkedId){
                R.id.radio_mode_1 -> {
                    currentOutMode = outmicModes[0]
                    bleManager.broadcast(CmdMode(currentOutMode, 24, 100))
                }
                R.id.radio_mode_2 -> {
                    currentOutMode = outmicModes[1]
                    bleManager.broadcast(CmdMode(currentOutMode, 24, 100))
                }
                R.id.radio_mode_3 ->{
                    currentOutMode = outmicModes[2]
                    bleManager.broadcast(CmdMode(currentOutMode, 24, 100))
                }
            }
        }


        radio_grp_microphone_switch = root.findViewById(R.id.radio_grp_microphone_switch)
        // The phone mic hides the mode choices and restarts the recorder. The external mic pauses
        // the reader, which releases the recorder, and then re-sends the remembered mode.
        radio_grp_microphone_switch.setOnCheckedChangeListener { group, checkedId ->
            when(checkedId){
                R.id.radio_phone_mic -> {
                    radio_group_outmic_mode.visibility = View.INVISIBLE
                    audioReader.start()
                }

                R.id.radio_external_mic -> {
                    radio_group_outmic_mode.visibility = View.VISIBLE
                    audioReader.pause()

                    bleManager.broadcast(CmdMode(currentOutMode, 24, 100))
                }
            }
        }


        view_microphone_wave = root.findViewById(R.id.view_microphone_wave)
        view_microphone_wave.shapeType = WaveView.ShapeType.SQUARE

        view_microphone_wave.setWaveColor(
            requireContext().getColor(R.color.colorPrimaryUnable),
            requireContext().getColor(R.color.colorPrimary)
        )
        view_microphone_wave.isShowWave = true

        initWave()
    }

    private var animatorSet: AnimatorSet? = null
    override fun onResume() {
        super.onResume()
        if (!bleManager.isBluetoothEnable()) {
            JoshuaToast.toast(requireContext(), R.string.please_open_ble, Toast.LENGTH_LONG).show()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding ends the animation, sends a finish wave and pauses the recorder only if the phone
        // microphone is selected. Showing reverses each step and re-sends the mode for the
        // external microphone.
        if (hidden) {
            animatorSet?.end()
            bleManager.broadcast(CmdWave(CmdWave.WaveFlag.FLAG_FINISH, 0, 0, 1))

            when(radio_grp_microphone_switch.checkedRadioButtonId){
                R.id.radio_phone_mic -> audioReader.pause()
            }
        } else {
            animatorSet?.start()

            when(radio_grp_microphone_switch.checkedRadioButtonId){
                R.id.radio_phone_mic -> audioReader.start()
                R.id.radio_external_mic -> bleManager.broadcast(CmdMode(currentOutMode, 24, 100))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the recorder and makes the reader's loop return on its next pass. A second call
        // does nothing more, because isRecorderPrepared is already false.
        audioReader.stop()
    }

    private fun initWave() {
        val animators = ArrayList<Animator>()
        // The shift runs from 0 to 1 every 500 ms without end, so the wave scrolls steadily, while
        // the amplitude swings from 0.0001 to 0.05 and back each second.
        val waveShiftAnim = ObjectAnimator.ofFloat(view_microphone_wave, "waveShiftRatio", 0f, 1f)
        waveShiftAnim.repeatCount = ValueAnimator.INFINITE
        waveShiftAnim.duration = 500
        waveShiftAnim.interpolator = LinearInterpolator()
        animators.add(waveShiftAnim)
        val waterLevelAnim = ObjectAnimator.ofFloat(view_microphone_wave, "waterLevelRatio", 0f, 0.5f)
        waterLevelAnim.duration = 10000
        waterLevelAnim.interpolator = DecelerateInterpolator()
        val amplitudeAnim = ObjectAnimator.ofFloat(view_microphone_wave, "amplitudeRatio", 0.0001f, 0.05f)
        amplitudeAnim.repeatCount = ValueAnimator.INFINITE
        amplitudeAnim.repeatMode = ValueAnimator.REVERSE
        amplitudeAnim.duration = 1000
        amplitudeAnim.interpolator = LinearInterpolator()
        animators.add(amplitudeAnim)
        animatorSet = AnimatorSet()
        // Only the shift and amplitude animators are in the set, so end() and start() in
        // onHiddenChanged act on both together.
        animatorSet!!.playTogether(animators)
    }

    override fun afterInit() {
        animatorSet?.start()
        // The reader runs on its own thread, and its run() first calls start(), so recording
        // begins here.
        Thread(audioReader).start()

    }

    /**
     * run() polls the level on a worker thread, while pause(), start() and stop() are called from
     * the UI thread. All of them lock on this reader, and once isRunning is false it is never set
     * back to true.
     */
    private inner class AudioReader : Runnable {
        private var mediaRecorder: MediaRecorder? = null
        private var isRunning = true
        private var isRecorderPrepared = false
        private var isPause = false

        override fun run() {
            start()

            val datas = ByteArray(minBufferSize)
            val len = minBufferSize

            while (true) {
                // The flag is read under the lock so that a stop() from another thread is seen
                // before the next read.
                synchronized(this) {
                    if (!isRunning) {
                        return
                    }
                }

                synchronized(this) {
                    if (!isPause) {
                        try {
                            // maxAmplitude gives the peak since the previous call, so each pass
                            // covers roughly the last half second. With no recorder, the level
                            // counts as 0.
                            val amplitude = (mediaRecorder?.maxAmplitude ?: 0) / 1.0
                            var db = 0.0
                            // Levels of 0 or 1 stay at 0 dB, which also keeps log10 away from
                            // zero.
                            if (amplitude > 1) {
                                db = 20 * log10(amplitude)
                            }

                            // Example: 60 dB (amplitude 1000) gives 60 / 100 * 199 = 119.4, which
                            // truncates to 119. A level of 0 dB gives 0, and min caps the beat at
                            // 199.
                            val beat = min(Math.rint(db) / 100 * 199, 199.0).toInt()

                            JLog.E(TAG, "[dB]:$db [beat]: $beat")

                            bleManager.broadcast(CmdWave(CmdWave.WaveFlag.FLAG_NORMAL, 5, beat, 5))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // 每间隔0.5秒读取录音机volume
                SystemClock.sleep(500)
            }
        }

        fun pause() {
            synchronized(this) {
                isPause = true
                // Only a started recorder is stopped and released, so repeated pause() calls are
                // harmless.
                if (isRecorderPrepared) {
                    mediaRecorder?.stop()
                    mediaRecorder?.release()
                    isRecorderPrepared = false
                }
            }
        }

        fun start() {
            synchronized(this) {
                // After pause() released the recorder, a new one is built here; none after stop().
                if (!isRecorderPrepared && isRunning) {
                    prepareMediaRecorder()
                    mediaRecorder?.start()
                    // This stays false if setup failed and left mediaRecorder null, so the next
                    // start() tries again.
                    isRecorderPrepared = mediaRecorder != null
                }
                isPause = false
            }
        }

        fun stop() {
            synchronized(this) {
                isRunning = false
                if (isRecorderPrepared) {
                    mediaRecorder?.stop()
                    mediaRecorder?.release()
                    isRecorderPrepared = false
                }
            }
        }

        private fun prepareMediaRecorder() {
            try {
                // The recorder is assigned before setup so the catch block can release a
                // half-built one.
                val recorder = MediaRecorder()
                mediaRecorder = recorder
                recorder.apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                    setOutputFile(
                        "${requireContext().getExternalFilesDir("Audio")!!.absolutePath}${File.separator}AudioRecord.amr"
                    )
                    // 1024 * 1024 * 1024 = 1073741824 bytes, a 1 GiB limit.
                    setMaxFileSize((1024 * 1024 * 1024).toLong())
                    prepare()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A recorder that failed to set up is not started; the level reads as 0.
                mediaRecorder?.release()
                mediaRecorder = null
            }
        }
    }
}
