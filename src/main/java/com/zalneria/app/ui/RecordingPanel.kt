/*
 * The recording controls on Plan & Go. Idle, it shows Go, which records the planner's activity
 * with the planned route. While recording it shows distance, moving time and speed or pace, with
 * Pause/Resume and Stop in RecordRed; the map shows the track and the done part of the plan, and
 * follows the position heading-up until the user moves the map. Stop opens the kept track.
 */
package com.zalneria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalneria.app.data.LatLon
import com.zalneria.app.map.MapController
import com.zalneria.app.ui.theme.Neon

@Composable
fun RecordingPanel(vm: AppViewModel, controller: MapController, onOpenTrack: (Long) -> Unit) {
    val rec by vm.recorder.state.collectAsState()
    val loc by vm.location.collectAsState()
    val recId = rec?.trackId
    var following by remember(recId) { mutableStateOf(true) }

    DisposableEffect(controller, recId) {
        controller.onUserGesture = if (recId != null) ({ following = false }) else null
        onDispose { controller.onUserGesture = null }
    }
    LaunchedEffect(rec?.points, rec?.done) {
        controller.setTrack(rec?.points)
        controller.setDone(rec?.let { r -> r.route?.take(r.done + 1) })
    }
    // North-up again once the recording ends.
    LaunchedEffect(recId) { if (recId == null) controller.setHeadingUp(0f) }
    LaunchedEffect(recId, following, loc) {
        val l = loc ?: return@LaunchedEffect
        if (recId == null || !following) return@LaunchedEffect
        controller.follow(LatLon(l.latitude, l.longitude))
        if (l.hasBearing()) controller.setHeadingUp(l.bearing)
    }

    val r = rec
    if (r == null) {
        Button(
            onClick = {
                val p = vm.planner.value
                vm.recorder.start(p.activity, p.route?.points)
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) { Text("Go", fontWeight = FontWeight.Bold) }
        return
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(Format.distance(r.distanceM), style = MaterialTheme.typography.titleMedium)
            Text(Format.duration(r.movingMs), style = MaterialTheme.typography.titleMedium)
            Text(
                if (r.activity.showsSpeed) Format.speedKmh(r.distanceM, r.movingMs)
                else Format.pace(r.distanceM, r.movingMs),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { if (r.paused) vm.recorder.resume() else vm.recorder.pause() },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Neon.RecordRed),
            ) { Text(if (r.paused) "Resume" else "Pause") }
            Button(
                onClick = { vm.recorder.stop()?.let(onOpenTrack) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Neon.RecordRed),
            ) { Text("Stop") }
        }
    }
}
