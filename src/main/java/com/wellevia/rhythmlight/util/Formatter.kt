/*
 * Converts raw values into display or transport strings and back: hex text to byte arrays and the
 * reverse, random hex tokens, byte counts into Byte/KB/MB/GB/TB labels, timestamps into relative
 * Chinese phrases, durations into Chinese unit text or colon-separated clock text, large counts
 * into 万/亿 units, and a digits-only check. Every function sits in the companion object, so callers
 * use them without an instance. Shared state is limited to the size base and the date-format
 * instances held in the companion, read by formatFileSize and formatElapsedTime. The one-argument
 * hex parser works out a byte length and hands off to the two-argument one, and the Date overload
 * of formatElapsedTime delegates to the Long one.
 */
package com.wellevia.rhythmlight.util

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.random.Random

class Formatter {

    companion object {
        /**
         * Base for formatFileSize: each unit step is a factor of 1024, and shifting it left by 10,
         * 20 or 30 bits gives the MB, GB and TB thresholds.
         */
        val SIZE_SCALE: Int = 1024
        /**
         * Shared pattern instances built without an explicit locale or time zone, so formatted
         * dates follow the device defaults.
         */
        val DATE_FORMAT_YMDHMS = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val DATE_FORMAT_YMD = SimpleDateFormat("yyyy-MM-dd")
        val DATE_FORMAT_HMS = SimpleDateFormat("HH:mm:ss")
        val DATE_FORMAT_S = SimpleDateFormat("ss")

        /**
         * 生成随机16进制字符串
         */
        fun makeHexRandomString(byteSize: Int): String {
            // A zero or negative size gives an empty string rather than an error.
            if (byteSize < 1) {
                return ""
            }
            val random = Random(System.currentTimeMillis())
            val sb = StringBuffer()
            // Each random Int supplies four bytes, so enough Ints are drawn to cover byteSize,
            // e.g. 5 bytes needs 2 Ints, which is 16 hex digits.
            val intCount = ceil(byteSize / 4f).toInt()
            (0 until intCount).forEach { _ ->
                val i = random.nextInt()
                (0..3).forEach { j ->
                    sb.append(String.format("%02X", (i shr j * 8) and 0xff))
                }
            }
            val outHex = sb.toString()
            // Trims the surplus from the last Int, so 5 bytes keeps the first 10 of 16 digits;
            // each byte is two uppercase digits, lowest byte of each Int first.
            return outHex.substring(0, byteSize * 2)
        }

        /**
         * 16进制字符串转字节数组
         */
        fun formatHexString2ByteArray(str: String?): ByteArray? {
            // A blank string such as "  " passes this check, trims to length 0 and yields an empty
            // array rather than null.
            if (str.isNullOrEmpty()) {
                return null
            }
            // Length is taken after whitespace is removed and odd lengths round up, so "abc"
            // becomes 2 bytes (0x0a, 0xbc) and "ab cd" becomes 2 bytes (0xab, 0xcd).
            val floatLen = ceil(str.trim { it <= ' ' }.replace(" ", "").length / 2f)
            return formatHexString2ByteArray(str, floatLen.toInt())
        }

        /**
         * 16进制字符串转字节数组
         *
         * @param str     目标16进制字符串
         * @param byteLen 转换后字节数组的长度，目标字符串的长度过长或者不够，会被截取或补零
         */
        fun formatHexString2ByteArray(str: String?, byteLen: Int): ByteArray? {
            if (str.isNullOrEmpty()) {
                return null
            }
            var hex: String = str

            //用以逐个字节赋值
            val bytes = ByteArray(byteLen)

            //两个16进制字符生成一个字节，故要乘以2
            val required = byteLen * 2

            var i: Int
            //去掉首尾的空白字符以及中间的空格
            hex = hex.trim { it <= ' ' }.replace(" ", "")
            // Compares the cleaned length with the needed digit count: "112233" with byteLen 2
            // gives dif 2 and keeps "2233", while "abc" with byteLen 2 gives dif -1 and becomes
            // "0abc".
            val dif = hex.length - required
            //待转换的字符串过长，截取后面的
            if (dif > 0) {
                hex = hex.substring(dif)
            } else if (dif < 0) {
                //待转换的字符串过短，前面补0
                i = abs(dif)
                while (i > 0) {
                    hex = "0$hex"
                    i--
                }
            }

            // Any pair that is not valid hex, such as "zz" or a pair holding a tab, throws
            // NumberFormatException here, which is caught so the whole call returns null.
            try {
                var index = 0
                i = 0
                while (i < required) {
                    val pair = hex.substring(i, i + 2)
                    // toInt(16) yields 0..255 and toByte keeps the low 8 bits, so "ff" becomes -1.
                    bytes[index++] = pair.toInt(16).toByte()
                    i += 2
                }
                return bytes
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * 字节数组转16进制字符串
         * @param isUpperCase 字符是否使用大写字母，默认使用小写字母
         */
        fun formatByteArray2HexString(data: ByteArray?, isUpperCase: Boolean = false): String {
            // Null and empty input both give an empty string.
            if (data == null || data.isEmpty()) {
                return ""
            }
            val sb = StringBuffer()
            // String.format prints a negative Byte as its unsigned value, so -1 becomes "ff" and
            // every byte gives exactly two digits.
            data.forEach { b ->
                sb.append(String.format("%02x", b))
            }
            return if (isUpperCase) {
                sb.toString().uppercase()
            } else {
                sb.toString()
            }
        }

        /**
         * Byte列表转16进制字符串
         * @param isUpperCase 字符是否使用大写字母，默认使用小写字母
         */
        fun formatByteArray2HexString(data: List<Byte>?, isUpperCase: Boolean = false): String {
            // Same output as the array overload, for boxed byte lists; null or empty gives an
            // empty string.
            if (data.isNullOrEmpty()) {
                return ""
            }
            val sb = StringBuffer()
            data.forEach { b ->
                sb.append(String.format("%02x", b))
            }
            return if (isUpperCase) {
                sb.toString().uppercase()
            } else {
                sb.toString()
            }
        }

        /**
         * 根据字节文件大小，格式化文件大小
         */
        fun formatFileSize(byteLength: Long): String {
            // Zero gets two decimals while other values below 1024 print as plain integers, e.g.
            // 500 gives "500 Byte"; negative sizes also land in that branch.
            if (byteLength == 0L) {
                return "0.00 Byte"
            }
            if (byteLength < SIZE_SCALE) {
                return "$byteLength Byte"
            }
            // Below 1024 shl 10 shows KB, below 1024 shl 20 shows MB, below 1024L shl 30 shows GB,
            // otherwise TB. ROUND_UP rounds away from zero, so 1025 bytes is 1.0009765625 KB and
            // prints "1.01 KB", while 1536 prints "1.50 KB".
            if (byteLength < SIZE_SCALE shl 10) {
                return BigDecimal(byteLength * 1.0 / SIZE_SCALE).setScale(2, BigDecimal.ROUND_UP).toPlainString() + " KB"
            }
            if (byteLength < SIZE_SCALE shl 20) {
                return BigDecimal(byteLength * 1.0 / (SIZE_SCALE shl 10)).setScale(2, BigDecimal.ROUND_UP).toPlainString() + " MB"
            }
            // SIZE_SCALE is widened to Long here because 1024 shl 30 in Int arithmetic wraps to 0.
            return if (byteLength < SIZE_SCALE.toLong() shl 30) {
                BigDecimal(byteLength * 1.0 / (SIZE_SCALE shl 20)).setScale(2, BigDecimal.ROUND_UP).toPlainString() + " GB"
            } else BigDecimal(byteLength * 1.0 / (SIZE_SCALE.toLong() shl 30)).setScale(2, BigDecimal.ROUND_UP).toPlainString() + " TB"
        }


        /**
         * 时间戳格式化。
         * 传入一个时间戳，格式化成易读字符串。
         *
         * @param timestamp 可以是毫秒级或者秒级的时间戳
         */
        fun formatElapsedTime(timestamp: Long): String {
            val currentTimestamp = System.currentTimeMillis()
            // Guesses the unit from decimal digit counts: a 13-digit millisecond clock against a
            // 10-digit seconds value gives a gap of 3, so the value is scaled to milliseconds.
            var digitGap = currentTimestamp.toString().length - timestamp.toString().length
            var timestampToUse = timestamp
            if (digitGap >= 3) {
                //传入的时间戳为秒级，需要转化为毫秒级
                timestampToUse = timestamp * 1000
            }
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.setTimeInMillis(timestampToUse)
            val nowCalendar = Calendar.getInstance(Locale.getDefault())
            nowCalendar.setTime(Date(currentTimestamp))
            // rawInterval is positive for past timestamps and zero or negative for future ones;
            // its sign picks the 前 or 后 suffix below.
            val rawInterval = currentTimestamp - timestampToUse
            var absInterval= abs(rawInterval)
            val sameYear = calendar[Calendar.YEAR] == nowCalendar[Calendar.YEAR]
            // Both year and day-of-year must match, so relative text appears only for the current
            // calendar day; anything else, even a few minutes before midnight yesterday, prints
            // the full date and time.
            val sameDay = calendar[Calendar.DAY_OF_YEAR] == nowCalendar[Calendar.DAY_OF_YEAR]
            if (sameYear && sameDay) {
                // Within 10 seconds either way gives 刚刚; otherwise seconds or minutes are
                // truncated by integer division, e.g. 10500 ms ago gives 10秒前 and 150000 ms ago
                // gives 2分钟前; an hour or more away on the same day shows only HH:mm:ss.
                return if (TimeUnit.MILLISECONDS.toMillis(0) <= absInterval && absInterval <= TimeUnit.SECONDS.toMillis(10)) {
                    "刚刚"
                }else if(absInterval<TimeUnit.MINUTES.toMillis(1)){
                    absInterval /= 1000
                    val s = absInterval.toString() + "秒"
                    s + (if (rawInterval <= 0) "后" else "前")
                }else if(absInterval< TimeUnit.HOURS.toMillis(1)){
                    absInterval /= TimeUnit.MINUTES.toMillis(1)
                    val s = absInterval.toString() + "分钟"
                    s + (if (rawInterval <= 0) "后" else "前")
                }else{
                    DATE_FORMAT_HMS.format(Date(timestampToUse))
                }
            }else{
                return DATE_FORMAT_YMDHMS.format(Date(timestampToUse))
            }
        }

        /**
         * 时间戳格式化。
         * 传入一个日期，格式化成易读字符串。
         *
         * @param date 要格式化的日期
         */
        fun formatElapsedTime(date: Date): String {
            // Date.time is already in milliseconds, so the digit check in the Long overload leaves
            // it unscaled.
            return formatElapsedTime(date.time)
        }

        /**
         * 根据给定的时间单位格式化时长
         */
        fun formatTimeLength(time: Long, timeUnit: TimeUnit): String {
            // Negative lengths give 未知 and zero gives 0 秒 before any unit handling.
            if (time < 0) {
                return "未知"
            }
            if (time == 0L) {
                return "0 秒"
            }
            when (timeUnit) {
                TimeUnit.MILLISECONDS -> {
                    // Milliseconds round up to whole seconds, so 1 ms counts as 1 second and 61500
                    // ms becomes 62 seconds, printed " 1 分钟 2 秒" with a leading space.
                    val tmpTimeLength = ceil(time * 1.0 / 1000).toUInt()
                    val tmpMin = tmpTimeLength.div(60u)
                    val tmpSecond = tmpTimeLength.rem(60u)
                    val tmpHour = tmpMin.div(60u)
                    val tmpMin2 = tmpMin.rem(60u)
                    var out = StringBuilder()
                    // Lower parts are nested under higher ones: with hours present, seconds appear
                    // only if the minute part is nonzero, so 3605 seconds prints "1 小时" and 3725
                    // prints "1 小时 2 分钟 5 秒".
                    if (tmpHour > 0u) {
                        out.append("$tmpHour 小时")
                        if (tmpMin2 > 0u) {
                            out.append(" $tmpMin2 分钟")
                            if (tmpSecond > 0u) {
                                out.append(" $tmpSecond 秒")
                            }
                        }
                    } else if (tmpMin > 0u) {
                        out.append(" $tmpMin 分钟")
                        if (tmpSecond > 0u) {
                            out.append(" $tmpSecond 秒")
                        }
                    } else {
                        out.append(" $tmpTimeLength 秒")
                    }
                    return out.toString()
                }
                TimeUnit.SECONDS -> {
                    val tmpTimeLength = time.toInt().toUInt()
                    val tmpMin = tmpTimeLength.div(60u)
                    val tmpSecond = tmpTimeLength.rem(60u)
                    val tmpHour = tmpMin.div(60u)
                    val tmpMin2 = tmpMin.rem(60u)
                    var out = StringBuilder()
                    if (tmpHour > 0u) {
                        out.append("$tmpHour 小时")
                        if (tmpMin2 > 0u) {
                            out.append(" $tmpMin2 分钟")
                            if (tmpSecond > 0u) {
                                out.append(" $tmpSecond 秒")
                            }
                        }
                    } else if (tmpMin > 0u) {
                        out.append(" $tmpMin 分钟")
                        if (tmpSecond > 0u) {
                            out.append(" $tmpSecond 秒")
                        }
                    } else {
                        out.append(" $tmpTimeLength 秒")
                    }
                    return out.toString()
                }
                TimeUnit.MINUTES -> {
                    val tmpTimeLength = time.toInt().toUInt()
                    // The input is split into hours and leftover minutes, so tmpSecond holds
                    // minutes here; 90 gives "1 小时 30 分钟" and 45 gives " 45 分钟".
                    val tmpMin = tmpTimeLength.div(60u)
                    val tmpSecond = tmpTimeLength.rem(60u)
                    var out = StringBuilder()
                    if (tmpMin > 0u) {
                        out.append("$tmpMin 小时")
                        if (tmpSecond > 0u) {
                            out.append(" $tmpSecond 分钟")
                        }
                    } else {
                        out.append(" $tmpTimeLength 分钟")
                    }
                    return out.toString()
                }
                TimeUnit.HOURS->{
                    return "$time 小时"
                }
                else -> {
                    // DAYS and units finer than milliseconds are not converted and report 未知.
                    return "未知"
                }
            }
        }

        /**
         * 根据给定的时间单位格式化时间
         */
        fun formatTime(time: Long, timeUnit: TimeUnit): String {
            // Zero or negative times display as 00:00.
            if (time <= 0) {
                return "00:00"
            }
            when (timeUnit) {
                TimeUnit.MILLISECONDS -> {
                    // Rounds up to whole seconds in Float arithmetic, e.g. 61500 ms becomes 62
                    // seconds and prints "01:02".
                    val tmpTimeLength = ceil(time * 1.0f / 1000).toUInt()
                    val tmpMin = tmpTimeLength.div(60u)
                    val tmpSecond = tmpTimeLength.rem(60u)
                    val tmpHour = tmpMin.div(60u)
                    val tmpMin2 = tmpMin.rem(60u)
                    var out = StringBuilder()
                    // Output is HH:MM:SS once there is a full hour, e.g. 3725 seconds gives
                    // "01:02:05", and MM:SS otherwise.
                    if (tmpHour > 0u) {
                        out.append(String.format("%02d:", tmpHour.toInt()))
                        out.append(String.format("%02d:", tmpMin2.toInt()))
                        out.append(String.format("%02d", tmpSecond.toInt()))
                    } else {
                        out.append(String.format("%02d:", tmpMin.toInt()))
                        // Minute and second parts are both zero only when the total is zero, so
                        // either branch then appends "00".
                        if (tmpMin > 0u || tmpSecond > 0u) {
                            out.append(String.format("%02d", tmpSecond.toInt()))
                        } else {
                            out.append(String.format("%02d", tmpTimeLength.toInt()))
                        }
                    }
                    return out.toString()
                }
                TimeUnit.SECONDS -> {
                    val tmpTimeLength = time.toInt().toUInt()
                    val tmpMin = tmpTimeLength.div(60u)
                    val tmpSecond = tmpTimeLength.rem(60u)
                    val tmpHour = tmpMin.div(60u)
                    val tmpMin2 = tmpMin.rem(60u)
                    var out = StringBuilder()
                    if (tmpHour > 0u) {
                        out.append(String.format("%02d:", tmpHour.toInt()))
                        out.append(String.format("%02d:", tmpMin2.toInt()))
                        out.append(String.format("%02d", tmpSecond.toInt()))
                    } else {
                        out.append(String.format("%02d:", tmpMin.toInt()))
                        if (tmpMin > 0u || tmpSecond > 0u) {
                            out.append(String.format("%02d", tmpSecond.toInt()))
                        } else {
                            out.append(String.format("%02d", tmpTimeLength.toInt()))
                        }
                    }
                    return out.toString()
                }
                TimeUnit.MINUTES -> {
                    val tmpTimeLength = time.toInt().toUInt()
                    val tmpMin = tmpTimeLength.div(60u)
                    val tmpSecond = tmpTimeLength.rem(60u)
                    var out = StringBuilder()
                    // Treats the input as minutes, split into hours and leftover minutes with 00
                    // seconds: 90 gives "01:30:00", while 45 gives "45:00".
                    if (tmpMin > 0u) {
                        out.append(String.format("%02d:", tmpMin.toInt()))
                        out.append(String.format("%02d:", tmpSecond.toInt()))
                        out.append("00")
                    } else {
                        out.append(String.format("%02d:", tmpTimeLength.toInt()))
                        out.append("00")
                    }
                    return out.toString()
                }
                TimeUnit.HOURS->{
                    // Hours are not zero-padded, so 5 gives "5:00:00".
                    return "$time:00:00"
                }
                else -> {
                    // Other units return the raw number with no formatting.
                    return "$time"
                }
            }
        }

        /**
         * Picks a scale by magnitude: below 1000, negatives included, the plain number; up to 9999
         * with a grouping separator, e.g. "1,234"; up to 99999999 in 万 units; beyond that in 亿
         * units.
         */
        fun formatNumber(number: Long): String {
            return when {
                number < 1000 -> {
                    number.toString()
                }
                number in 1000..9999 -> {
                    DecimalFormat("#,###").format(number)
                }
                number in 10000..99999999 -> {
                    // Division happens in Float and DecimalFormat rounds half-even by default, so
                    // 12345 prints "1.23 万"; 100000000 goes to the next branch and prints "1.00
                    // 亿".
                    DecimalFormat("#,###.00 万").format(number * 1.0f / 10000)
                }
                else -> {
                    DecimalFormat("#,###.00 亿").format(number * 1.0f / 100000000)
                }
            }
        }

        /**
         * 判断字符串是否是全数字
         */
        fun isNumeric(str: CharSequence?): Boolean {
            if (str != null) {
                // The pattern allows zero digits, so an empty string counts as numeric; only ASCII
                // 0-9 match, so signs, decimal points and spaces fail, and null returns false.
                val pattern = Pattern.compile("[0-9]*")
                val matcher = pattern.matcher(str)
                if (!matcher.matches()) {
                    return false
                }
                return true
            }
            return false
        }

    }
}
