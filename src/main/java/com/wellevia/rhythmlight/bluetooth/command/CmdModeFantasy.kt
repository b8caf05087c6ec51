/*
 * Builds a mode command that also carries a mode type. It starts with 0xFF and cmdId, then seven
 * bytes: modeType and mode, fixed 0x2C, 0x01 and 0xFF, then brightness and speed.
 */
package com.wellevia.rhythmlight.bluetooth.command

/**
 * 模式（带模式类型）
 * */
class CmdModeFantasy(
    val modeType: Int,
    val mode: Int,
    val speed: Int,
    val brightness: Int,
    networkId: UByteArray = ubyteArrayOf(0x49u, 0x4Cu, 0x4Du)
) :
    AdvertiseDataPackage(ubyteArrayOf((0x40u or 0x05u).toUByte(), (0x4B).toUByte()), 0x03u, networkId) {

    override fun initCommandData(): UByteArray {
        val byteArray = UByteArray(cmdId.size + 1 + 7)
        var step = 0
        byteArray[step++] = 0xFF.toUByte()
        cmdId.copyInto(byteArray, step, 0, cmdId.size)

        step = cmdId.size + 1
        // Each Int keeps only its low byte, so values above 255 wrap; for example, 257 is sent as
        // 0x01.
        byteArray[step++] = (modeType and 0xFF).toUByte()
        byteArray[step++] = (mode and 0xFF).toUByte()
        byteArray[step++] = 0x2C.toUByte()
        byteArray[step++] = 0x01.toUByte()
        byteArray[step++] = 0xFF.toUByte()
        byteArray[step++] = (this.brightness and 0xFF).toUByte()
        byteArray[step++] = (this.speed and 0xFF).toUByte()

        return byteArray
    }
}
