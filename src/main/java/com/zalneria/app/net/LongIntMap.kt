/*
 * An open-addressing hash map from Long keys to non-negative Int values, kept in two primitive
 * arrays so millions of entries cost no boxing. Reading an absent key gives -1.
 */
package com.zalneria.app.net

/** Long → Int map with linear probing; doubles its table once it is half full. */
internal class LongIntMap(capacity: Int) {
    private var keys = LongArray(tableSize(capacity))
    private var values = IntArray(keys.size) { -1 }
    private var size = 0

    /** The value stored for [key], or -1 when there is none. */
    operator fun get(key: Long): Int {
        val mask = keys.size - 1
        var i = slot(key, mask)
        while (values[i] >= 0) {
            if (keys[i] == key) return values[i]
            i = (i + 1) and mask
        }
        return -1
    }

    /** Stores [value] (≥ 0) under [key], replacing any earlier value. */
    fun put(key: Long, value: Int) {
        if ((size + 1) * 2 > keys.size) grow()
        val mask = keys.size - 1
        var i = slot(key, mask)
        while (values[i] >= 0) {
            if (keys[i] == key) { values[i] = value; return }
            i = (i + 1) and mask
        }
        keys[i] = key; values[i] = value; size++
    }

    private fun grow() {
        val oldKeys = keys; val oldValues = values
        keys = LongArray(oldKeys.size * 2)
        values = IntArray(keys.size) { -1 }
        size = 0
        for (i in oldKeys.indices) if (oldValues[i] >= 0) put(oldKeys[i], oldValues[i])
    }

    // Mixes the key's bits (a 64-bit finalizer) so nearby coordinates spread over the table.
    private fun slot(key: Long, mask: Int): Int {
        var h = key * -0x61c8864680b583ebL
        h = h xor (h ushr 32)
        return (h xor (h ushr 16)).toInt() and mask
    }

    private companion object {
        // The smallest power of two holding capacity at half load, at least 16.
        fun tableSize(capacity: Int): Int {
            var n = 16
            while (n < capacity * 2) n = n shl 1
            return n
        }
    }
}
