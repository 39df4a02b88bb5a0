/*
 * Wraps a stream, counting bytes and reporting throttled running totals to onCount.
 */
package com.zalneria.app.net

import java.io.InputStream

// Counts bytes read and reports the running total to onCount.
internal class CountingInputStream(
    private val inner: InputStream,
    private val onCount: (Long) -> Unit,
) : InputStream() {
    private var count = 0L
    private var lastReport = 0L
    private var lastReportAt = System.currentTimeMillis()
    /**
     * The n > 0 check keeps the end-of-stream -1 out of the count. The 500 ms timer starts at
     * construction.
     */
    private fun add(n: Int) { if (n > 0) {
        count += n
        // Report after 256 KB of new data or 500 ms since the last report, whichever comes first.
        val now = System.currentTimeMillis()
        if (count - lastReport >= 262_144 || now - lastReportAt >= 500) {
            lastReport = count; lastReportAt = now; onCount(count)
        }
    } }
    /**
     * Only a real byte adds 1; a -1 at end of stream is not counted.
     */
    override fun read(): Int { val b = inner.read(); if (b >= 0) add(1); return b }
    override fun read(b: ByteArray, off: Int, len: Int): Int { val n = inner.read(b, off, len); add(n); return n }
    override fun close() = inner.close()
}
