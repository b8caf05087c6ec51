package com.wellevia.rhythmlight.ui.music

import android.media.MediaPlayer

/**
 * Pairs a list index and its MusicBean with the MediaPlayer playing it.
 */
class MusicPlayerBean(val index:Int,
                      val music:MusicBean,
                      val player:MediaPlayer){}
