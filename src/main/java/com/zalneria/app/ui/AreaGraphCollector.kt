/*
 * Collects a flow of areas and, for each emitted area, suspends while the view model loads its
 * graph.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Area
import kotlinx.coroutines.flow.FlowCollector

class AreaGraphCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Area> {
    override suspend fun emit(area: Area) {
        viewModel.loadGraph(area)
    }
}
