/*
 * Builds the area's local road file from the map file only when it is missing; an existing file is
 * left untouched and counts as success. Exceptions become a failed Result, and the trailing map
 * discards the value.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Area
import com.zalneria.app.net.MapFileRoadBuilder
import kotlinx.coroutines.flow.update
import java.io.File

class LocalRoadsBuilder(
    private val local: File,
    private val mapFile: File,
    private val area: Area,
    private val viewModel: AppViewModel,
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        if (!local.exists()) {
            MapFileRoadBuilder.build(
                mapFile, area.bbox, local,
                onProgress = { p -> viewModel._roadRetry.update { it + (area.id to p) } },
            ) { viewModel.retryCancelled }
        }
    }.map { }
}
