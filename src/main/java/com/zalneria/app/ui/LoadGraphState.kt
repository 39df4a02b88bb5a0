/*
 * Loads an area's road graph from disk and reports the outcome as a graph state, keeping the view
 * model's loop planner in step with it.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Area
import com.zalneria.app.routing.LoopPlanner
import com.zalneria.app.routing.RoadGraph
import java.io.File

/**
 * Loads [area]'s pre-built road graph and returns the matching [GraphState],
 * calling [RoadGraph.component] to compute the component labels up front and
 * setting [AppViewModel.loopPlanner]. Any load failure is caught, clears the
 * planner and is returned as [GraphState.Failed]. IO-only — the graph load reads a file.
 */
internal fun loadGraphState(area: Area, model: AppViewModel): GraphState {
    return try {
        val g = RoadGraph.load(File(area.graphFile))
        g.component // compute the component labels once, up front
        // The planner is built only after labelling succeeds.
        model.loopPlanner = LoopPlanner(g)
        GraphState.Ready(area.id, g)
    } catch (e: Exception) {
        // Clearing here stops a planner from an earlier area outliving this failed load; the
        // message text may read null when the exception has none.
        model.loopPlanner = null
        GraphState.Failed("Could not load the road network: ${e.message}")
    }
}
