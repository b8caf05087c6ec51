/*
 * Encodes a brightness level as an 11-byte payload. The payload is sent with command id 'E', 0x11
 * and ctl 0x03, and uses the default three-byte network id.
 */
package com.wellevia.rhythmlight.bluetooth.command

import com.wellevia.rhythmlight.util.JLog

@ExperimentalUnsignedTypes
class CmdBrightnessChange private constructor(val brightness: Int, networkId: UByteArray) :
    AdvertiseDataPackage(ubyteArrayOf('E'.code.toUByte(), 0x11u), 0x03u, networkId) {

    constructor(brightness: Int) : this(
        brightness,
        ubyteArrayOf('I'.code.toUByte(), 'L'.code.toUByte(), 'M'.code.toUByte())
    )

    private val FLAG = 0x04.toUByte()

    override fun initCommandData(): UByteArray {
        val paramLength = 8
        // The layout is 0xFF, the two cmdId bytes, FLAG, four zero bytes, brightness and 0x02.
        // That fills indexes 0 to 9, so the eleventh byte stays at its zero default.
        val byteArray = UByteArray(1 + cmdId.size + paramLength)
        var index = 0
        byteArray[index++] = 0xFFu
        JLog.E(TAG, "[cmdId]:" + cmdId.contentToString())
        cmdId.copyInto(byteArray, index, 0, cmdId.size)
        index += cmdId.size
        byteArray[index++] = FLAG
        byteArray[index++] = 0x00u
        byteArray[index++] = 0x00u
        byteArray[index++] = 0x00u
        byteArray[index++] = 0x00u
        // Only the low byte is kept, so 300 is sent as 44.
        byteArray[index++] = (0xFF and brightness).toUByte()
        byteArray[index++] = 0x02u
        return byteArray
    }

}
