package com.zalneria.app.net

import com.zalneria.app.data.BBox
import com.zalneria.app.data.LatLon

/** A geocoded location. */
data class Place(
    val displayName: String,   // "Windsor Great Park, Borough of Windsor and Maidenhead, England, United Kingdom"
    val city: String,
    val country: String,
    val countryCode: String,   // e.g. "gb"
    val center: LatLon,
    val bbox: BBox,
    /** Broader areas the place sits inside. */
    val regions: List<String> = emptyList(),
)
