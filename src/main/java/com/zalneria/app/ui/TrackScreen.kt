/*
 * Shows one recorded track: the map with the track and its planned route, a replay slider over the
 * moving-time clock that moves a marker and draws the part done so far, and the track's stats. The
 * delete button asks first and then hands the id to onDelete. An unknown id says so and offers
 * Back.
 */
package com.zalneria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalneria.app.ui.theme.StatTile
import java.util.Locale

/**
 * Nothing is drawn from the track until loadTrackData returns non-null. The replay position t
 * lives only in this composable, so leaving the screen and coming back starts the replay at 0
 * again.
 */
@Composable
fun TrackScreen(trackId: Long, vm: AppViewModel, onBack: () -> Unit, onDelete: (Long) -> Unit) {
    // Keyed on trackId, so recomposition (for example every slider move) reuses the loaded data,
    // while a different trackId loads again.
    val data = remember(trackId) { loadTrackData(vm, trackId) }
    // An unknown id returns before any map controller or effect is created, so the rest of the
    // function can use data without null checks.
    if (data == null) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("This track doesn't exist.")
            OutlinedButton(onClick = onBack) { Text("Back") }
        }
        return
    }
    val track = data.track
    val controller = rememberMapController("track")
    // Replay time in milliseconds, kept as a Float because Slider works on Float; it is truncated
    // with toLong wherever the track is read.
    var t by remember { mutableFloatStateOf(0f) }
    var askDelete by remember { mutableStateOf(false) }

    // Keyed on data alone, so the full track, planned route and fit are set once per loaded track
    // and not on every slider move.
    LaunchedEffect(data) {
        controller.setTrack(data.latLons)
        controller.setRoute(track.plannedRoute)
        // Posted so the fit runs once the map view has its size.
        controller.mapView.post { controller.fit(data.latLons) }
    }
    // Relaunches on each change of t. The done part is every point up to and including
    // indexAt(ms), hence the +1: at index 0 it draws the first point only.
    LaunchedEffect(data, t) {
        controller.setMarker(data.positionAt(t.toLong()))
        controller.setDone(data.latLons.take(data.indexAt(t.toLong()) + 1))
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            // weight(1f) lets the date take the free width, which pushes the delete button to the
            // row's end.
            Text(Format.date(track.startTime), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = { askDelete = true }) { Icon(Icons.Filled.Delete, contentDescription = "Delete track") }
        }
        // The map keeps a fixed height; only the column below it scrolls.
        OfflineMap(controller, Modifier.fillMaxWidth().height(280.dp))
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The replay line and slider show only when the track has a positive moving time, so
            // the slider range never collapses to 0..0.
            if (data.total > 0) {
                val ms = t.toLong()
                // The distance is the cumulative distance at the point indexAt(ms), so it changes
                // in steps from point to point rather than smoothly with the slider.
                Text(
                    "Replay ${Format.duration(ms)} / ${Format.duration(data.total)} \u00b7 " +
                        Format.distance(data.cumDist[data.indexAt(ms)]),
                    style = MaterialTheme.typography.labelLarge,
                )
                // The range ends at total, so t stays within 0..total and ms never passes the end
                // of the track.
                Slider(value = t, onValueChange = { t = it }, valueRange = 0f..data.total.toFloat())
            }
            val a = track.activity
            // Seven tiles, so chunked(2) makes three full rows and a last row with one tile, which
            // weight(1f) stretches to the full width.
            val tiles = listOf(
                "Activity" to "${a.emoji} ${a.label}",
                "Date" to Format.dateTime(track.startTime),
                "Distance" to Format.distance(track.distanceM),
                "Moving time" to Format.duration(track.movingMs),
                if (a.showsSpeed) "Avg speed" to Format.speedKmh(track.distanceM, track.movingMs)
                else "Pace" to Format.pace(track.distanceM, track.movingMs),
                "Top speed" to String.format(Locale.getDefault(), "%.1f km/h", data.maxSpeedKmh),
                "Climb" to "${data.elevationGain.toInt()} m",
            )
            tiles.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { (label, value) -> StatTile(label, value, Modifier.weight(1f)) }
                }
            }
        }
    }

    // Confirm closes the dialog before handing trackId to onDelete; dismissing or Cancel only
    // closes it.
    if (askDelete) {
        AlertDialog(
            onDismissRequest = { askDelete = false },
            title = { Text("Delete this track?") },
            text = { Text("The track and its points are removed for good.") },
            confirmButton = { TextButton(onClick = { askDelete = false; onDelete(trackId) }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { askDelete = false }) { Text("Cancel") } },
        )
    }
}
