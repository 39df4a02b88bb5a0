/*
 * Builds the driving planner for an area from a saved graph file and publishes the planner and
 * graph on the view model.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Area
import com.zalneria.app.routing.LoopPlanner
import com.zalneria.app.routing.RoadGraph

/**
 * Loads [area]'s driver graph from [file], computes its component labels and
 * makes a [LoopPlanner] ready, storing both on [model]. Returns the planner, or
 * `null` if the graph file can't be loaded.
 */
internal fun ensureDriveGraphPlanner(file: java.io.File, model: AppViewModel, area: Area): LoopPlanner? {
    return try {
        val g = RoadGraph.load(file)
        // Read only for its side effect, so the component labels exist before the planner is
        // built.
        g.component
        val planner = LoopPlanner(g)
        model.drivePlanner = planner
        model._driveGraph.value = area.id to g
        planner
    } catch (_: Throwable) {
        // If loading or labelling throws, neither view-model field is written.
        null
    }
}
