/*
 * Helpers for quietly closing resources, a one-byte additive checksum, and big-endian conversion
 * between integers and bytes.
 */
package com.wellevia.rhythmlight.util

import java.util.Arrays

class CommonUtil {
    companion object {
        /**
         * Closes each non-null resource in order and swallows its exception, so one failing close
         * does not stop the rest.
         */
        fun close(vararg closeables: AutoCloseable?) {
            if (closeables.isEmpty()) return
            closeables.forEach {
                try {
                    it?.close()
                } catch (ignored: Exception) {

                }
            }
        }

        /**
         * Sums the signed byte values and keeps only the low 8 bits: 0x7F + 0x02 = 129, returned
         * as 0x81 (-127).
         */
        fun checkSum(data: ByteArray): Byte {
            var sum = 0
            data.forEach { b ->
                sum += b
            }
            return sum.toByte()
        }

        /**
         * Reads the bytes big-endian, with the first byte most significant: [0x01, 0x02] gives
         * 0x0102 = 258.
         */
        fun byteArray2Int(lenArr: UByteArray): UInt {
            var maxOffset = lenArr.size - 1
            var value = 0u
            for (i in lenArr.indices) {
                value += lenArr[i].toUInt() shl (maxOffset - i) * 8
            }
            return value
        }

        /**
         * Writes the low 32 bits big-endian into 4 bytes: 258 gives [0, 0, 1, 2].
         */
        fun int2ByteArray(length: Int): ByteArray {
            var lenBytes = UByteArray(4)
            for (i in lenBytes.size - 1 downTo 0) {
                lenBytes[i] = (length shr (3 - i) * 8).toUByte()
            }
            return Arrays.copyOf(lenBytes.asByteArray(), lenBytes.size)
        }

    }
}
