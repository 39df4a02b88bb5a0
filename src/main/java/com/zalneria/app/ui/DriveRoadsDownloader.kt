/*
 * Downloads a road network within the setup's drive radius around a place into driveFile, wrapping
 * failures in a Result; progress, connection and cancellation go through the view model as in
 * RoadGraphDownloader.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Geo
import com.zalneria.app.net.Place
import com.zalneria.app.net.RoadNetworkDownloader
import com.zalneria.app.routing.RoadGraph
import kotlinx.coroutines.flow.update
import java.io.File

class DriveRoadsDownloader(
    private val place: Place,
    private val ui: SetupUi,
    private val driveFile: File,
    private val viewModel: AppViewModel,
) {
    suspend operator fun invoke(): Result<RoadGraph> {
        return runCatching {
            // The radius is given in km, so driveRadiusKm = 30 becomes 30000.0 meters; the final
            // argument lists pipe-separated highway classes from motorway down to unclassified.
            RoadNetworkDownloader.download(
                Geo.bboxAround(place.center, ui.driveRadiusKm * 1000.0), driveFile,
                onProgress = { p -> viewModel._setup.update { it.copy(roadProgress = p) } },
                onConnection = { c -> viewModel.roadConn = c }, isCancelled = { viewModel.roadCancelled },
                highwayFilter = "motorway|motorway_link|trunk|trunk_link|primary|primary_link|secondary|secondary_link|tertiary|tertiary_link|unclassified",
            )
        }
    }
}
