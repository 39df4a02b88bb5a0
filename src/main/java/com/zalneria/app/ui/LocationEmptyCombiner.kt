/*
 * Pairs a possibly null location with whether the area list is empty, the shape CityDetector
 * collects.
 */
package com.zalneria.app.ui

import android.location.Location
import com.zalneria.app.data.Area

class LocationEmptyCombiner {
    suspend operator fun invoke(loc: Location?, areas: List<Area>): Pair<Location?, Boolean> {
        return loc to areas.isEmpty()
    }
}
