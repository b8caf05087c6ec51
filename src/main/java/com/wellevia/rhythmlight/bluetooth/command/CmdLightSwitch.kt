/*
 * Turns the lights on or off with a 4-byte payload: 0xFF, 'E', 0x09, then 1 or 0. Unlike the other
 * commands, the network id can be passed in through the public constructor.
 */
package com.wellevia.rhythmlight.bluetooth.command

@ExperimentalUnsignedTypes
class CmdLightSwitch constructor(
    val switch: Boolean,
    networkId: UByteArray
) : AdvertiseDataPackage(ubyteArrayOf('E'.code.toUByte(), 0x09u), 0x03u, networkId) {

    constructor(switch: Boolean) : this(
        switch,
        ubyteArrayOf('I'.code.toUByte(), 'L'.code.toUByte(), 'M'.code.toUByte())
    )

    override fun initCommandData(): UByteArray {
        val byteArray = UByteArray(1 + cmdId.size + 1)
        var index = 0
        byteArray[index++] = 0xFFu
        cmdId.copyInto(byteArray, index, 0, cmdId.size)
        index += cmdId.size
        // Only the values 1 for on and 0 for off are ever written here.
        byteArray[index++] = (if (switch) 0x01 else 0x00).toUByte()
        return byteArray
    }

}
