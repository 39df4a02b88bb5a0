/*
 * Spherical-earth helpers that work in degrees and metres: haversine distance, initial bearing,
 * the destination reached along a bearing, a bounding box built from four such destinations, and
 * summed path length. All of them are stateless and share only the radius.
 */
package com.zalneria.app.data

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

object Geo {
    /**
     * Mean Earth radius in metres; every distance and angular distance scales with it.
     */
    private const val R = 6_371_000.0

    fun distance(a: LatLon, b: LatLon): Double = distance(a.lat, a.lon, b.lat, b.lon)

    fun bearing(a: LatLon, b: LatLon): Double {
        val f1 = Math.toRadians(a.lat)
        val f2 = Math.toRadians(b.lat)
        val dl = Math.toRadians(b.lon - a.lon)
        val y = sin(dl) * cos(f2)
        val x = cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl)
        // atan2 gives -180..180 degrees, and adding 360 then taking the remainder maps it into
        // 0..360, so -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2).pow(2)
        // Rounding can push a slightly above 1 for near-antipodal points, which would make asin
        // return NaN, so a is clamped first.
        val c = 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        return R * c
    }

    /** Ziel-Koordinate, von [from] aus entlang [bearingDeg] um [distanceM] Meter. */
    fun destination(from: LatLon, bearingDeg: Double, distanceM: Double): LatLon {
        val delta = distanceM / R
        val theta = Math.toRadians(bearingDeg)
        val phi1 = Math.toRadians(from.lat)
        val lambda1 = Math.toRadians(from.lon)
        val phi2 = asin(sin(phi1) * cos(delta) + cos(phi1) * sin(delta) * cos(theta))
        val lambda2 = lambda1 + atan2(
            sin(theta) * sin(delta) * cos(phi1),
            cos(delta) - sin(phi1) * sin(phi2)
        )
        // Longitude is not wrapped, so near the antimeridian the result can fall outside
        // -180..180.
        return LatLon(Math.toDegrees(phi2), Math.toDegrees(lambda2))
    }

    /** Begrenzender Bounding-Box um einen Mittelpunkt mit Radius. */
    fun bboxAround(c: LatLon, radiusM: Double): BBox {
        // Each edge comes from walking radiusM due north, south, east or west; at the equator 1000
        // m moves about 0.009 degrees.
        val n = destination(c, 0.0, radiusM).lat
        val s = destination(c, 180.0, radiusM).lat
        val e = destination(c, 90.0, radiusM).lon
        val w = destination(c, 270.0, radiusM).lon
        return BBox(s, w, n, e)
    }

    fun length(points: List<LatLon>): Double {
        var d = 0.0
        // Adds the distances between consecutive points, so fewer than two points give 0.
        for (i in 1 until points.size) d += distance(points[i - 1], points[i])
        return d
    }
}
