/*
 * Builds a drive-only road graph from the local map file over a box around the area's center,
 * writing it to driveFile and turning any thrown exception into a failed Result.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Area
import com.zalneria.app.data.Geo
import com.zalneria.app.net.MapFileRoadBuilder
import com.zalneria.app.routing.RoadGraph
import kotlinx.coroutines.flow.update
import java.io.File

class LongDriveRoadsBuilder(
    private val mapFile: File,
    private val area: Area,
    private val km: Int,
    private val driveFile: File,
    private val viewModel: AppViewModel,
) {
    suspend operator fun invoke(): Result<RoadGraph> = runCatching {
        MapFileRoadBuilder.build(
            mapFile, Geo.bboxAround(area.center, km * 1000.0), driveFile,
            driveOnly = true,
            onProgress = { p ->
                viewModel._roadRetry.update { it + (area.id to p.copy(note = "Long-drive roads: ${p.note ?: ""}")) }
            },
        ) { viewModel.retryCancelled }
    }
}
