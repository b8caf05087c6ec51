/*
 * Holds one device keyed by address, with type, optional name, switch flag and boot-relative
 * creation time.
 */
package com.wellevia.rhythmlight.ui.device

import android.os.SystemClock
import com.wellevia.rhythmlight.util.JsonStringBean
import com.google.gson.annotations.Expose

class MsDevice(val addr:String) : JsonStringBean() {

    var deviceType = 0
    var name:String? = null

    @Expose
    var switch:Boolean = false

    @Expose
    var scannedTimestamp = SystemClock.elapsedRealtime()

}
