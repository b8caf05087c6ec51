/*
 * Checks Formatter's time strings, with minutes, hours and a seconds unit, and its hex conversions
 * both ways.
 */
package com.wellevia.rhythmlight.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.TimeUnit

/** Formatter is plain Kotlin, so these run without Robolectric. */
class FormatterTest {
    @Test
    fun formatTimeShowsMinutesSecondsAndHours() {
        val ms = TimeUnit.MILLISECONDS
        // A negative length shows as 00:00.
        assertEquals("00:00", Formatter.formatTime(-1, ms))
        // Milliseconds round up to whole seconds.
        assertEquals("00:02", Formatter.formatTime(1500, ms))
        // 65000 ms is one minute and five seconds.
        assertEquals("01:05", Formatter.formatTime(65000, ms))
        // A whole minute: the MusicFragment's track length of 2:00.
        assertEquals("02:00", Formatter.formatTime(120000, ms))
        // 3725000 ms is 3725 s, one hour, two minutes and five seconds, so an hours field appears.
        assertEquals("01:02:05", Formatter.formatTime(3725000, ms))
        // The unit argument counts: 60 seconds is one minute.
        assertEquals("01:00", Formatter.formatTime(60, TimeUnit.SECONDS))
    }

    @Test
    fun byteArrayToHexIsTwoDigitsABytePerCase() {
        // -0x80 and -1 are the bytes 0x80 and 0xFF, so the output must treat bytes as unsigned.
        val bytes = byteArrayOf(0x00, 0x0A, 0x7F, -0x80, -1)
        assertEquals("000a7f80ff", Formatter.formatByteArray2HexString(bytes))
        assertEquals("000A7F80FF", Formatter.formatByteArray2HexString(bytes, true))
        // The cast selects the ByteArray overload for a null argument, which must give an empty
        // string.
        assertEquals("", Formatter.formatByteArray2HexString(null as ByteArray?))
    }

    @Test
    fun hexStringWithSpacesGivesOneByteAPair() {
        // The space between the pairs is skipped.
        assertArrayEquals(byteArrayOf(0xAB.toByte(), 0xCD.toByte()), Formatter.formatHexString2ByteArray("ab cd"))
    }
}
