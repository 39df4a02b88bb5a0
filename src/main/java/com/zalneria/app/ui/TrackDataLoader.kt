/*
 * Fetches a track and its points by id, or null when the id is unknown.
 */
package com.zalneria.app.ui

fun loadTrackData(vm: AppViewModel, trackId: Long): TrackData? {
    val track = vm.trackDb.track(trackId) ?: return null
    return TrackData(track, vm.trackDb.points(trackId))
}
