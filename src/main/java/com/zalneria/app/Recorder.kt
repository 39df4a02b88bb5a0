/*
 * Records a trip into TrackDb. start() opens a track, starts location updates and the foreground
 * RecordingService, and writes every later fix with addPoint and updateProgress; distance and
 * moving time add up the way TrackData reads them back (within a segment; a gap over 10 s or a
 * segment change counts 1 s). Resuming after a pause starts a new segment. stop() finishes the
 * track, which TrackDb drops when it has fewer than two points. Each fix also advances the done
 * part of the planned route. The recording lives here, in
 * PlannerApp, so it runs the same whether or not the service is running.
 */
package com.zalneria.app

import android.content.Intent
import android.location.Location
import androidx.core.content.ContextCompat
import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import com.zalneria.app.data.TrackPoint
import com.zalneria.app.ui.TrackData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A running recording: the track so far and its totals. */
data class RecordingState(
    val trackId: Long,
    val activity: ActivityType,
    val route: List<LatLon>?,
    val paused: Boolean = false,
    val distanceM: Double = 0.0,
    val movingMs: Long = 0,
    val points: List<LatLon> = emptyList(),
    /** Index of the last planned-route point reached; the route up to it is the done part. */
    val done: Int = 0,
)

class Recorder(private val app: PlannerApp) {
    private val _state = MutableStateFlow<RecordingState?>(null)
    val state: StateFlow<RecordingState?> = _state
    val trackId: Long? get() = _state.value?.trackId

    private val scope = MainScope()
    private var job: Job? = null
    private var segment = 0
    private var last: TrackPoint? = null
    private val service get() = Intent(app, RecordingService::class.java)

    fun start(activity: ActivityType, route: List<LatLon>?) {
        if (_state.value != null) return
        val id = app.trackDb.startTrack(activity, System.currentTimeMillis(), route)
        segment = 0
        last = null
        _state.value = RecordingState(id, activity, route)
        app.locationProvider.start()
        // The fix already in the flow may be an old last-known one, so only later fixes count.
        job = scope.launch(Dispatchers.Main.immediate) {
            app.locationProvider.location.drop(1).filterNotNull().collect { onFix(it) }
        }
        ContextCompat.startForegroundService(app, service)
    }

    fun pause() = _state.update { it?.copy(paused = true) }

    fun resume() {
        if (_state.value?.paused != true) return
        segment++
        _state.update { it?.copy(paused = false) }
    }

    /** Finishes the recording; returns the id of the kept track, or null when it was dropped. */
    fun stop(): Long? {
        val s = _state.value ?: return null
        job?.cancel()
        job = null
        app.stopService(service)
        app.locationProvider.stop()
        app.trackDb.finishTrack(s.trackId, System.currentTimeMillis(), s.distanceM, s.movingMs)
        _state.value = null
        return s.trackId.takeIf { app.trackDb.track(it) != null }
    }

    private fun onFix(loc: Location) {
        val s = _state.value ?: return
        if (s.paused) return
        val p = TrackPoint(loc.time, loc.latitude, loc.longitude, loc.altitude, loc.speed, segment)
        var distance = s.distanceM
        var moving = s.movingMs
        last?.let { prev ->
            moving += TrackData.movingStep(prev, p)
            if (prev.segment == p.segment) distance += Geo.distance(prev.lat, prev.lon, p.lat, p.lon)
        }
        last = p
        app.trackDb.addPoint(s.trackId, p)
        app.trackDb.updateProgress(s.trackId, distance, moving)
        val at = LatLon(p.lat, p.lon)
        _state.value = s.copy(
            distanceM = distance, movingMs = moving, points = s.points + at,
            done = s.route?.let { reached(it, s.done, at) } ?: 0,
        )
    }

    /** The route point nearest [at] (within 50 m) up to 200 m of route ahead of [done], else [done]. */
    private fun reached(route: List<LatLon>, done: Int, at: LatLon): Int {
        var best = done
        var bestM = 50.0
        var ahead = 0.0
        for (i in done + 1 until route.size) {
            if (i > done + 1) ahead += Geo.distance(route[i - 1], route[i])
            if (ahead > 200) break
            val m = Geo.distance(route[i], at)
            if (m < bestM) { best = i; bestM = m }
        }
        return best
    }
}
