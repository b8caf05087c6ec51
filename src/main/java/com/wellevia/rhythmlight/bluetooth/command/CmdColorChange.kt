/*
 * Encodes an RGB color as an 11-byte payload. It shares command id 'E', 0x11 and ctl 0x03 with the
 * brightness command but uses flag 2 instead of 4.
 */
package com.wellevia.rhythmlight.bluetooth.command

import android.graphics.Color

@ExperimentalUnsignedTypes
class CmdColorChange private constructor(
    val color: Int,
    networkId: UByteArray
) : AdvertiseDataPackage(ubyteArrayOf('E'.code.toUByte(), 0x11u), 0x03u, networkId) {

    constructor(color: Int) : this(
        color,
        ubyteArrayOf('I'.code.toUByte(), 'L'.code.toUByte(), 'M'.code.toUByte())
    )

    private val FLAG = 2

    override fun initCommandData(): UByteArray {
        val paramLength = 8
        // The layout is 0xFF, cmdId, flag, 0, red, green, blue, 0 and 0x02. That fills indexes 0
        // to 9, and index 10 stays zero.
        val byteArray = UByteArray(1 + cmdId.size + paramLength)
        var index = 0
        byteArray[index++] = 0xFFu
        cmdId.copyInto(byteArray, index, 0, cmdId.size)
        index += cmdId.size
        byteArray[index++] = FLAG.toUByte()
        byteArray[index++] = 0x00u

        // The alpha channel is dropped. For color 0xFF336699 the bytes sent are 0x33, 0x66 and
        // 0x99.
        val red = (0xFF and Color.red(color))
        byteArray[index++] = red.toUByte()
        val green = (0xFF and Color.green(color))
        byteArray[index++] = green.toUByte()
        val blue = (0xFF and Color.blue(color))
        byteArray[index++] = blue.toUByte()
        byteArray[index++] = 0x00u
        byteArray[index++] = 0x02u

        return byteArray
    }

}
