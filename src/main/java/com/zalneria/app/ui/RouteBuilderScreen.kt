/*
 * The Plan & Go screen. The map fills the screen; the header (PlanScreenContent) lies over its top
 * and the planner controls over its bottom. Effects hand the view model's state to the
 * MapController: the offline map or road graph of the active area, the long-drive network for drive
 * activities, online tiles, the position, the route and the drawing markers. Every action goes to
 * the view model; location updates run while the screen is shown.
 */
package com.zalneria.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.LatLon
import com.zalneria.app.ui.theme.GlassSurface
import com.zalneria.app.ui.theme.GradientButton
import kotlin.math.roundToInt

@Composable
fun RouteBuilderScreen(vm: AppViewModel, onOpenTrack: (Long) -> Unit) {
    val controller = rememberMapController("plan")
    val planner by vm.planner.collectAsState()
    val loc = vm.location.collectAsState()
    val graph = vm.graph.collectAsState()
    val online by vm.online.collectAsState()
    val mapSource by vm.mapSource.collectAsState()
    val offlineAccepted by vm.offlineAccepted.collectAsState()
    val driveGraph by vm.driveGraph.collectAsState()
    val areas by vm.areaStore.areas.collectAsState()
    val activeId by vm.areaStore.activeId.collectAsState()
    val area = areas.firstOrNull { it.id == activeId }
    val askOffline = remember { mutableStateOf(false) }
    // Heights of the header and the controls, so a route is fitted into the map between them.
    var headerPx by remember { mutableIntStateOf(0) }
    var controlsPx by remember { mutableIntStateOf(0) }
    val here = loc.value?.let { LatLon(it.latitude, it.longitude) }
    // Online tiles while the view model routes online, unless the offline map was accepted.
    val onlineMap = mapSource == MapSource.AUTO && online && !offlineAccepted

    DisposableEffect(vm) {
        vm.startLocation()
        onDispose { vm.stopLocation() }
    }
    DisposableEffect(controller) {
        // A tap is taken only while drawing; it adds a point and the route follows.
        controller.onMapTap = { p -> vm.planner.value.drawing.also { if (it) vm.addDrawPoint(p) } }
        onDispose { controller.onMapTap = null }
    }
    val ready = (graph.value as? GraphState.Ready)?.takeIf { it.areaId == area?.id }?.graph
    val drive = driveGraph?.second?.takeIf { planner.activity.isDrive }
    LaunchedEffect(controller, onlineMap, area?.mapFile, ready, drive) {
        controller.setOnlineMap(onlineMap)
        // setDriveGraph reads the map file that setBaseMap stores, so the base map goes first.
        controller.setBaseMap(area?.mapFile.takeUnless { onlineMap }, ready.takeUnless { onlineMap })
        controller.setDriveGraph(drive.takeUnless { onlineMap })
    }
    var centred by remember { mutableStateOf(false) }
    LaunchedEffect(controller, here) {
        controller.setMyPosition(here)
        // The first fix centres the map; later fixes only move the dot.
        if (here != null && !centred) { centred = true; controller.center(here, 14) }
    }
    val route = planner.route
    LaunchedEffect(controller, route) {
        controller.setRoute(route?.points)
        // A drawn route is not refitted while points are added.
        if (route != null && !planner.drawing) controller.fit(route.points, headerPx, controlsPx)
    }
    LaunchedEffect(controller, planner.drawPoints) { controller.setDrawPoints(planner.drawPoints) }

    if (askOffline.value) {
        AlertDialog(
            onDismissRequest = { askOffline.value = false },
            title = { Text("Use the offline map?") },
            text = {
                Text("Shows the installed offline map instead of the online map. Routes are still planned online " +
                    "while you're connected; the online map comes back the next time the connection returns.")
            },
            confirmButton = { AskOfflineButton(vm, askOffline)() },
            dismissButton = { TextButton(onClick = { askOffline.value = false }) { Text("Cancel") } },
        )
    }

    Box(Modifier.fillMaxSize()) {
        OfflineMap(controller, Modifier.fillMaxSize())
        Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().onSizeChanged { headerPx = it.height }.padding(8.dp)) {
            GlassSurface(Modifier.fillMaxWidth()) {
                PlanScreenContent(
                    onlineMap, area, vm, vm.detected.collectAsState(), loc, graph, vm.themeMode.collectAsState(),
                    vm.setup.collectAsState(), vm.mapProgress.collectAsState(),
                )()
            }
        }
        Column(Modifier.align(Alignment.CenterEnd).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SmallFloatingActionButton(onClick = controller::zoomIn) { Icon(Icons.Filled.Add, "Zoom in") }
            SmallFloatingActionButton(onClick = controller::zoomOut) { Icon(Icons.Filled.Remove, "Zoom out") }
            SmallFloatingActionButton(onClick = { here?.let { controller.center(it) } }) {
                Icon(Icons.Filled.MyLocation, "My position")
            }
        }
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().onSizeChanged { controlsPx = it.height }.padding(8.dp)) {
            GlassSurface(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        MapSource.entries.forEach { s ->
                            FilterChip(
                                selected = mapSource == s, onClick = { vm.setMapSource(s) },
                                label = { Text(if (s == MapSource.AUTO) "Auto" else "Offline") },
                            )
                        }
                        // While online tiles show, the installed offline map can be chosen anyway.
                        if (onlineMap && area?.mapFile != null) {
                            TextButton(onClick = { askOffline.value = true }) { Text("Offline map\u2026") }
                        }
                    }
                    if (area == null && !online) {
                        Text(
                            vm.noOfflineNetwork().message.orEmpty(),
                            color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ActivityType.entries.forEach { a ->
                            FilterChip(
                                selected = planner.activity == a, onClick = { vm.setActivity(a) },
                                label = { Text("${a.emoji} ${a.shortLabel}") },
                            )
                        }
                    }
                    if (planner.drawing) DrawControls(vm, planner) else TargetControls(vm, planner, here)
                    if (planner.planning) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                            Text("Routing\u2026", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    route?.let { r ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The target is left out when a route has none, as a drawn one.
                            val target = if (r.targetM > 0) " of ${Format.distance(r.targetM)}" else ""
                            Text(
                                "${Format.distance(r.distanceM)}$target \u00b7 ${if (r.online) "online" else "offline"}",
                                Modifier.weight(1f), fontFamily = FontFamily.Monospace,
                            )
                            if (!planner.drawing) TextButton(onClick = vm::clearRoute) { Text("Clear") }
                        }
                    }
                    planner.notice?.let { Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall) }
                    planner.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    (graph.value as? GraphState.Failed)?.let {
                        Text(it.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    RecordingPanel(vm, controller, onOpenTrack)
                }
            }
        }
    }
}

/** Distance or time target, the speed that turns a time into a distance, Plan and Draw. */
@Composable
private fun TargetControls(vm: AppViewModel, p: PlannerUi, here: LatLon?) {
    val drive = p.activity.isDrive
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TargetMode.entries.forEach { m ->
            FilterChip(
                selected = p.mode == m, onClick = { vm.setMode(m) },
                label = { Text(if (m == TargetMode.DISTANCE) "Distance" else "Time") },
            )
        }
    }
    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        if (p.mode == TargetMode.DISTANCE) {
            val step = if (drive) 10.0 else 1.0
            Stepper("${Format.km(p.distanceKm * 1000)} km", "distance",
                { vm.setDistance(p.distanceKm - step) }, { vm.setDistance(p.distanceKm + step) })
        } else {
            val step = if (drive) 15 else 5
            Stepper("${p.minutes} min", "time", { vm.setMinutes(p.minutes - step) }, { vm.setMinutes(p.minutes + step) })
            val speedStep = if (drive) 5.0 else 1.0
            Stepper("${p.speedKmh.roundToInt()} km/h", "speed",
                { vm.setSpeed(p.speedKmh - speedStep) }, { vm.setSpeed(p.speedKmh + speedStep) })
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Plans from my position, so it waits for a fix.
        GradientButton("Plan", onClick = { here?.let(vm::plan) }, modifier = Modifier.weight(1f),
            enabled = here != null && !p.planning)
        OutlinedButton(onClick = { vm.startDrawing(here) }) { Text("Draw") }
    }
}

/** Drawing: taps on the map add points; Undo, Loop, Done and Cancel. */
@Composable
private fun DrawControls(vm: AppViewModel, p: PlannerUi) {
    Text("Tap the map to add points", style = MaterialTheme.typography.bodySmall)
    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(onClick = vm::undoDrawPoint, enabled = p.drawPoints.size > 1) { Text("Undo") }
        FilterChip(selected = p.drawLoop, onClick = vm::toggleDrawLoop, label = { Text("Loop") })
        Button(onClick = vm::finishDrawing) { Text("Done") }
        TextButton(onClick = vm::cancelDrawing) { Text("Cancel") }
    }
}

@Composable
private fun Stepper(value: String, what: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onMinus) { Icon(Icons.Filled.Remove, "Less $what") }
        Text(value, fontFamily = FontFamily.Monospace)
        IconButton(onClick = onPlus) { Icon(Icons.Filled.Add, "More $what") }
    }
}
