/*
 * Polls a MusicPlayerBean's MediaPlayer about every 900 ms and passes its position and duration to
 * an optional listener until stop() clears the running flag. run() blocks while it loops, so it
 * needs its own thread.
 */
package com.wellevia.rhythmlight.ui.music

import android.os.SystemClock

/*音乐播放计时器*/
class MusicPlayerTimer(val player:MusicPlayerBean
,var onMusicPlayListener: OnMusicPlayListener? = null
) : Runnable {
    private val TAG = this::class.java.simpleName

    private var isRunning = true

    override fun run() {
        while (true){
            synchronized(isRunning){
                if(!isRunning){
                    break
                }
            }

            try {
                // Errors from the player are printed and the loop keeps polling.
                onMusicPlayListener?.onPlayProgress(player.player.currentPosition,player.player.duration)
            }catch (e:Exception){
                e.printStackTrace()
            }

            SystemClock.sleep(900)
        }
    }

    fun stop(){
        synchronized(isRunning){
            isRunning = false
        }
    }

    interface OnMusicPlayListener{
        fun onPlayProgress(progress:Int, duration:Int)
    }
}
