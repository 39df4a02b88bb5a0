/*
 * Builds the AreaRow for the area at a given index. It reads the active id, area list, progress
 * maps, drive downloads, road retries and screen state from their State holders. Each callback
 * forwards the same area (and the chosen radius) to the matching AppViewModel action, except the
 * two cancels, which take no area. Per-area progress values are looked up by area.id, so an area
 * without an entry gets null.
 */
package com.zalneria.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.zalneria.app.data.Area

import java.io.File

internal class AreasScreenAreaItem(
    private val items: List<Area>,
    private val vm: AppViewModel,
    private val activeId: State<*>,
    private val areas: State<*>,
    private val progress: State<*>,
    private val driveDownloads: State<*>,
    private val roadRetry: State<*>,
    private val state: State<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val area = items[index]
        // When no active id is set, the first entry of the areas list counts as selected. So with
        // a null id, only the area equal to that first entry is highlighted.
        val isSelected = area.id == areasScreenActiveId(activeId) || (areasScreenActiveId(activeId) == null && area == areasScreenAreas(areas).first())
        AreaRow(
            area = area,
            active = isSelected,
            progress = areasScreenProgress(progress)[area.id],
            onSelect = { vm.setActiveArea(area) },
            onRetry = { vm.retryMapDownload(area) },
            onCancel = { vm.cancelMapDownload(area) },
            onDelete = { vm.deleteArea(area) },
            driveProgress = areasScreenDriveDownloads(driveDownloads)[area.id],
            driveBusy = areasScreenDriveDownloads(driveDownloads).isNotEmpty(),
            onRetryRoads = { vm.retryRoads(area) },
            onCancelRoads = vm::cancelRetryRoads,
            roadProgress = areasScreenRoadRetry(roadRetry)[area.id],
            roadsMissing = !File(area.graphFile).exists() && (!areasScreenState(state).downloading || area.id != areasScreenActiveId(activeId)),
            onDownloadDrive = { km -> vm.downloadDriveRoads(area, km) },
            onCancelDrive = vm::cancelDriveDownload,
        )
    }
}
