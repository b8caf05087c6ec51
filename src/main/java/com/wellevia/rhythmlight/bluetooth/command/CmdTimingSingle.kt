/*
 * Builds a timer command for one device. Its six address bytes take the place of the 0xFF marker
 * used by the group version, and they are followed by cmdId and the same flag, on-time and
 * off-time fields.
 */
package com.wellevia.rhythmlight.bluetooth.command

import com.wellevia.rhythmlight.util.JLog

/**
 * 设置单个设备定时 开启 或 关闭
 * 前 6 字节为设备地址；
 * 时间按分钟计（小时*60+分钟），低字节在前；
 * 高字节最高位为定时开关，其后一字节为重复（低 7 位）
 * */
class CmdTimingSingle(
    val addr: String,
    val timingOn: Boolean, val onHour: Int, val onMinute: Int, val onRepeat: Int,
    val timingOff: Boolean, val offHour: Int, val offMinute: Int, val offRepeat: Int) :
        AdvertiseDataPackage(ubyteArrayOf((0x45u).toUByte(), (0x4C).toUByte()), 0x02u, ubyteArrayOf(0x49u, 0x4Cu, 0x4Du)) {

    val flag = 0x77.toUByte()

    override fun initCommandData(): UByteArray {
        val byteArray = UByteArray(cmdId.size + 6 + 7)
        var step = 0
        // Each colon-separated hex part becomes one byte. toUByte(16) throws NumberFormatException
        // on parts that are not hex or are over FF.
        addr.split(":").forEach {
            byteArray[step++] = it.toUByte(16)
        }
        cmdId.copyInto(byteArray, step, 0, cmdId.size)

        step += cmdId.size

        JLog.E(TAG, "[flag]:${flag.toString(2)}")
        byteArray[step++] = flag

        var minutes = onHour * 60 + onMinute
        JLog.E(TAG, "[onTime]:$minutes")

        byteArray[step++] = (minutes and 0xFF).toUByte()
        byteArray[step++] = ((minutes shr 8) and 0xFF).toUByte()
        // Setting bit 7 leaves the minute count intact only while the count stays below 0x8000.
        // For example, 22:00 is 1320 = 0x0528, which is sent as 0x28 then 0x85 when timingOn is
        // set.
        byteArray[step - 1] = byteArray[step - 1] or (if (this.timingOn) 0x80.toUByte() else 0x00u)
        byteArray[step++] = (onRepeat and 0x7F).toUByte()

        minutes = offHour * 60 + offMinute
        JLog.E(TAG, "[offTime]:$minutes")

        byteArray[step++] = (minutes and 0xFF).toUByte()
        byteArray[step++] = ((minutes shr 8) and 0xFF).toUByte()
        byteArray[step - 1] = byteArray[step - 1] or (if (this.timingOff) 0x80.toUByte() else 0u)
        byteArray[step++] = (offRepeat and 0x7F).toUByte()

        return byteArray
    }

}
