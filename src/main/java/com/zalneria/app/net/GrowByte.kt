/*
 * A growable Byte list over a primitive array, for edge classes and flags.
 */
package com.zalneria.app.net

/** Append-only Byte list; the array doubles when full. */
internal class GrowByte {
    private var a = ByteArray(1024)
    var size = 0
        private set

    fun add(v: Byte) {
        if (size == a.size) a = a.copyOf(size * 2)
        a[size++] = v
    }

    operator fun get(i: Int): Byte = a[i]
}
