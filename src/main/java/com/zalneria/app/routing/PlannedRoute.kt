/*
 * Holds a planned route's point list and measured length together with its activity and requested
 * target length.
 */
package com.zalneria.app.routing

import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.LatLon

data class PlannedRoute(
    val points: List<LatLon>,
    val distanceM: Double,
    val activity: ActivityType,
    val targetM: Double,
    /** True when geometry came from online routing. */
    val online: Boolean = false,
)
