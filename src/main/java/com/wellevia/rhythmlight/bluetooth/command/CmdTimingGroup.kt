/*
 * Builds a group timer command with an on time and an off time. Each time is sent as a minute
 * count, low byte first, with the switch flag in bit 7 of the high byte and a seven-bit repeat
 * byte after it.
 */
package com.wellevia.rhythmlight.bluetooth.command

import com.wellevia.rhythmlight.util.JLog

/**
 * 设置组定时，一次可设置一个组
 * 时间按分钟计（小时*60+分钟），低字节在前；
 * 高字节最高位为定时开关，其后一字节为重复（低 7 位）
 * */
class CmdTimingGroup(val timingOn: Boolean, val onHour: Int, val onMinute: Int, val onRepeat: Int,
                     val timingOff: Boolean, val offHour: Int, val offMinute: Int, val offRepeat: Int, networkId: UByteArray = ubyteArrayOf(0x49u, 0x4Cu, 0x4Du)) :
            AdvertiseDataPackage(ubyteArrayOf((0x45u).toUByte(), (0x4C).toUByte()), 0x03u, networkId) {

    val flag = 0x77.toUByte()

    override fun initCommandData(): UByteArray {
        val byteArray = UByteArray(cmdId.size + 1 + 7)
        var step = 0
        byteArray[step++] = 0xFF.toUByte()
        cmdId.copyInto(byteArray, step, 0, cmdId.size)

        // step is 1 after the marker, so adding cmdId.size moves it to the slot just past cmdId.
        step += cmdId.size

        JLog.E(TAG, "[flag]:${flag.toString(2)}")
        byteArray[step++] = flag

        var minutes = onHour * 60 + onMinute
        JLog.E(TAG, "[onTime]:$minutes")

        byteArray[step++] = (minutes and 0xFF).toUByte()
        byteArray[step++] = ((minutes shr 8) and 0xFF).toUByte()
        // ORing in 0x80 keeps the minute count intact because times up to 23:59 (1439 = 0x059F)
        // keep the high byte below 0x80. For example, 07:30 with timingOn gives 450 = 0x01C2,
        // which is sent as 0xC2 then 0x81.
        byteArray[step - 1] = byteArray[step - 1] or (if (this.timingOn) 0x80.toUByte() else 0x00u)
        byteArray[step++] = (onRepeat and 0x7F).toUByte()

        minutes = offHour * 60 + offMinute
        JLog.E(TAG, "[offTime]:$minutes")

        byteArray[step++] = (minutes and 0xFF).toUByte()
        byteArray[step++] = ((minutes shr 8) and 0xFF).toUByte()
        byteArray[step - 1] = byteArray[step - 1] or (if (this.timingOff) 0x80.toUByte() else 0x00u)
        byteArray[step++] = (offRepeat and 0x7F).toUByte()

        return byteArray
    }

}
