/*
 * Builds a Bluetooth LE advertisement that carries one lamp command as manufacturer-specific data.
 * Subclasses supply only the command payload through initCommandData. genAdvertise calls it, puts
 * a fixed header in front of it, and returns the result ready for an advertiser. commandData holds
 * the payload from the most recent genAdvertise call and is replaced on every call. settings is
 * built once, while the object is being constructed, through the overridable initSetting.
 */
package com.wellevia.rhythmlight.bluetooth.command

import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.os.SystemClock
import com.wellevia.rhythmlight.util.Formatter
import com.wellevia.rhythmlight.util.JLog
import kotlin.random.Random
import kotlin.random.nextUBytes

@ExperimentalUnsignedTypes
abstract class AdvertiseDataPackage(
    val cmdId: UByteArray,
    val ctl: UByte,
    val networkId: UByteArray = ubyteArrayOf('I'.code.toUByte(), 'L'.code.toUByte(), 'M'.code.toUByte())
) {

    companion object {
        internal val SETTLED_HEAD = ubyteArrayOf(0x02u, 0x01u, 0x1Au)

        internal val LENGTH_1ST: UByte = 0x11u
        internal val TYPE_128BIT_UUID: UByte = 0x07u

        internal val LENGTH_2ND: UByte = 0x05u
        internal val TYPE_32BIT_UUID: UByte = 0x05u
        internal val LENGTH_3RD: UByte = 0x03u
        internal val TYPE_16BIT_UUID: UByte = 0x03u

        internal val GROUP_ID = UByteArray(2) { 0xFFu }
        internal val LTTL: UByte = 0xFFu

        /**
         * Equals 196 (0xC4), which is -59 when read as a signed byte.
         */
        internal val RSSI_1M: UByte = (255 - 59).toUByte()

    }

    protected var commandData: UByteArray? = null

    protected val TAG = this.javaClass.simpleName

    var settings: AdvertiseSettings = initSetting()

    abstract fun initCommandData(): UByteArray

    open fun initSetting(): AdvertiseSettings {
        return AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .build()
    }

    protected fun genRandom(): UByteArray {
        return Random(SystemClock.elapsedRealtimeNanos()).nextUBytes(2)
    }

    fun genAdvertise(): AdvertiseData {
        commandData = initCommandData()
        // The header is 11 bytes: 3 for the network id, 2 for the random id, 2 for the group, then
        // TTL, key, ctl and length. The fixed 3 matches the default three-byte networkId. An
        // 11-byte payload therefore gives 22 bytes in total.
        val count = commandData!!.size + 3 + 2 + 2 + 1 + 1 + 1 + 1
        val byteArray = ByteArray(count)
        var index = 0
        networkId.toByteArray().copyInto(byteArray)
        index += networkId.size
        // Only the low 16 bits of this random Int are sent, high byte first. calculateSecKey
        // derives the key byte from those same 16 bits.
        val uniqueID = Random(SystemClock.elapsedRealtimeNanos()).nextInt()
        byteArray[index++] = (uniqueID shr 8 and 0xFF).toByte()
        byteArray[index++] = (uniqueID and 0xFF).toByte()
        GROUP_ID.toByteArray().copyInto(byteArray, index)
        index += GROUP_ID.size
        byteArray[index++] = LTTL.toByte()
        byteArray[index++] = calculateSecKey(uniqueID)
        byteArray[index++] = ctl.toByte()
        // The length byte keeps only the low 8 bits of the payload size.
        byteArray[index++] = (commandData!!.size and 0xFF).toByte()
        commandData!!.toByteArray().copyInto(byteArray, index)

        // The first two bytes, the start of networkId, are not repeated in the data because they
        // travel as the manufacturer id.
        val manufacturerData = ByteArray(byteArray.size - 2)
        byteArray.copyInto(manufacturerData, 0, 2)

        // Little-endian from the first two networkId bytes. For 'I' (0x49) and 'L' (0x4C) this
        // gives 0x4C49, which is 19529.
        val manufacturerId = (networkId[0].toInt() and 0xFF) or
                ((networkId[1].toInt() and 0xFF) shl 8 and 0xFFFF)

        JLog.E(TAG, "[manufacturerId]:$manufacturerId [data]:${
            Formatter.formatByteArray2HexString(
                manufacturerData
            )
        }")

        return AdvertiseData.Builder()
            .addManufacturerData(manufacturerId, manufacturerData)
            .build()
    }

    // key derived from the two random id bytes
    private fun calculateSecKey(uniqueID: Int): Byte {
        // For id bits 0x1234: high is 0x12 and low is 0x34. (high shl 4 or low shr 4) is 0x123.
        // The sum 0x12 + 0x123 + 0x34 is 0x169, and 0x169 xor 0x86 is 0x1EF, which truncates to
        // the byte 0xEF.
        val high = uniqueID shr 8 and 0xFF
        val low = uniqueID and 0xFF
        return ((high + (high shl 4 or (low shr 4)) + low) xor 0x86).toByte()
    }
}
