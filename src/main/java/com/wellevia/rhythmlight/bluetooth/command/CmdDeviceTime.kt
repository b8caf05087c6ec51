/*
 * Packs a timestamp and a timezone value into an 11-byte payload, each as four little-endian bytes
 * after the 0xFF marker and the command id.
 */
package com.wellevia.rhythmlight.bluetooth.command

@ExperimentalUnsignedTypes
class CmdDeviceTime private constructor(
    val timestamp: Long,
    val timezone: Int,
    networkId: UByteArray
) : AdvertiseDataPackage(
    ubyteArrayOf(
        // set bit 6 as 1
        (0x01.toUByte() or 0x40.toUByte()), 0x04u
    ), 0x03u, networkId
) {

    constructor(timestamp: Long, timezone: Int) : this(
        timestamp,
        timezone,
        ubyteArrayOf('I'.code.toUByte(), 'L'.code.toUByte(), 'M'.code.toUByte())
    )


    override fun initCommandData(): UByteArray {
        val byteArray = UByteArray(1 + cmdId.size + 8)
        var index = 0
        byteArray[index++] = 0xFFu
        cmdId.copyInto(byteArray, index, 0, cmdId.size)
        index += cmdId.size

        // Only the low 32 bits are sent, least significant byte first. A timestamp of 0x12345678
        // becomes 78 56 34 12.
        byteArray[index++] = (0xFFL and timestamp).toUByte()
        byteArray[index++] = (0xFFL and (timestamp shr 8)).toUByte()
        byteArray[index++] = (0xFFL and (timestamp shr 16)).toUByte()
        byteArray[index++] = (0xFFL and (timestamp shr 24)).toUByte()

        // A negative value goes out in two's complement because shr keeps the sign. For example,
        // -3600 becomes F0 F1 FF FF.
        byteArray[index++] = (0xFF and timezone).toUByte()
        byteArray[index++] = (0xFF and (timezone shr 8)).toUByte()
        byteArray[index++] = (0xFF and (timezone shr 16)).toUByte()
        byteArray[index++] = (0xFF and (timezone shr 24)).toUByte()

        return byteArray
    }
}
