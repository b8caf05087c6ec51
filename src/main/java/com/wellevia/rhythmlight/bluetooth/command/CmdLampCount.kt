/*
 * Sends a lamp count as a 5-byte payload: 0xFF, the command id 0x45 0x4A, then the count as two
 * little-endian bytes.
 */
package com.wellevia.rhythmlight.bluetooth.command

@ExperimentalUnsignedTypes
class CmdLampCount private constructor(
    val count: Int,
    networkId: UByteArray
) : AdvertiseDataPackage(ubyteArrayOf((0x40u or 5u).toUByte(), 0x4Au), 0x03u, networkId) {
    constructor(count: Int) : this(
        count,
        ubyteArrayOf('I'.code.toUByte(), 'L'.code.toUByte(), 'M'.code.toUByte())
    )

    override fun initCommandData(): UByteArray {
        val byteArray = UByteArray(1 + cmdId.size + 2)
        var index = 0
        byteArray[index++] = 0xFFu
        cmdId.copyInto(byteArray, index, 0, cmdId.size)
        index += cmdId.size
        // Only 16 bits are kept, low byte first. A count of 300 (0x12C) becomes 0x2C, 0x01.
        byteArray[index++] = (count and 0xFF).toUByte()
        byteArray[index++] = (count shr 8 and 0xFF).toUByte()
        return byteArray
    }

}
