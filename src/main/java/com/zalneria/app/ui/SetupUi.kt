package com.zalneria.app.ui

import com.zalneria.app.net.CatalogEntry
import com.zalneria.app.net.Place
import com.zalneria.app.net.RoadProgress

/** Everything the setup screen tracks, in one place. */
data class SetupUi(
    val city: String = "",
    val country: String = "",
    val searching: Boolean = false,
    val results: List<Place> = emptyList(),
    val selected: Place? = null,
    val radiusKm: Int = 12,
    val catalogLoading: Boolean = false,
    val catalog: List<CatalogEntry> = emptyList(),
    val suggested: List<CatalogEntry> = emptyList(),
    val catalogStatus: String? = null,
    val chosenMap: CatalogEntry? = null,
    val downloading: Boolean = false,
    val progress: String? = null,
    val roadProgress: RoadProgress? = null,
    val roadPart: String? = null,
    val includeDrive: Boolean = false,
    val driveRadiusKm: Int = 150,
    val error: String? = null,
    val done: Boolean = false,
)
