/*
 * Describes one music file, given as an asset path or a file-system path, plus UI flags for
 * selection and playback. parseMP3Info opens the file with MediaMetadataRetriever according to
 * fileFrom, then reads the title, album, artist and duration and logs them. It returns the same
 * instance, so it can be chained after construction.
 */
package com.wellevia.rhythmlight.ui.music

import android.content.Context
import android.media.MediaMetadataRetriever
import com.wellevia.rhythmlight.util.Formatter
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.util.JsonStringBean
import java.io.File
import java.io.FileInputStream

class MusicBean(val filePath:String, val fileFrom:FileFrom = FileFrom.FROM_ASSETS):JsonStringBean() {
    enum class FileFrom{
        FROM_ASSETS,//来自于assets
        FROM_SDCARD,//来自于sd卡
    }

    var isSelected = false  //是否被选中

    var musicName:String? = null  //音乐文件名字
    var musicInfo:String? = null  //音乐信息
    var isPlaying = false //是否在播放

    fun parseMP3Info(context: Context):MusicBean{
        val mediaRetriever = MediaMetadataRetriever()
        try {
            when(fileFrom){
                FileFrom.FROM_ASSETS -> {
                    // Assets sit inside the APK, so the descriptor from openFd is passed with its
                    // start offset and length to make the retriever read only this entry's bytes.
                    context.assets.openFd(filePath).use { afd ->
                        mediaRetriever.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    }
                }

                FileFrom.FROM_SDCARD -> {
                    val file = File(filePath)
                    JLog.E(TAG,"[music]:${file.absolutePath} [exist]:${file.exists()} [size]:${Formatter.formatFileSize(file.length())}")
                    FileInputStream(file).use { mediaRetriever.setDataSource(it.fd) }
                }
            }

            //音乐名字
            val title = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            JLog.D(TAG,"title:$title")

            //唱片名字
            var album = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
            JLog.D(TAG,"album:$album")

            //作者
            var artist = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            JLog.D(TAG,"artist:$artist")

            //音乐时长
            val duration = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            JLog.D(TAG,"duration:$duration")

            //获取专辑图片
            mediaRetriever.embeddedPicture
        }catch (e:Exception){
            // Any failure, such as a missing file, is printed and swallowed, and the caller still
            // gets this bean back.
            e.printStackTrace()
        }finally {
            // Runs on success and on failure, so the retriever's native resources are always
            // freed.
            mediaRetriever.release()
        }
        return this
    }
}
