/*
 * Routes the points drawn on the map, in order, online when allowed and on the offline road
 * network otherwise or as the fallback.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.LatLon
import com.zalneria.app.net.OnlineRouter
import com.zalneria.app.routing.PlannedRoute

/**
 * Routes [waypoints] for [p]'s activity: with [OnlineRouter.via] when [AppViewModel.useOnline],
 * else with [com.zalneria.app.routing.LoopPlanner.routeVia] on the area's planner (the drive
 * planner for drive activities, when the area has one). As in plan, a failed online
 * request falls back to the offline network, whose failure then leaves the online error. IO-only.
 */
internal suspend fun computeRoute(model: AppViewModel, p: PlannerUi, waypoints: List<LatLon>): Result<PlannedRoute> {
    suspend fun offline(): Result<PlannedRoute> {
        val pl = (if (p.activity.isDrive) model.ensureDriveGraph() else null) ?: model.loopPlanner
            ?: return Result.failure(model.noOfflineNetwork())
        return runCatching { pl.routeVia(waypoints, p.activity) }
    }
    if (!model.useOnline()) return offline()
    val online = runCatching { OnlineRouter.via(waypoints, p.activity) }
    if (online.isSuccess || model.loopPlanner == null) return online
    return offline().takeIf { it.isSuccess } ?: online
}
