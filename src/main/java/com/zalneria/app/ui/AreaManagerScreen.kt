/*
 * The Offline maps screen as one lazy list: the "use my city" offer, step 1 (SetupCardItem), the
 * search results (AreasScreenPlaceItem), the chosen place's card (AreaPlaceItem), the setup error,
 * and the saved areas (AreasScreenAreaItem). Once a download has started (SetupUi.done) the setup
 * steps give way to a note and a button that resets the setup. While there are no areas, location
 * updates run for the city lookup; AreasScreenDisposer stops them again.
 */
package com.zalneria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalneria.app.data.Area
import com.zalneria.app.net.RoadProgress
import com.zalneria.app.ui.theme.SectionHeader
import com.zalneria.app.ui.theme.buttonShape

// Readers for the State holders the list items take as State<*>.
internal fun areasScreenActiveId(s: State<*>) = s.value as String?
@Suppress("UNCHECKED_CAST") internal fun areasScreenAreas(s: State<*>) = s.value as List<Area>
@Suppress("UNCHECKED_CAST") internal fun areasScreenProgress(s: State<*>) = s.value as Map<String, MapDownloadInfo>
@Suppress("UNCHECKED_CAST") internal fun areasScreenDriveDownloads(s: State<*>) = s.value as Map<String, RoadProgress>
@Suppress("UNCHECKED_CAST") internal fun areasScreenRoadRetry(s: State<*>) = s.value as Map<String, RoadProgress>
internal fun areasScreenState(s: State<*>) = s.value as SetupUi

@Composable
fun AreaManagerScreen(vm: AppViewModel) {
    val setup = vm.setup.collectAsState()
    val detected = vm.detected.collectAsState().value
    val areas = vm.areaStore.areas.collectAsState()
    val activeId = vm.areaStore.activeId.collectAsState()
    val progress = vm.mapProgress.collectAsState()
    val driveDownloads = vm.driveDownloads.collectAsState()
    val roadRetry = vm.roadRetry.collectAsState()
    val noAreas = areas.value.isEmpty()
    DisposableEffect(noAreas) {
        if (noAreas) vm.startLocation()
        AreasScreenDisposer(noAreas, vm)
    }
    val s = setup.value
    val saved = areas.value
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (s.done) item {
            Card {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Download started ✓", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "The area is below and active." +
                            if (s.chosenMap != null) " The detailed map keeps downloading in the background." else "",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedButton(vm::resetSetup, shape = buttonShape) { Text("Set up another area") }
                }
            }
        } else {
            if (detected.status != DetectedCity.Status.IDLE && !s.downloading) item {
                Card {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        val place = detected.place
                        when {
                            detected.status == DetectedCity.Status.LOOKING -> {
                                CircularProgressIndicator(Modifier.size(20.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Looking up your city…")
                            }
                            detected.status == DetectedCity.Status.FOUND && place != null -> {
                                Text("You're in ${place.city}, ${place.country}", Modifier.weight(1f))
                                OutlinedButton(vm::useDetectedCity, shape = buttonShape) { Text("Use ${place.city}") }
                            }
                            detected.status == DetectedCity.Status.OFFLINE -> Text("You're offline: connect to find your city.")
                            else -> Text("Couldn't find your city here. Enter it below.")
                        }
                    }
                }
            }
            item { SetupCardItem(vm, setup)(this) }
            val results = s.results
            items(results.size, contentType = AreasScreenContentTypeAt(AreasScreenNoKey, results)) {
                AreasScreenPlaceItem(results, vm, setup)(this, it)
            }
            s.selected?.let { place -> item { AreaPlaceItem(place, vm)(this) } }
        }
        s.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        if (saved.isNotEmpty()) {
            item { SectionHeader("Your areas") }
            items(
                saved.size,
                key = AreasScreenKeyAt({ (it as Area).id }, saved),
                contentType = AreasScreenContentTypeAt(AreasScreenNoKey, saved),
            ) { AreasScreenAreaItem(saved, vm, activeId, areas, progress, driveDownloads, roadRetry, setup)(this, it) }
        }
    }
}
