/*
 * Picks the downloaded area whose map contains a point; areas are checked in list order, so the
 * earliest match wins.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Area
import com.zalneria.app.data.LatLon
import java.io.File

/**
 * Returns the first of [areas] whose map file exists and [AppViewModel.mapCovers]
 * [here]. Returns null when no downloaded area covers [here].
 * IO-only — the map-coverage check does File I/O.
 */
internal fun findCoveringArea(
    areas: List<Area>,
    model: AppViewModel,
    here: LatLon,
): Area? {
    return areas.firstOrNull { a ->
        val mp = a.mapFile
        // A null or missing map file short-circuits, so mapCovers only sees existing paths.
        mp != null && File(mp).exists() && model.mapCovers(mp, here)
    }
}
