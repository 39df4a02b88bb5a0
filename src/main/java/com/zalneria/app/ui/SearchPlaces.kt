/*
 * Looks up the places matching the setup's city and country.
 */
package com.zalneria.app.ui

import com.zalneria.app.net.Geocoder
import com.zalneria.app.net.Place

/**
 * Searches [Geocoder] with the city and country typed into [s], mapping
 * success/failure into a [Result]. IO-only — the search makes network calls.
 */
internal fun searchPlaces(s: SetupUi): Result<List<Place>> =
    runCatching { Geocoder.search(s.city, s.country) }
