/*
 * Lat/lon rectangle whose contains() includes its edges and whose center is the midpoint.
 */
package com.zalneria.app.data

data class BBox(val south: Double, val west: Double, val north: Double, val east: Double) {
    fun contains(p: LatLon) =
        p.lat in south..north && p.lon in west..east
    val center: LatLon get() = LatLon((south + north) / 2, (west + east) / 2)
}
