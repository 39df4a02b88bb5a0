/*
 * Turns byte counts, byte rates and remaining seconds into short display strings, using binary
 * megabytes (1,048,576 bytes) and the default locale for the decimal mark.
 */
package com.zalneria.app.ui

import java.util.Locale

/** Shared byte/throughput/ETA formatting. */
object Bytes {
    /** Bytes -> "12.4 MB". */
    fun mb(b: Long): String = String.format(Locale.getDefault(), "%.1f MB", b / 1_048_576.0)

    /** Bytes -> "142 MB" or "12.4 MB" depending on size (decimals only when small). */
    fun mbTotal(b: Long): String {
        val mb = b / 1_048_576.0
        // At 100 MB and above the decimal is dropped, so 157,286,400 bytes gives "150 MB".
        return if (mb >= 100) String.format(Locale.getDefault(), "%.0f MB", mb)
        else String.format(Locale.getDefault(), "%.1f MB", mb)
    }

    /** Bytes/sec -> "850 KB/s" or "2.1 MB/s". */
    fun speed(bytesPerSec: Double): String =
        if (bytesPerSec < 1_048_576) String.format(Locale.getDefault(), "%.0f KB/s", bytesPerSec / 1024)
        else String.format(Locale.getDefault(), "%.1f MB/s", bytesPerSec / 1_048_576)

    /** Seconds remaining -> "~42 s left" / "~3 min left" / "~2 h 15 min left". */
    fun eta(sec: Long): String = when {
        sec < 60 -> "~$sec s left"
        // Adding 30 rounds to the nearest minute: 89 s gives 1 min, 90 s gives 2 min.
        sec < 3600 -> "~${(sec + 30) / 60} min left"
        else -> "~${sec / 3600} h ${(sec % 3600) / 60} min left"
    }
}
