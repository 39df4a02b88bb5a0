/*
 * Follows the device position: each non-null location from the flow becomes a LatLon passed to the
 * view model, while null emissions are ignored.
 */
package com.zalneria.app.ui

import android.location.Location
import com.zalneria.app.data.LatLon
import kotlinx.coroutines.flow.FlowCollector

class LocationFollower(
    private val viewModel: AppViewModel,
) : FlowCollector<Location?> {
    override suspend fun emit(loc: Location?) {
        if (loc != null) {
            viewModel.followLocation(LatLon(loc.latitude, loc.longitude))
        }
    }
}
