package com.wellevia.rhythmlight.util

import com.wellevia.rhythmlight.Config
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object FileUtil {
    /**
     * Copies the stream into dir/name, making dir when missing, and closes the stream.
     */
    fun copyFile(input: InputStream, dir: String, name: String) {
        File(dir).mkdirs()
        input.use { inStream ->
            FileOutputStream(File(dir, name)).use { inStream.copyTo(it, Config.BUFFER_SIZE) }
        }
    }
}
