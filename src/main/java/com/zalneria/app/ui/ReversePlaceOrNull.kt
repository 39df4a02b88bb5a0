package com.zalneria.app.ui

import com.zalneria.app.data.LatLon
import com.zalneria.app.net.Geocoder
import com.zalneria.app.net.Place

/**
 * Reverse-geocodes [lon] by wrapping the blocking [Geocoder.reverse] call in
 * `runCatching`, so a network failure never escapes. Returns the resolved [Place],
 * or `null` on failure.
 */
internal fun reversePlaceOrNull(lon: LatLon): Place? =
    runCatching { Geocoder.reverse(lon.lat, lon.lon) }.getOrNull()
