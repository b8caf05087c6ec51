/*
 * Holds the music screen's play mode and playing flag as LiveData, starting at MODE_LOOP and not
 * playing. MUSIC_PLAY_MODE turns stored indexes back into modes and steps from one mode to the
 * next.
 */
package com.wellevia.rhythmlight.ui.music

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MusicViewModel : ViewModel() {
    enum class MUSIC_PLAY_MODE(val index:Int){
        MODE_LOOP(0),
        MODE_SHUFFLE(1),
        MODE_SINGLE_CYCLE(2),
        ;
        companion object{
            fun valuesOf(index:Int):MUSIC_PLAY_MODE
            {
                return when(index)
                {
                    MODE_LOOP.index -> MODE_LOOP
                    MODE_SHUFFLE.index -> MODE_SHUFFLE
                    MODE_SINGLE_CYCLE.index -> MODE_SINGLE_CYCLE
                    else -> MODE_LOOP
                }
            }

            //音乐播放模式总数
            val count get() = values().size
        }

        //获取下一个播放模式
        fun next():MUSIC_PLAY_MODE{
            // In valuesOf, any index past the last mode falls back to MODE_LOOP, so
            // MODE_SINGLE_CYCLE (2) asks for 3 and wraps around to MODE_LOOP (0).
            return valuesOf(index + 1)
        }
    }

    internal val playMode = MutableLiveData<MUSIC_PLAY_MODE>().apply {
        value = MUSIC_PLAY_MODE.MODE_LOOP
    }

    internal val isPlaying = MutableLiveData<Boolean>().apply {
        value = false
    }
}
