package com.wellevia.rhythmlight.util

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Logs to logcat and, after initLog with toFile, also appends each line to one file a day in the
 * log folder, keeping the files of the last `days` days.
 */
object JLog {
    private var logDir: File? = null
    private val fileWriter = Executors.newSingleThreadExecutor()
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun initLog(dir: String, days: Int, toFile: Boolean) {
        logDir = if (toFile && dir.isNotBlank()) File(dir).apply { mkdirs() } else null
        val oldest = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000
        logDir?.listFiles()?.filter { it.lastModified() < oldest }?.forEach { it.delete() }
    }

    fun D(tag: String?, msg: String?) = write(Log.DEBUG, tag, msg)
    fun E(tag: String?, msg: String?) = write(Log.ERROR, tag, msg)
    fun T(tag: String?, msg: String?) = write(Log.VERBOSE, tag, msg)

    private fun write(priority: Int, tag: String?, msg: String?) {
        Log.println(priority, tag ?: "JLog", msg ?: "null")
        val dir = logDir ?: return
        val now = Date()
        // The file is written on one thread of its own, so callers on the main thread don't wait
        // for the disk; the formats are used only there.
        fileWriter.execute {
            try {
                File(dir, dayFormat.format(now) + ".log").appendText("${timeFormat.format(now)} $tag: $msg\n")
            } catch (e: Exception) {
                Log.e("JLog", "write failed", e)
            }
        }
    }
}
