/*
 * Models the road graph as absent, loading, ready with its area id and graph, or failed with a
 * message.
 */
package com.zalneria.app.ui

import com.zalneria.app.routing.RoadGraph

/** State of the road graph. */
sealed interface GraphState {
    /** No graph yet. */
    data object None : GraphState
    data object Loading : GraphState
    data class Ready(val areaId: String, val graph: RoadGraph) : GraphState
    data class Failed(val message: String) : GraphState
}
