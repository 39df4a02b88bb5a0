/*
 * Adds one track's distance and moving time to running totals and counts it.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Track

data class Totals(val distanceM: Double = 0.0, val movingMs: Long = 0, val count: Int = 0) {
    operator fun plus(t: Track) = Totals(distanceM + t.distanceM, movingMs + t.movingMs, count + 1)
}
