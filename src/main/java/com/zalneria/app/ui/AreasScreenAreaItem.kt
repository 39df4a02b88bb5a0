/*
 * Builds the AreaRow for the area at a given index. It reads the active id, area list, progress
 * maps, drive downloads, road retries and screen state from their State holders. Each callback
 * forwards the same area to the matching AppViewModel action. Per-area progress values are looked
 * up by area.id, so an area without an entry gets null.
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
) : @androidx.compose.runtime.Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val area = items[index]
        // When no active id is set, the first entry of the areas list counts as selected. So with
        // a null id, only the area equal to that first entry is highlighted.
        val isSelected = area.id == areasScreenActiveId(activeId) || (areasScreenActiveId(activeId) == null && area == areasScreenAreas(areas).first())
        AreaRow(
            area = area,
            isSelected = isSelected,
            info = areasScreenProgress(progress)[area.id],
            onSelect = { vm.selectArea(area) },
            onDownload = { vm.downloadArea(area) },
            onUpdate = { vm.updateArea(area) },
            onDelete = { vm.deleteArea(area) },
            driveProgress = areasScreenDriveDownloads(driveDownloads)[area.id],
            hasDriveDownloads = areasScreenDriveDownloads(driveDownloads).isNotEmpty(),
            onRoadAction = { vm.downloadSelectedRoads(area) },
            onFullRebuild = vm::focusRoadDownloadPanel,
            roadRetryProgress = areasScreenRoadRetry(roadRetry)[area.id],
            isBuilding = !File(area.graphFile).exists() && (!areasScreenState(state).downloading || area.id != areasScreenActiveId(activeId)),
            onRemove = { vm.removeArea(area) },
            onCancelAll = { vm.cancelAllDownloads() }
        )
    }
}
