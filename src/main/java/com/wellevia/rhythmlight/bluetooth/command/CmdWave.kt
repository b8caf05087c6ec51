/*
 * Builds a wave command with the same command prefix and length as CmdMode. The bytes are 0xFF and
 * cmdId, then the flag byte, then beat, position and time cut to their low byte, then fixed 0x64
 * and 0x00.
 */
package com.wellevia.rhythmlight.bluetooth.command

/**
 * 数据依次为：flag、beat、position、time、0x64(100)、0x00
 * */
class CmdWave(val flag: WaveFlag, val beat: Int, val position: Int, val time: Int, networkId: UByteArray = ubyteArrayOf(0x49u, 0x4Cu, 0x4Du)) :
    AdvertiseDataPackage(ubyteArrayOf((0x40u or 0x05u).toUByte(), (0x4F).toUByte()), 0x03u, networkId) {

    override fun initCommandData(): UByteArray {
        val byteArray = UByteArray(cmdId.size + 1 + 6)
        var step = 0
        byteArray[step++] = 0xFF.toUByte()
        cmdId.copyInto(byteArray, step, 0, cmdId.size)

        // copyInto leaves step at 1, so step is moved past cmdId before the parameters are
        // written.
        step = cmdId.size + 1

        byteArray[step++] = this.flag.flag
        byteArray[step++] = (beat and 0xFF).toUByte()
        byteArray[step++] = (position and 0xFF).toUByte()
        byteArray[step++] = (time and 0xFF).toUByte()
        byteArray[step++] = 0x64.toUByte()
        byteArray[step++] = 0x00u

        return byteArray
    }

    /**
     * Each constant holds the raw byte that is sent as the first parameter.
     */
    enum class WaveFlag(val flag: UByte) {
        FLAG_FINISH(0x00u),
        FLAG_NORMAL(0x01u),
        FLAG_RED(0x02u),
        FLAG_GREEN(0x03u),
        FLAG_BLUE(0x04u);
    }

}
