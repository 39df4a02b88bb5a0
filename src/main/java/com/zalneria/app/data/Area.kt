package com.zalneria.app.data

// A downloaded routing area: a routing graph plus (usually) an offline map.
data class Area(
    val id: String,
    val name: String,
    val country: String,
    val center: LatLon,      // pin location
    val bbox: BBox,          // on-disk graph coverage
    val graphFile: String,   // path to the default routing graph
    val mapFile: String?,    // path to .map file, or null if no map
    val mapUrl: String?,
    val mapDownloadId: Long?,
    val createdAt: Long,
    // Motor (long-drive) road network graph; null when the area has none.
    val driveGraphFile: String? = null,
    val driveRadiusKm: Int? = null,
)
