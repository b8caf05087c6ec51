/*
 * Builds the command that puts one device, named by its address, into the network newNetworkId.
 */
package com.wellevia.rhythmlight.bluetooth.command

/**
 * 设置网络id
 * 将指定设备 加入 组网络
 * */
class CmdSetGroup(val addr: String, val newNetworkId: UByteArray) :
        AdvertiseDataPackage(ubyteArrayOf((0x45u).toUByte(), (0x4E).toUByte()), 0x02u, ubyteArrayOf(0x49u, 0x4Cu, 0x4Du)) {

    override fun initCommandData(): UByteArray {

        val byteArray = UByteArray(cmdId.size + 6 + 0x04)
        var step = 0
        // Expects six hex parts such as "AA:BB:CC:DD:EE:FF". toUByte(16) throws
        // NumberFormatException on a part that is not hex or is above FF.
        addr.split(":").forEach {
            byteArray[step++] = it.toUByte(16)
        }
        cmdId.copyInto(byteArray, step, 0, cmdId.size)

        step += cmdId.size
        // The four trailing bytes hold this 0x02 and the new id, so a three-byte id fills the
        // array exactly.
        byteArray[step++] = 0x02.toUByte()
        newNetworkId.copyInto(byteArray, step, 0, newNetworkId.size)
        step += newNetworkId.size

        return byteArray
    }
}
