/*
 * Immutable summary of one recording; endTime is null while the recording is unfinished.
 */
package com.zalneria.app.data

data class Track(
    val id: Long,
    val activity: ActivityType,
    val startTime: Long,
    val endTime: Long?,
    val distanceM: Double,
    val movingMs: Long,
    val plannedRoute: List<LatLon>?
)
