/*
 * Switches a single lamp, addressed by a colon-separated hex address, with ctl 0x02 and the
 * default network id. The payload has no 0xFF marker and is 9 bytes: the six address bytes, then
 * cmdId, then the on/off byte.
 */
package com.wellevia.rhythmlight.bluetooth.command

@ExperimentalUnsignedTypes
class CmdLightSwitchSingle(
    val switch: Boolean,
    val addr: String
) : AdvertiseDataPackage(ubyteArrayOf('E'.code.toUByte(), 0x09u), 0x02u) {

    override fun initCommandData(): UByteArray {
        val byteArray = UByteArray(cmdId.size + 6 + 1)
        var index = 0
        // addr must have exactly six parts such as "AA:BB:CC:DD:EE:FF", each from 0 to FF. A part
        // that does not parse makes toUByte throw, and a seventh part runs past the array.
        addr.split(":").forEach {
            byteArray[index++] = it.toUByte(16)
        }

        cmdId.copyInto(byteArray, index, 0, cmdId.size)
        index += cmdId.size
        byteArray[index++] = (if (switch) 0x01 else 0x00).toUByte()
        return byteArray
    }
}
