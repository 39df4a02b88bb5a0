/*
 * Derives a moving-time clock, cumulative distance, top speed and climb for one track, all at
 * construction. indexAt binary-searches the clock, and positionAt interpolates between
 * neighbouring points to turn moving time into a position.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import com.zalneria.app.data.Track
import com.zalneria.app.data.TrackPoint

/** A track with its points and the values derived from them. */
class TrackData(val track: Track, val points: List<TrackPoint>) {
    val latLons = points.map { LatLon(it.lat, it.lon) }
    /** Moving-time clock in ms: time, with pauses and gaps swapped for 1 s. */
    val clock: LongArray = LongArray(points.size).also { c ->
        for (i in 1 until points.size) c[i] = c[i - 1] + movingStep(points[i - 1], points[i])
    }
    /** Cumulative distance per point, skipping segment changes. */
    val cumDist: DoubleArray = DoubleArray(points.size).also { d ->
        for (i in 1 until points.size) {
            val sameSeg = points[i].segment == points[i - 1].segment
            // A segment change adds 0 m.
            d[i] = d[i - 1] + if (sameSeg) Geo.distance(latLons[i - 1], latLons[i]) else 0.0
        }
    }
    /**
     * Multiplying by 3.6 turns m/s into km/h; no points gives 0.
     */
    val maxSpeedKmh = points.maxOfOrNull { it.speed }?.let { it * 3.6 } ?: 0.0
    /** Summed climb above a 3 m noise band. */
    val elevationGain: Double = run {
        var gain = 0.0; var ref: Double? = null
        for (p in points) {
            // Altitude 0.0 is skipped. Example: 100, 104, 101 gives a gain of 4, and ref ends at
            // 104.
            if (p.alt == 0.0) continue
            val r = ref
            if (r == null) ref = p.alt
            else if (p.alt - r > 3) { gain += p.alt - r; ref = p.alt }
            else if (r - p.alt > 3) ref = p.alt
        }
        gain
    }

    val total: Long get() = clock.lastOrNull() ?: 0

    /** Index of the last point at or before [t] ms of moving time. */
    fun indexAt(t: Long): Int {
        var lo = 0; var hi = clock.size - 1
        // Rounding mid up keeps lo = mid from looping forever; any t below clock[1] yields 0.
        while (lo < hi) { val mid = (lo + hi + 1) / 2; if (clock[mid] <= t) lo = mid else hi = mid - 1 }
        return lo
    }

    fun positionAt(t: Long): LatLon {
        val i = indexAt(t)
        if (i >= points.size - 1) return latLons.last()
        // Span is at least 1 ms, so equal clock values can't divide by zero; t=4500 between 4000
        // and 5000 gives f 0.5.
        val span = (clock[i + 1] - clock[i]).coerceAtLeast(1)
        val f = ((t - clock[i]).toDouble() / span).coerceIn(0.0, 1.0)
        return LatLon(
            latLons[i].lat + (latLons[i + 1].lat - latLons[i].lat) * f,
            latLons[i].lon + (latLons[i + 1].lon - latLons[i].lon) * f,
        )
    }

    companion object {
        /** Moving time from [prev] to [p]; a recording adds its totals up the same way. */
        fun movingStep(prev: TrackPoint, p: TrackPoint): Long {
            val gap = p.time - prev.time
            val sameSeg = p.segment == prev.segment
            // Example: in one segment a 4000 ms gap adds 4000 ms; a gap over 10 s or a segment
            // change adds 1 s, and backward time adds 0.
            return if (sameSeg && gap <= 10_000) gap.coerceAtLeast(0) else 1000
        }
    }
}
