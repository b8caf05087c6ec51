package com.wellevia.rhythmlight.bluetooth.command

/**
 * 模式
 * */
class CmdMode(val mode: Int, val speed: Int, val brightness: Int, networkId: UByteArray = ubyteArrayOf(0x49u, 0x4Cu, 0x4Du)) :
    AdvertiseDataPackage(ubyteArrayOf((0x40u or 0x05u).toUByte(), (0x4F).toUByte()), 0x03u, networkId) {

    override fun initCommandData(): UByteArray {
        // Output is 0xFF, the command id, then six payload bytes: mode, 0x01, 0x00, 0xFF,
        // brightness, speed.
        val tempData = UByteArray(cmdId.size + 1 + 6)
        var step = 0
        tempData[step++] = 0xFF.toUByte()
        cmdId.copyInto(tempData, step, 0, cmdId.size)

        step = cmdId.size + 1

        tempData[step++] = (mode and 0xFF).toUByte()
        tempData[step++] = 0x01u
        tempData[step++] = 0x00u
        tempData[step++] = 0xFF.toUByte()
        // Brightness is sent before speed, the reverse of constructor order; each int keeps only
        // its low 8 bits.
        tempData[step++] = (brightness and 0xFF).toUByte()
        tempData[step++] = (speed and 0xFF).toUByte()

        return tempData
    }
}
