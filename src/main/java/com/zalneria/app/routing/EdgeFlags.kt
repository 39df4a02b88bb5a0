/*
 * Defines single-bit masks for per-edge attributes.
 */
package com.zalneria.app.routing

/** Bit flags for [HwClass]-independent per-edge attributes. */
object EdgeFlags {
    const val FOOT_NO = 1
    const val BIKE_NO = 2
    const val BIKE_YES = 4
    const val UNPAVED = 16
    const val AGAINST_ONEWAY = 8
    const val AGAINST_ONEWAY_MOTOR = 64
    const val MOTOR_NO = 32

    /**
     * Widens the byte as unsigned (-128 becomes 128) so every mask bit tests as stored.
     */
    fun of(b: Byte): Int = b.toInt() and 0xFF
}
