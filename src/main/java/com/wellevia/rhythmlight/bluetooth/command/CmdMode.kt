/*
 * Builds the payload for a mode command: a 0xFF marker, the inherited cmdId bytes, then six
 * parameter bytes carrying mode, brightness and speed, each cut to its low eight bits.
 */
package com.wellevia.rhythmlight.bluetooth.command

/**
 * 模式
 * */
class CmdMode(val mode: Int, val speed: Int, val brightness: Int, networkId: UByteArray = ubyteArrayOf(0x49u, 0x4Cu, 0x4Du)) :
    AdvertiseDataPackage(ubyteArrayOf((0x40u or 0x05u).toUByte(), (0x4F).toUByte()), 0x03u, networkId) {

    override fun initCommandData(): UByteArray {
        val byteArray = UByteArray(cmdId.size + 1 + 6)
        var step = 0
        byteArray[step++] = 0xFF.toUByte()
        cmdId.copyInto(byteArray, step, 0, cmdId.size)

        // copyInto does not move step, so step is set here to the slot just past the marker and
        // cmdId.
        step = cmdId.size + 1

        byteArray[step++] = (mode and 0xFF).toUByte()
        byteArray[step++] = 0x01u
        byteArray[step++] = 0x00u
        byteArray[step++] = 0xFF.toUByte()
        byteArray[step++] = (brightness and 0xFF).toUByte()
        byteArray[step++] = (speed and 0xFF).toUByte()

        return byteArray
    }
}
