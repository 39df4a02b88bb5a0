/*
 * Downloads the road network for the box into graphFile and returns the graph, mirroring progress
 * into the setup state and storing the live connection on the view model. Exceptions reach the
 * caller unwrapped.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.BBox
import com.zalneria.app.net.RoadNetworkDownloader
import com.zalneria.app.routing.RoadGraph
import kotlinx.coroutines.flow.update
import java.io.File

class RoadGraphDownloader(
    private val box: BBox,
    private val graphFile: File,
    private val viewModel: AppViewModel,
) {
    suspend operator fun invoke(): RoadGraph = RoadNetworkDownloader.download(
        box, graphFile,
        onProgress = { p -> viewModel._setup.update { it.copy(roadProgress = p) } },
        onConnection = { c -> viewModel.roadConn = c },
        isCancelled = { viewModel.roadCancelled },
    )
}
