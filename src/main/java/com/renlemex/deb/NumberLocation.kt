package com.renlemex.deb

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Looks up the province, city and carrier of a phone number in the bundled
 * "phone.dat" asset:
 *
 * ```
 *   bytes 4-7   little-endian int32 = absolute offset of the first index record
 *   bytes 8..   record bodies, up to the first index record: UTF-8 strings
 *               "province|city..." terminated by 0x00
 *   index       records of 9 bytes each, until the end of the data:
 *                 int32 LE  prefix number (7 digits)
 *                 int32 LE  absolute offset of the record body
 *                 byte      carrier type
 * ```
 *
 * Strips `86`, takes the first 7 digits as a number and binary-searches the index.
 */
object NumberLocation {
    private const val HEADER_SIZE = 8
    private const val INDEX_SIZE = 9

    @Volatile
    private var database: ByteArray? = null
    private val cache = ConcurrentHashMap<String, Location>()

    data class Location(val province: String, val city: String, val carrierType: Int) {
        fun display(language: String): String {
            // Show just one level when province and city are the same.
            val place = when {
                province.isBlank() -> city
                city.isBlank() || city == province -> province
                else -> province + city
            }
            // An unknown carrier code maps to null, and the blank entry is then dropped from the
            // output.
            val carrier = (if (language == "zh") carriersZh else carriersEn)[carrierType]
            return listOf(place, carrier ?: "").filter { it.isNotBlank() }.joinToString(" · ")
        }
    }

    fun find(context: Context, rawNumber: String): Location? {
        // Drops non-digits, then a leading 86. For example "+86 139-1234-5678" becomes
        // "13912345678" with prefix "1391234".
        val digits = rawNumber.filter(Char::isDigit).removePrefix("86")
        if (digits.length < 7) return null
        val prefix = digits.take(7)
        // The cache is keyed by prefix, so numbers sharing the first 7 digits share one entry.
        // Misses are never cached and are searched again on every call.
        cache[prefix]?.let { return it }

        val data = load(context) ?: return null
        val target = prefix.toIntOrNull() ?: return null
        val location = lookup(data, target) ?: return null
        cache[prefix] = location
        return location
    }

    private fun load(context: Context): ByteArray? {
        // Double-checked load: the volatile read skips the lock once loaded. A failed read stores
        // nothing, so the next call retries.
        database?.let { return it }
        synchronized(this) {
            database?.let { return it }
            val data = runCatching {
                context.applicationContext.assets.open("phone.dat").use { it.readBytes() }
            }.getOrNull() ?: return null
            database = data
            return data
        }
    }

    private fun lookup(data: ByteArray, target: Int): Location? {
        if (data.size < HEADER_SIZE) return null
        val firstIndex = leInt(data, 4)
        // The index offset must lie past the header and inside the data, or leInt would read out
        // of bounds.
        if (firstIndex < HEADER_SIZE || firstIndex >= data.size) return null

        var low = 0
        // Counts only whole 9-byte records, ignoring trailing bytes. For example, 1000 bytes with
        // the index at 100 gives 900/9 = 100 records, so high is 99. The index must be sorted
        // ascending by prefix.
        var high = (data.size - firstIndex) / INDEX_SIZE - 1
        while (low <= high) {
            // ushr keeps the midpoint non-negative even if low + high overflows.
            val mid = (low + high) ushr 1
            val recordOffset = firstIndex + mid * INDEX_SIZE
            val number = leInt(data, recordOffset)
            when {
                number < target -> low = mid + 1
                number > target -> high = mid - 1
                else -> return readPart(data, leInt(data, recordOffset + 4), data[recordOffset + 8].toInt() and 0xff, firstIndex)
            }
        }
        return null
    }

    private fun readPart(data: ByteArray, valuePos: Int, carrierType: Int, firstIndex: Int): Location? {
        // A body must start after the header and before the index.
        if (valuePos < HEADER_SIZE || valuePos >= firstIndex) return null
        var end = valuePos
        // A body with no 0x00 before the index is rejected rather than read into index bytes.
        while (end < firstIndex && data[end] != 0.toByte()) end++
        if (end == firstIndex) return null
        val parts = data.copyOfRange(valuePos, end).toString(Charsets.UTF_8).split('|')
        // At least one '|' is required. Fields after the city are ignored.
        if (parts.size < 2) return null
        return Location(parts[0], parts[1], carrierType)
    }

    private fun leInt(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xff) or
            ((data[offset + 1].toInt() and 0xff) shl 8) or
            ((data[offset + 2].toInt() and 0xff) shl 16) or
            ((data[offset + 3].toInt() and 0xff) shl 24)

    private val carriersZh = mapOf(
        1 to "移动",
        2 to "联通",
        3 to "电信",
        4 to "电信虚拟",
        5 to "联通虚拟",
        6 to "移动虚拟",
        7 to "广电",
        8 to "广电虚拟",
    )
    private val carriersEn = mapOf(
        1 to "China Mobile",
        2 to "China Unicom",
        3 to "China Telecom",
        4 to "China Telecom MVNO",
        5 to "China Unicom MVNO",
        6 to "China Mobile MVNO",
        7 to "China Broadnet",
        8 to "China Broadnet MVNO",
    )
}
