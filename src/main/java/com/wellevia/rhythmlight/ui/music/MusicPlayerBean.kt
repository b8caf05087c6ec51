package com.wellevia.rhythmlight.ui.music

import android.media.MediaPlayer

/**
 * Pairs a list index and its MusicBean with the MediaPlayer playing it; isPrepared is set once the
 * player has finished preparing.
 */
class MusicPlayerBean(val index:Int,
                      val music:MusicBean,
                      val player:MediaPlayer){
    var isPrepared = false
}
