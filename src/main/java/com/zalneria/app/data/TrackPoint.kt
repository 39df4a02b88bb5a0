/*
 * One stored GPS fix: time, position, altitude, speed and segment number.
 */
package com.zalneria.app.data

data class TrackPoint(
    val time: Long,
    val lat: Double,
    val lon: Double,
    val alt: Double,
    val speed: Float,
    val segment: Int
)
