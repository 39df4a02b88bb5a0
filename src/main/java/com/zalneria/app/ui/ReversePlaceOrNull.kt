package com.zalneria.app.ui

import com.zalneria.app.data.LatLon
import com.zalneria.app.net.Geocoder
import com.zalneria.app.net.Place

/**
 * Reverse-geocodes [here] by wrapping the blocking [Geocoder.reverse] call in
 * `runCatching`, so a network failure never escapes. Returns the resolved [Place],
 * or `null` on failure.
 */
internal fun reversePlaceOrNull(here: LatLon): Place? =
    runCatching { Geocoder.reverse(here.lat, here.lon) }.getOrNull()
