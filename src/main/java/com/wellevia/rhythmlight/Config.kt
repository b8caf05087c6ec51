/*
 * Holds app-wide constants and a helper that builds the APK file name from a version name.
 */
package com.wellevia.rhythmlight

import android.os.SystemClock

object Config {
    const val ASSETS_MUSIC_DIR = "Music"

    val BUFFER_SIZE = 4 * 1024 * 1024
    val SHARED_PREFERENCES_NAME = "Rhythmical-Light"
    val SEARCH_HISTORY_LIMIT = 100

    val DEFAULT_NETWORK_ID = 0x494C4D
    val NETWORK_ID_MAX = 0x1000000 // 2^24

    val PERMISSION_READ_STORAGE = 0x1000
    val PERMISSION_WRITE_STORAGE = 0x1001

    val SCAN_DEVICE_TIME_LIMIT = 10000

    /**
     * For version name 1.2 this returns Rhythmical-Light_1.2.apk.
     */
    fun createApkName(versionName: String) = "Rhythmical-Light_${versionName}.apk"

    private var timestamp = SystemClock.elapsedRealtime()
}
