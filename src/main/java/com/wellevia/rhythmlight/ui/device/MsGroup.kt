/*
 * Describes a light group by name and id, with switch, expand and creation state, plus an optional
 * device list rendered when expanded.
 */
package com.wellevia.rhythmlight.ui.device

import com.wellevia.rhythmlight.util.JsonStringBean
import com.google.gson.annotations.Expose

class MsGroup(var name: String, val groupId: Int) : JsonStringBean() {

    // Low three bytes of the group id, most significant first
    val networkId: UByteArray
        get() = ubyteArrayOf((groupId shr 16 and 0xff).toUByte(),
                (groupId shr 8 and 0xff).toUByte(),
                (groupId and 0xff).toUByte())

    @Expose
    var switch: Boolean = false

    @Expose
    var expand: Boolean = false

    @Expose
    var createTime:Long = System.currentTimeMillis()

    var devices: MutableList<MsDevice>? = null
}
