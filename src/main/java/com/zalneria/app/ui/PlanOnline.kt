/*
 * Requests a route from the online router, starting at one point and sized by the current planner
 * settings.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.LatLon
import com.zalneria.app.net.OnlineRouter
import com.zalneria.app.routing.PlannedRoute
import kotlin.random.Random

/**
 * Plans an online route from [start] using the current target distance,
 * activity, and a fresh [Random], mapping success/failure into a [Result] via
 * `runCatching`. IO-only — [OnlineRouter.plan] makes network calls.
 */
internal fun planOnline(
    start: LatLon,
    model: AppViewModel,
    ui: PlannerUi,
): Result<PlannedRoute> =
    runCatching {
        // Seeding from System.nanoTime gives a different random sequence on each call, so repeated
        // requests can yield different routes.
        OnlineRouter.plan(start, model.targetMeters(ui), ui.activity, Random(System.nanoTime()))
    }
