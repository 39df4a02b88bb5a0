package com.zalneria.app.ui

import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.LatLon
import com.zalneria.app.routing.PlannedRoute

/** Planner UI state. */
data class PlannerUi(
    val activity: ActivityType = ActivityType.WALKING,
    val mode: TargetMode = TargetMode.DISTANCE,
    val distanceKm: Double = 5.0,
    val minutes: Int = 45,
    val speedKmh: Double = ActivityType.WALKING.defaultSpeedKmh,
    val route: PlannedRoute? = null,
    val planning: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    /** True while the user is drawing a route. */
    val drawing: Boolean = false,
    val drawPoints: List<LatLon> = emptyList(),
    val drawLoop: Boolean = true,
)
