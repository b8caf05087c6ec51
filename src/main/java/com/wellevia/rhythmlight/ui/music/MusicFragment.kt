/*
 * Plays every file in the app's external music directory as a playlist, shows the current track
 * and its progress, and broadcasts CmdWave commands through BleManager: a level derived from the
 * visualizer's FFT capture while playing, and a finish command when playback stops. initMusic
 * builds the sorted list and prepares the first track. playQueue keeps the current player at
 * position 0, and changePlayMode adds a second player that is already preparing the track the play
 * mode picks next. changeMusic swaps tracks in one of three ways: it promotes that queued player,
 * builds a player for a tapped item, or rebuilds the previous track from playHistory. onPrepared
 * starts the head player once it is ready, and a MusicPlayerTimer on a single background thread
 * reports progress through onPlayProgress.
 */
package com.wellevia.rhythmlight.ui.music

import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdWave
import com.wellevia.rhythmlight.util.Formatter
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.JoshuaFragment
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.wellevia.rhythmlight.widget.OnItemClickListener
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.round as rint
import kotlin.math.sqrt
import kotlin.random.Random

class MusicFragment: JoshuaFragment(), View.OnClickListener, OnItemClickListener<MusicBean>,
                      MediaPlayer.OnPreparedListener,
                      MediaPlayer.OnCompletionListener,
                      MusicPlayerTimer.OnMusicPlayListener,
                      SeekBar.OnSeekBarChangeListener,
                      Visualizer.OnDataCaptureListener {

    private lateinit var recycler_view_music: RecyclerView
    private lateinit var refresh_layout_music: SmartRefreshLayout
    private lateinit var adapter: MusicAdapter
    private lateinit var img_music_picture: AppCompatImageView
    private lateinit var txt_music_name: TextView
    private lateinit var txt_music_info: TextView
    private lateinit var btn_music_play_mode: AppCompatImageButton
    private lateinit var btn_music_play: AppCompatImageButton
    private lateinit var seeker_music: AppCompatSeekBar
    private lateinit var txt_music_start: TextView
    private lateinit var txt_music_end: TextView

    private lateinit var musicViewModel: MusicViewModel

    /**
     * Tracks sorted by file path. A track's position in this list is the index stored in
     * MusicPlayerBean and playHistory, and it is compared with the adapter's click position.
     */
    private val listMusic = mutableListOf<MusicBean>()
    /**
     * Indices of played tracks, oldest first. The last entry is the current track, so the previous
     * button reads the second-to-last one.
     */
    private val playHistory = mutableListOf<Int>()
    /**
     * Position 0 holds the current player. Position 1, once changePlayMode has run, holds the
     * player for the following track, prepared or still preparing.
     */
    private val playQueue = mutableListOf<MusicPlayerBean>()
    /**
     * Same object as playQueue[0] once a track is loaded. It stays null only when initMusic found
     * no files.
     */
    var currentPlayer: MusicPlayerBean? = null

    /**
     * Seeded from elapsed realtime, so shuffle picks differ between runs.
     */
    private val random = Random(SystemClock.elapsedRealtimeNanos())

    /**
     * A single thread runs one MusicPlayerTimer at a time, so every place that queues a new timer
     * first calls stop() on the old one.
     */
    private val threadPool = Executors.newSingleThreadExecutor()
    /**
     * Null until playback first starts, then replaced on each change of the playing track.
     */
    private var playerProgressRunner: MusicPlayerTimer? = null

    /**
     * True while the user drags the seek bar, so onPlayProgress stops moving the bar until
     * onStopTrackingTouch seeks and clears the flag.
     */
    private var seekingFromUser = false

    override fun getContentViewId(): Int = R.layout.fragment_music

    private lateinit var bleManager: BleManager

    override fun initData() {
        bleManager = BleManager.instance(requireContext().applicationContext)
        musicViewModel = ViewModelProvider(this).get(MusicViewModel::class.java)
        // initView hands the adapter created by initMusic to the recycler view, so this must run
        // before initView.
        initMusic()
    }

    private fun initMusic() {
        JLog.E(TAG, "${requireContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.absolutePath}")

        requireContext().filesDir.list()?.forEach {
            JLog.E(TAG, it)
        }

        // getExternalFilesDir returns null when external storage is unavailable, and the !! then
        // throws.
        val musicDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!
        // Every directory entry is taken as a track, with no filtering by type. A null listing
        // adds nothing.
        musicDir.list()?.forEach {
            JLog.E(TAG, "[name]:${it}")
            val path = musicDir.absolutePath + File.separator + it
            listMusic.add(MusicBean(path,MusicBean.FileFrom.FROM_SDCARD))
        }
        if(listMusic.size>1) {
            // All paths share one directory, so this orders the tracks by file name.
            listMusic.sortBy {
                it.filePath
            }
        }
        adapter = MusicAdapter(requireContext(), listMusic)
        adapter.setOnItemClickListener(this)
        // With no files, currentPlayer stays null and playQueue and playHistory stay empty, so the
        // button handlers, item clicks and changePlayMode all return early.
        if(listMusic.isEmpty()) return
        val music = listMusic[0]
        music.isSelected = true
        // The first track is only prepared. onPrepared starts it only when isPlaying is already
        // true, so playback waits for the play button.
        val player = MediaPlayer()
        player.setOnPreparedListener(this)
        player.setOnCompletionListener(this)
        player.setDataSource(music.filePath)
        currentPlayer = MusicPlayerBean(0, music, player)
        currentPlayer!!.player.prepareAsync()
        // The first track becomes the head of playQueue and the first history entry.
        playQueue.add(currentPlayer!!)
        playHistory.add(currentPlayer!!.index)
    }

    /**
     * Returns an index different from the current track's whenever a track is current and another
     * exists. Callers must keep listMusic non-empty, because nextInt(0) throws.
     */
    private fun getRandomNextIndex(): Int {
        var next: Int
        // With a single track the loop condition fails on the first draw, so the same index 0 is
        // returned.
        do {
            next = random.nextInt(listMusic.size)
            if(currentPlayer == null) {
                return next
            }
        } while (next == currentPlayer!!.index && listMusic.size > 1)
        return next
    }

    override fun initView(root: View) {
        img_music_picture = root.findViewById(R.id.img_music_picture)
        txt_music_name = root.findViewById(R.id.txt_music_name)
        txt_music_info = root.findViewById(R.id.txt_music_info)
        btn_music_play_mode = root.findViewById(R.id.btn_music_play_mode)
        btn_music_play_mode.setOnClickListener(this)
        root.findViewById<AppCompatImageButton>(R.id.btn_music_previous).setOnClickListener(this)
        btn_music_play = root.findViewById(R.id.btn_music_play)
        btn_music_play.setOnClickListener(this)
        root.findViewById<AppCompatImageButton>(R.id.btn_music_next).setOnClickListener(this)
        seeker_music = root.findViewById(R.id.seeker_music)
        seeker_music.setOnSeekBarChangeListener(this)
        txt_music_start = root.findViewById(R.id.txt_music_start)
        txt_music_end = root.findViewById(R.id.txt_music_end)
        refresh_layout_music = root.findViewById(R.id.refresh_layout_music)
        refresh_layout_music.setEnableRefresh(false)
        refresh_layout_music.setEnableLoadMore(false)
        recycler_view_music = root.findViewById(R.id.recycler_view_music)
        recycler_view_music.setAdapter(adapter)
        recycler_view_music.setLayoutManager(LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false))

        // Every play-mode value delivered here updates the icon and rebuilds the queued next
        // player through changePlayMode.
        musicViewModel.playMode.observe(viewLifecycleOwner) {
            when(it) {
                MusicViewModel.MUSIC_PLAY_MODE.MODE_LOOP-> {
                    btn_music_play_mode.setImageResource(R.drawable.ic_play_loop)
                    changePlayMode(it)
                }

                MusicViewModel.MUSIC_PLAY_MODE.MODE_SHUFFLE-> {
                    btn_music_play_mode.setImageResource(R.drawable.ic_play_shuffle)
                    changePlayMode(it)
                }

                MusicViewModel.MUSIC_PLAY_MODE.MODE_SINGLE_CYCLE-> {
                    btn_music_play_mode.setImageResource(R.drawable.ic_play_single_cycle)
                    changePlayMode(it)
                }
            }

        }

        // Stopping broadcasts FLAG_FINISH. Starting sends nothing here, because level commands
        // come from onFftDataCapture.
        musicViewModel.isPlaying.observe(viewLifecycleOwner) {
            btn_music_play.setImageResource(if(it) R.drawable.ic_music_pause else R.drawable.ic_music_play)
            if(!it) {
                bleManager.broadcast(CmdWave(CmdWave.WaveFlag.FLAG_FINISH, 0, 0, 1))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if(!bleManager.isBluetoothEnable()) {
            JoshuaToast.toast(requireContext(), R.string.please_open_ble , Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Keeps the head player and releases every queued player after it. It then prepares one new
     * player for the track that follows under the given mode, and turns looping on for the current
     * player only in single cycle.
     */
    private fun changePlayMode(mode: MusicViewModel.MUSIC_PLAY_MODE) {
        if(listMusic.isEmpty()) return
        val releasedPlayers = mutableListOf<MusicPlayerBean>()
        when(mode) {
            MusicViewModel.MUSIC_PLAY_MODE.MODE_SHUFFLE -> {
                currentPlayer?.player?.isLooping = false
                //释放多余的播放器资源
                playQueue.forEachIndexed { index, bean ->
                    if(index == 0) return@forEachIndexed
                    bean.player.stop()
                    bean.player.release()
                    releasedPlayers.add(bean)
                }
                playQueue.removeAll(releasedPlayers)
                // With more than one track this index always differs from the current one.
                val nextIndex = getRandomNextIndex()
                val music = listMusic[nextIndex]
                val player = MediaPlayer()
                player.setOnPreparedListener(this)
                player.setOnCompletionListener(this)
                player.setDataSource(music.filePath)
                player.prepareAsync()
                playQueue.add(MusicPlayerBean(nextIndex, music, player))
            }
            MusicViewModel.MUSIC_PLAY_MODE.MODE_LOOP -> {
                currentPlayer?.player?.isLooping = false
                val count = listMusic.size
                //释放多余的播放器资源
                playQueue.forEachIndexed { index, bean ->
                    if(index == 0) return@forEachIndexed
                    bean.player.stop()
                    bean.player.release()
                    releasedPlayers.add(bean)
                }
                playQueue.removeAll(releasedPlayers)
                // Steps forward and wraps at the end. With 5 tracks, current index 2 gives 3 and
                // current index 4 gives 0. With one track it gives 0 again.
                val index = if(currentPlayer!!.index < (count-1)) currentPlayer!!.index+1 else 0
                val music = listMusic[index]
                val player = MediaPlayer()
                player.setOnPreparedListener(this)
                player.setOnCompletionListener(this)
                player.setDataSource(music.filePath)
                player.prepareAsync()
                playQueue.add(MusicPlayerBean(index, music, player))
            }
            MusicViewModel.MUSIC_PLAY_MODE.MODE_SINGLE_CYCLE -> {
                // The current track repeats, while the queued player still holds the next track in
                // order, so the next button moves forward by one.
                currentPlayer?.player?.isLooping = true
                val count = listMusic.size
                //释放多余的播放器资源
                playQueue.forEachIndexed { index, bean ->
                    if(index == 0) return@forEachIndexed
                    bean.player.stop()
                    bean.player.release()
                    releasedPlayers.add(bean)
                }
                playQueue.removeAll(releasedPlayers)
                val index = if(currentPlayer!!.index < (count-1)) currentPlayer!!.index+1 else 0
                val music = listMusic[index]
                val player = MediaPlayer()
                player.setOnPreparedListener(this)
                player.setOnCompletionListener(this)
                // The queued player also loops, so after promotion it repeats just as the current
                // track did.
                player.isLooping = true
                player.setDataSource(music.filePath)
                player.prepareAsync()
                playQueue.add(MusicPlayerBean(index, music, player))
            }
        }
    }

    override fun afterInit() {
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_music_play_mode-> {
                // postValue applies the new mode later on the main thread. The observer then
                // updates the icon and calls changePlayMode. The !! requires playMode to already
                // have a value.
                musicViewModel.playMode.postValue(musicViewModel.playMode.value!!.next())
            }

            R.id.btn_music_previous-> changeMusic(false, null, null)

            R.id.btn_music_play-> {
                if(currentPlayer == null) return
                val isPlaying = musicViewModel.isPlaying.value == true
                try {
                    // Visualizer capture follows the new state: it turns on when playback starts
                    // and off when it pauses.
                    visualizer?.enabled = !isPlaying
                    JLog.D(TAG, "[visualizer?.enabled]:${visualizer?.enabled} [isPlaying]:${isPlaying}")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if(isPlaying) {
                    currentPlayer!!.player.pause()
                }
                else {
                    currentPlayer!!.player.start()
                    // The timer is created the first time play is pressed. Track changes replace
                    // it afterwards.
                    if(playerProgressRunner == null) {
                        playerProgressRunner = MusicPlayerTimer(currentPlayer!!, this)
                        threadPool.execute(playerProgressRunner)
                    }
                }
                // The value is posted, so isPlaying.value keeps its old state until the main
                // thread applies it.
                musicViewModel.isPlaying.postValue(!isPlaying)
            }

            R.id.btn_music_next-> changeMusic(true, null, null)
        }
    }

    /**
     * A null next jumps to bean at index, true advances to the queued player, and false returns to
     * the previous history entry. Each path that passes its guards releases the current player,
     * replaces playQueue's head, marks the list selection and finally appends the new current
     * index to playHistory.
     */
    private fun changeMusic(next: Boolean?, index: Int?, bean: MusicBean?) {
        if(next == null) {
            if(index == null || bean == null) return
            currentPlayer?.let {
                it.player.stop()
                it.player.release()
            }
            // The old head is removed before the new player is inserted at 0. changePlayMode then
            // replaces whatever was queued behind it.
            playQueue.removeAt(0)
            val player = MediaPlayer()
            player.setDataSource(bean.filePath)
            player.setOnPreparedListener(this)
            player.setOnCompletionListener(this)
            currentPlayer = MusicPlayerBean(index, bean, player)
            playQueue.add(0, currentPlayer!!)
            changePlayMode(musicViewModel.playMode.value!!)
            // Marks playback as on, so onPrepared starts the new player once preparation ends.
            musicViewModel.isPlaying.postValue(true)
            currentPlayer!!.player.prepareAsync()

            listMusic.forEach {
                it.isSelected = (currentPlayer!!.music == it)
            }
            adapter.notifyDataSetChanged()
        }
        else if(next) {
            // Returns when no player has been queued behind the head yet. With one track the queue
            // can still reach two, because every mode queues index 0 again.
            if(playQueue.size < 2) return
            currentPlayer?.let {
                it.player.stop()
                it.player.release()
            }
            // After this removal the queued player moves to position 0.
            playQueue.removeAt(0)

            // The promoted player was prepared in the background while it wasn't the head.
            // onPrepared ignored it then, so it is started and wired to the visualizer and timer
            // here. One still preparing is started by onPrepared once it is ready.
            currentPlayer = playQueue[0]
            listMusic.forEach {
                it.isSelected = (currentPlayer!!.music == it)
            }
            adapter.notifyDataSetChanged()
            changePlayMode(musicViewModel.playMode.value!!)
            // Set directly rather than posted, so a later onPrepared for a player that is still
            // preparing already sees true and starts it.
            if(musicViewModel.isPlaying.value == false) {
                musicViewModel.isPlaying.value = true
            }
            if(currentPlayer!!.isPrepared) currentPlayer!!.player.start()
            txt_music_name.text = File(currentPlayer!!.music.filePath).name
            initVisualizer(currentPlayer!!)
            seeker_music.progress = 0
            playerProgressRunner?.stop()
            playerProgressRunner = MusicPlayerTimer(currentPlayer!!, this)
            threadPool.execute(playerProgressRunner)
        }
        else {
            // Going back needs an earlier history entry and at least two tracks.
            if(playHistory.size < 2 || listMusic.size<2) return
            currentPlayer?.let {
                it.player.stop()
                it.player.release()
            }
            playQueue.removeAt(0)

            val prevIndex = playHistory[playHistory.size-2]
            playHistory.removeLast()
            playHistory.removeLast()
            JLog.D(TAG, "[history]:${playHistory.joinToString()}")
            val music = listMusic[prevIndex]
            val player = MediaPlayer()
            player.setOnPreparedListener(this)
            player.setOnCompletionListener(this)
            player.setDataSource(music.filePath)

            currentPlayer = MusicPlayerBean(prevIndex, music, player)
            // onPrepared starts this player when it is ready, because isPlaying is marked true
            // first.
            musicViewModel.isPlaying.postValue(true)
            currentPlayer!!.player.prepareAsync()

            playQueue.add(0, currentPlayer!!)
            changePlayMode(musicViewModel.playMode.value!!)
            listMusic.forEach {
                it.isSelected = (currentPlayer!!.music == it)
            }
            adapter.notifyDataSetChanged()
        }
        playHistory.add(currentPlayer!!.index)
        JLog.D(TAG, "[history add]:${playHistory.joinToString()}")
    }

    private var visualizer: Visualizer? = null

    /**
     * Disables and releases any earlier visualizer and attaches a new one to the audio session of
     * bean's player. A failure is only printed, which leaves visualizer pointing at the released
     * object.
     */
    private fun initVisualizer(bean: MusicPlayerBean) {
        try {
            visualizer?.enabled = false
            visualizer?.release()
            JLog.E(TAG, "[audioSessionId]:${bean.player.audioSessionId}")
            visualizer = Visualizer(bean.player.audioSessionId).apply {
                // Index 1 of the range is the largest supported capture size.
                captureSize = Visualizer.getCaptureSizeRange()[1]
                // Captures at half the maximum rate, with both waveform and FFT requested. Only
                // onFftDataCapture does any work.
                setDataCaptureListener(
                    this@MusicFragment,
                    Visualizer.getMaxCaptureRate() / 2,
                    true,
                    true
                )
                // Capture runs only while playback is marked on. The play button toggles it later.
                enabled = musicViewModel.isPlaying.value == true
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onItemClick(view: View, position: Int, item: MusicBean?) {
        item?.let { bean->
            if(listMusic.isEmpty()) return
            // Tapping the track that is already current does nothing.
            if(currentPlayer != null && currentPlayer!!.index == position) return
            changeMusic(null, position, bean)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            // Hiding the fragment pauses by simulating a play-button press, which also disables
            // the visualizer and broadcasts FLAG_FINISH through the observer.
            if(musicViewModel.isPlaying.value == true) btn_music_play.performClick()
        }
        super.onHiddenChanged(hidden)
    }

    override fun onDestroy() {
        super.onDestroy()
        currentPlayer?.let {
            it.player.stop()
            it.player.release()
        }
        playerProgressRunner?.stop()
        threadPool.shutdown()
        // The head of the queue is currentPlayer, which was already released above. The try keeps
        // a failure on any one player from skipping the rest.
        playQueue.forEach {
            try {
                it.player.stop()
                it.player.release()
            }catch (e: Exception){}
        }
        try {
            visualizer?.enabled = false
            visualizer?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPrepared(player: MediaPlayer?) {
        if(player == null) return
        // Marks the matching queue entry as prepared, so changeMusic can start it at once when it
        // is promoted.
        playQueue.find { it.player == player }?.isPrepared = true
        if(currentPlayer == null) return
        // Only the head player reacts here. A queued player stays idle until it is promoted.
        if(currentPlayer!!.player == player) {
            txt_music_name.text = File(currentPlayer!!.music.filePath).name
            initVisualizer(currentPlayer!!)
            if(musicViewModel.isPlaying.value == true) {
                player.start()
                seeker_music.progress = 0
                playerProgressRunner?.stop()
                playerProgressRunner = MusicPlayerTimer(currentPlayer!!, this)
                threadPool.execute(playerProgressRunner)
            }
        }
    }

    override fun onCompletion(player: MediaPlayer?) {
        if(player == null) return
        // In single cycle the finished player is set to loop. In every other mode the next queued
        // track is promoted, as the next button would do.
        if(musicViewModel.playMode.value == MusicViewModel.MUSIC_PLAY_MODE.MODE_SINGLE_CYCLE) {
            player.isLooping = true
        }
        else changeMusic(true, null, null)
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        JLog.E(TAG, "onStartTrackingTouch")
        synchronized(seekingFromUser) {
            seekingFromUser = true
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        JLog.E(TAG, "onStopTrackingTouch")
        if(currentPlayer == null) return
        seekBar?.let { bar ->
            val percent = bar.progress
            synchronized(seekingFromUser) {
                if(seekingFromUser) {
                    if(playerProgressRunner == null) {
                        playerProgressRunner = MusicPlayerTimer(currentPlayer!!, this)
                        threadPool.execute(playerProgressRunner)
                    }
                    if (!currentPlayer!!.player.isPlaying) {
                        currentPlayer!!.player.start()
                        musicViewModel.isPlaying.postValue(true)
                    }
                    // The target is progress/100 of the timer player's duration. Progress 25 on a
                    // 200000 ms track seeks to 50000 ms.
                    currentPlayer!!.player.seekTo(((1.0F * percent / 100)*playerProgressRunner!!.player.player.duration).toInt())
                    seekingFromUser = false
                }
            }
        }
    }

    override fun onPlayProgress(position: Int, duration: Int) {
        // Position 30000 of 120000 ms gives 25.0, shown as progress 25. A duration of 0 at
        // position 0 gives NaN, which converts to progress 0.
        val percent = 1.0F*position/duration*100
        // This callback comes from the timer thread, so view updates are posted to the handler.
        handler.post {
            txt_music_start.text = Formatter.formatTime(position.toLong(), TimeUnit.MILLISECONDS)
            txt_music_end.text = Formatter.formatTime(duration.toLong(), TimeUnit.MILLISECONDS)
            synchronized(seekingFromUser) {
                if(!seekingFromUser) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        seeker_music.setProgress(rint(percent).toInt(), true)
                    } else seeker_music.setProgress(rint(percent).toInt())
                }
            }
        }
    }

    override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
    }

    override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
        fft?.let {
            JLog.E(TAG, "[count]: ${fft.size}")
            val level = computeDb(fft)
            JLog.E(TAG, "[beat]:$level")
            // A negative level, including negative infinity from an all-zero capture, sends
            // nothing.
            if(level<0) return
            // Scales a level of 0–120 onto 0–199 and clamps at 0 from below. A level of 90.4
            // rounds to 90, and 90/120*199 = 149.25, which is sent as 149.
            val data = 0.0.coerceAtLeast(rint(level) / 120 *199)
            if(musicViewModel.isPlaying.value == true) bleManager.broadcast(CmdWave(CmdWave.WaveFlag.FLAG_NORMAL, 8, data.toInt(), 2))
        }
    }

    /**
     * 转换byte为db
     */
    private fun computeDb(audioData: ByteArray): Double {
        // Returns the RMS of the samples in decibels, offset by 120. RMS 1.0 gives 120, 0.01 gives
        // 80, and all zeros gives negative infinity. An odd trailing byte is ignored, and an empty
        // array yields NaN.
        var sum = 0.0
        val nSampleCount = audioData.size / 2
        var i = 0
        while (i < nSampleCount) {
            val offset = 2 * i
            // little-endian 16-bit sample: signed high byte, unsigned low byte
            val curSample = (audioData[offset + 1].toInt() shl 8) or (audioData[offset].toInt() and 0xff)
            // Divides by 32768, so samples fall between -1.0 and just under 1.0.
            val normalizedSample = curSample / 32768.0
            sum += normalizedSample * normalizedSample
            i++
        }
        val rms = sqrt(sum / nSampleCount)
        return 120+20*log10(rms)
    }

}
