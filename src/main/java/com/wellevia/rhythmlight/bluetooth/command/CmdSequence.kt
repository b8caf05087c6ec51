/*
 * Builds a colour command from 0xFF, cmdId, one byte each for red, green and blue, and two zero
 * bytes.
 */
package com.wellevia.rhythmlight.bluetooth.command

/**
 * 颜色
 * 红、绿、蓝各一字节，后接两个 0x00
 * */
class CmdSequence(val red: Int, val green: Int, val blue: Int, networkId: UByteArray = ubyteArrayOf(0x49u, 0x4Cu, 0x4Du)) :
    AdvertiseDataPackage(ubyteArrayOf((0x45u).toUByte(), (0x4D).toUByte()), 0x03u, networkId) {


    override fun initCommandData(): UByteArray {
        val byteArray = UByteArray(cmdId.size + 1 + 5)
        var step = 0
        byteArray[step++] = 0xFF.toUByte()
        cmdId.copyInto(byteArray, step, 0, cmdId.size)

        step = cmdId.size + 1

        // toUByte keeps only the low eight bits, so a channel value of 256 is sent as 0 and -1 is
        // sent as 0xFF.
        byteArray[step++] = red.toUByte()
        byteArray[step++] = green.toUByte()
        byteArray[step++] = blue.toUByte()
        byteArray[step++] = 0x00u
        byteArray[step++] = 0x00u

        return byteArray
    }

}
