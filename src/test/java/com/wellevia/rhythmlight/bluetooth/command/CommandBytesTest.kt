package com.wellevia.rhythmlight.bluetooth.command

import android.bluetooth.le.AdvertiseSettings
import com.wellevia.rhythmlight.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalUnsignedTypes::class)
class CommandBytesTest : AppTest() {
    private val group = ubyteArrayOf(0x12u, 0x34u, 0x56u)

    /** Manufacturer data from the ctl byte on: ctl, payload length, payload. */
    private fun frame(cmd: AdvertiseDataPackage): List<Int> =
        cmd.genAdvertise().manufacturerSpecificData.valueAt(0).drop(7).map { it.toInt() and 0xFF }

    private fun key(id: Int): Int = (AdvertiseDataPackage::class.java.getDeclaredMethod("calculateSecKey", Int::class.java)
        .apply { isAccessible = true }.invoke(CmdLightSwitch(true), id) as Byte).toInt() and 0xFF

    @Test
    fun headerHasNetworkRandomIdGroupTtlKeyCtlAndLength() {
        // The code's examples: id 0x1234 gives 0xEF; only the low 16 bits count. 0xABCD by hand:
        // 0xAB + 0xABC + 0xCD = 0xC34, xor 0x86 = 0xCB2, kept as 0xB2.
        assertEquals(0xEF, key(0x1234))
        assertEquals(0xEF, key(0x7FFF1234))
        assertEquals(0xB2, key(0xABCD))

        val data = CmdLightSwitch(true).genAdvertise().manufacturerSpecificData
        // 'I' (0x49) and 'L' (0x4C), little-endian: 0x4C49 = 19529.
        assertEquals(19529, data.keyAt(0))
        val hi = data.valueAt(0)[1].toInt() and 0xFF
        val lo = data.valueAt(0)[2].toInt() and 0xFF
        assertEquals(listOf('M'.code, hi, lo, 0xFF, 0xFF, 0xFF, key(hi shl 8 or lo), 0x03, 4, 0xFF, 0x45, 0x09, 0x01),
            data.valueAt(0).map { it.toInt() and 0xFF })

        // A group's network id 12 34 56 gives manufacturer id 0x3412 and starts the data with 0x56.
        val grouped = CmdLightSwitch(false, group).genAdvertise().manufacturerSpecificData
        assertEquals(0x3412, grouped.keyAt(0))
        assertEquals(0x56, grouped.valueAt(0)[0].toInt())

        val settings = CmdLightSwitch(true).settings
        assertEquals(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, settings.mode)
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, settings.txPowerLevel)
        assertTrue(settings.isConnectable)
    }

    @Test
    fun broadcastPayloadsStartWithFFAndTheCommandId() {
        // Brightness and colour: 11 bytes, the last left 0. Brightness keeps its low byte: 300 -> 0x2C.
        assertEquals(listOf(3, 11, 0xFF, 0x45, 0x11, 0x04, 0, 0, 0, 0, 0x2C, 0x02, 0), frame(CmdBrightnessChange(300)))
        // Alpha dropped: 0xFF336699 sends 33 66 99.
        assertEquals(listOf(3, 11, 0xFF, 0x45, 0x11, 0x02, 0, 0x33, 0x66, 0x99, 0, 0x02, 0), frame(CmdColorChange(0xFF336699.toInt())))
        // 16-bit little-endian: 300 -> 2C 01.
        assertEquals(listOf(3, 5, 0xFF, 0x45, 0x4A, 0x2C, 0x01), frame(CmdLampCount(300)))
        assertEquals(listOf(3, 4, 0xFF, 0x45, 0x09, 0x00), frame(CmdLightSwitch(false, group)))
        // Mode: mode, 01, 00, FF, brightness, speed.
        assertEquals(listOf(3, 9, 0xFF, 0x45, 0x4F, 0xFE, 0x01, 0x00, 0xFF, 100, 24), frame(CmdMode(0xFE, 24, 100)))
        assertEquals(listOf(3, 10, 0xFF, 0x45, 0x4B, 3, 5, 0x2C, 0x01, 0xFF, 100, 24), frame(CmdModeFantasy(3, 5, 24, 100)))
        // Only the low 8 bits: 256 -> 0.
        assertEquals(listOf(3, 8, 0xFF, 0x45, 0x4D, 1, 2, 0, 0, 0), frame(CmdSequence(1, 2, 256)))
        assertEquals(listOf(3, 9, 0xFF, 0x45, 0x4F, 0x01, 8, 189, 2, 0x64, 0x00), frame(CmdWave(CmdWave.WaveFlag.FLAG_NORMAL, 8, 189, 2)))
        // Little-endian, timestamp cut to 32 bits (0x1_12345678 -> 78 56 34 12), timezone -1 -> FF FF FF FF.
        assertEquals(listOf(3, 11, 0xFF, 0x41, 0x04, 0x78, 0x56, 0x34, 0x12, 0xFF, 0xFF, 0xFF, 0xFF), frame(CmdDeviceTime(0x112345678L, -1)))
    }

    @Test
    fun addressedAndTimingPayloads() {
        // The six address bytes replace the leading FF; addressed commands use ctl 2.
        assertEquals(listOf(2, 9, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x0F, 0x45, 0x09, 0x01), frame(CmdLightSwitchSingle(true, "AA:BB:CC:DD:EE:0F")))
        val setGroup = CmdSetGroup("AA:BB:CC:DD:EE:0F", group)
        assertEquals(listOf(2, 12, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x0F, 0x45, 0x4E, 0x02, 0x12, 0x34, 0x56), frame(setGroup))
        // It is sent on the default network, which the device is still in.
        assertEquals('M'.code, setGroup.genAdvertise().manufacturerSpecificData.valueAt(0)[0].toInt())
        // 7:30 = 450 = 0x01C2, enabled -> C2 81; 23:59 = 1439 = 0x059F; repeats keep 7 bits (0xFF -> 0x7F).
        assertEquals(listOf(3, 10, 0xFF, 0x45, 0x4C, 0x77, 0xC2, 0x81, 0x7F, 0x9F, 0x05, 0x01),
            frame(CmdTimingGroup(true, 7, 30, 0xFF, false, 23, 59, 0x01, group)))
        // 18:00 = 1080 = 0x0438, off -> 38 04; 6:15 = 375 = 0x0177, on -> 77 81.
        assertEquals(listOf(2, 15, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x0F, 0x45, 0x4C, 0x77, 0x38, 0x04, 0x3E, 0x77, 0x81, 0x41),
            frame(CmdTimingSingle("AA:BB:CC:DD:EE:0F", false, 18, 0, 0x3E, true, 6, 15, 0x41)))
    }
}
