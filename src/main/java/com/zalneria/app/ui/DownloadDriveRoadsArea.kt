/*
 * Wraps a driving road-network download for one area, turning any thrown exception into a failed
 * Result and routing progress, connection and cancellation through shared view-model fields.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Area
import kotlinx.coroutines.flow.update

/**
 * Downloads the driver road network around [area] via [RoadNetworkDownloader],
 * reporting progress into [AppViewModel._driveDownloads] and aborting when
 * [AppViewModel.driveCancelled] is set. Uses a bbox of [radiusKm] around the area
 * centre, a driving highway filter, and the drive download state/connection slots.
 */
internal fun downloadDriveRoadsArea(
    area: Area,
    radiusKm: Int,
    file: java.io.File,
    model: AppViewModel,
): Result<com.zalneria.app.routing.RoadGraph> = runCatching {
    // radiusKm is turned into metres for bboxAround, so 5 becomes 5000.0; each progress report
    // replaces only this area's entry in the map keyed by area id, leaving other areas' entries
    // intact.
    com.zalneria.app.net.RoadNetworkDownloader.download(
        com.zalneria.app.data.Geo.bboxAround(area.center, radiusKm * 1000.0), file,
        onProgress = { p -> model._driveDownloads.update { it + (area.id to p) } },
        onConnection = { model.driveConn = it },
        isCancelled = { model.driveCancelled },
        highwayFilter =
            "motorway|motorway_link|trunk|trunk_link|primary|primary_link|" +
            "secondary|secondary_link|tertiary|tertiary_link|unclassified",
    )
}
