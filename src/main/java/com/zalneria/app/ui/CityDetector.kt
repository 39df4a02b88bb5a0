/*
 * Collects location and emptiness pairs and, when a fix is present, hands it to the view model's
 * city detection as a LatLon; null locations are dropped.
 */
package com.zalneria.app.ui

import android.location.Location
import com.zalneria.app.data.LatLon
import kotlinx.coroutines.flow.FlowCollector

class CityDetector(
    private val viewModel: AppViewModel,
) : FlowCollector<Pair<Location?, Boolean>> {
    override suspend fun emit(value: Pair<Location?, Boolean>) {
        val (loc, isEmpty) = value
        // Only detect a city while no areas exist yet
        if (loc != null && isEmpty) {
            viewModel.maybeDetectCity(LatLon(loc.latitude, loc.longitude))
        }
    }
}
