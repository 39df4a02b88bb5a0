package com.zalneria.app.ui

import com.zalneria.app.data.LatLon
import com.zalneria.app.net.Geocoder
import com.zalneria.app.net.Place

/**
 * Reverse-geocodes [here] into a [Place], mapping success/failure into a
 * [Result]. Runs the blocking [Geocoder.reverse] call inside `runCatching` so any
 * exception is captured as `Result.failure` rather than propagating. IO-only.
 */
internal fun reverseGeocodeResult(here: LatLon): Result<Place?> =
    runCatching { Geocoder.reverse(here.lat, here.lon) }
