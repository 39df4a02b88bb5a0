/*
 * Draws one saved area's row in a list: a name line, a size and status summary, and controls for
 * three separate downloads: the road network, the detailed map and the long-drive roads.
 * Everything shown is read on each recomposition from the Area fields, from file existence and
 * sizes on disk, and from the progress objects passed in. The row changes nothing itself: it calls
 * the given callbacks or sets the two MutableState flags, and the caller owns the actual work and
 * dialogs.
 */
package com.zalneria.app.ui

import android.app.DownloadManager
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalneria.app.data.Area
import com.zalneria.app.net.CatalogEntry
import com.zalneria.app.net.RoadProgress
import com.zalneria.app.ui.theme.buttonShape
import java.io.File

/**
 * One saved area as a card; a click on it makes the area active. It owns the two dialogs the row
 * raises: the long-drive radius choice and the delete confirmation.
 */
@Composable
fun AreaRow(
    area: Area, active: Boolean, roadsMissing: Boolean, roadProgress: RoadProgress?,
    onCancelRoads: () -> Unit, onRetryRoads: () -> Unit,
    progress: MapDownloadInfo?, onCancel: () -> Unit, onRetry: () -> Unit,
    driveProgress: RoadProgress?, onCancelDrive: () -> Unit, driveBusy: Boolean,
    onSelect: () -> Unit, onDownloadDrive: (Int) -> Unit, onDelete: () -> Unit,
) {
    val chooseDrive = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    Card(onClick = onSelect, modifier = Modifier.fillMaxWidth()) {
        AreaRowContent(
            active, area, roadsMissing, roadProgress, onCancelRoads, onRetryRoads, progress, onCancel, onRetry,
            driveProgress, onCancelDrive, driveBusy, chooseDrive, confirmDelete,
        )
    }
    if (chooseDrive.value) {
        var km by remember { mutableIntStateOf(area.driveRadiusKm ?: SetupUi().driveRadiusKm) }
        AlertDialog(
            onDismissRequest = { chooseDrive.value = false },
            title = { Text("Long-distance roads") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Main roads around ${area.name} for car and motorbike loops. Large radii can take several minutes; use Wi-Fi.")
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (r in DRIVE_RADII) FilterChip(selected = km == r, onClick = { km = r }, label = { Text("$r km") })
                    }
                }
            },
            confirmButton = { TextButton({ chooseDrive.value = false; onDownloadDrive(km) }) { Text("Download") } },
            dismissButton = { TextButton({ chooseDrive.value = false }) { Text("Cancel") } },
        )
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete ${area.name}?") },
            text = { Text("Its road network and map file are removed from the phone; a map file another area uses stays.") },
            confirmButton = { TextButton({ confirmDelete.value = false; onDelete() }) { Text("Delete") } },
            dismissButton = { TextButton({ confirmDelete.value = false }) { Text("Cancel") } },
        )
    }
}

/** A map file's title from its path: "europe_germany_berlin.map" gives "Berlin". */
fun mapTitle(path: String): String = CatalogEntry(File(path).name.substringAfterLast('_'), path, "", false).title

/**
 * Extension on ColumnScope so the Row can sit inside the caller's Column; roadsMissing, the
 * progress values and driveBusy come from the caller rather than being worked out here.
 */
@Composable
private fun ColumnScope.AreaRowContent(
    active: Boolean, area: Area, roadsMissing: Boolean, roadProgress: RoadProgress?,
    onCancelRoads: () -> Unit, onRetryRoads: () -> Unit,
    progress: MapDownloadInfo?, onCancel: () -> Unit, onRetry: () -> Unit,
    driveProgress: RoadProgress?, onCancelDrive: () -> Unit, driveBusy: Boolean,
    chooseDrive: MutableState<Boolean>, confirmDelete: MutableState<Boolean>,
) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The check icon appears only for the active area, but the spacer is always added, so
        // inactive rows keep the 8 dp gap.
        if (active) Icon(Icons.Default.CheckCircle, contentDescription = "Active", tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text("${area.name}, ${area.country}", fontWeight = FontWeight.SemiBold)
            // Worked example: a bbox whose north minus south is 0.5 gives 0.5 * 111.2 / 2 = 27.8,
            // truncated by toInt to 27.
            Text(
                "Roads: about ${((area.bbox.north - area.bbox.south) * 111.2 / 2).toInt()} km around ${area.name}",
                style = MaterialTheme.typography.bodySmall,
            )
            // A missing graph file has length 0, so this gives 0.0 instead of failing.
            val roadMb = File(area.graphFile).length() / 1_048_576.0
            // The map counts as present only if the path is set and the file really exists; a
            // stale path falls through to the download checks.
            val hasMap = area.mapFile != null && File(area.mapFile).exists()
            val mapLabel = when {
                // The non-null assertion holds because hasMap is true only when mapFile is
                // non-null; the size here uses whole-number division, so a 5.9 MB file shows as 5
                // MB.
                hasMap -> "Detailed map: ${mapTitle(area.mapFile!!)} ✓ (${File(area.mapFile).length() / 1_048_576} MB)"
                area.mapDownloadId != null -> "Detailed map downloading"
                area.mapUrl != null -> "Detailed map not downloaded"
                else -> "Roads only"
            }
            val roadsLabel = if (roadsMissing) "Road network missing" else "Road network ${"%.1f".format(roadMb)} MB"
            Text("$roadsLabel · $mapLabel",
                color = if (roadsMissing) MaterialTheme.colorScheme.error else Color.Unspecified,
                style = MaterialTheme.typography.bodySmall,
            )
            // Road network: live progress, a note while the map downloads, or a retry button.
            when {
                // Live road progress takes precedence over the missing-roads messages.
                roadProgress != null -> RoadDownloadProgress(roadProgress, onCancelRoads)
                // Map still downloading: roads get built from it on the phone.
                roadsMissing && area.mapDownloadId != null -> Text(
                    "Roads will be built from the map on your phone when it has downloaded (no road server needed).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                // The button text depends on whether a map path is recorded, but both cases call
                // onRetryRoads.
                roadsMissing -> OutlinedButton(onRetryRoads, shape = buttonShape) {
                    Text(if (area.mapFile != null) "Build roads from map" else "Retry roads")
                }
            }
            // An existing map file wins over any leftover download id, so no status widget is
            // shown once it is on disk.
            if (hasMap) {
                // nothing
            } else if (area.mapDownloadId != null) {
                // With no live progress yet, a pending-status placeholder is passed.
                MapDownloadStatus(progress ?: MapDownloadInfo(DownloadManager.STATUS_PENDING), onCancel, onRetry)
            } else if (area.mapUrl != null) {
                // A URL without a download id gets a failed-status placeholder when no progress is
                // known.
                MapDownloadStatus(progress ?: MapDownloadInfo(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_UNKNOWN), onCancel, onRetry)
            }
            // Long-distance roads: progress, the finished graph, or a button to start.
            val driveFile = area.driveGraphFile?.let { File(it).takeIf(File::exists) }
            when {
                driveProgress != null -> {
                    Text("Long-drive roads", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                    RoadDownloadProgress(driveProgress, onCancelDrive)
                }
                driveFile != null -> Text(
                    "Long-drive roads ✓ (${area.driveRadiusKm ?: "?"} km, ${"%.1f".format(driveFile.length() / 1_048_576.0)} MB)",
                    style = MaterialTheme.typography.bodySmall,
                )
                else -> OutlinedButton({ chooseDrive.value = true }, enabled = !driveBusy, modifier = Modifier.padding(top = 4.dp), shape = buttonShape) { Text("Download long-distance roads") }
            }
        }
        // Deletion only raises the caller's confirmation flag; nothing is removed here.
        IconButton(onClick = { confirmDelete.value = true }) { Icon(Icons.Default.Delete, contentDescription = "Delete") }
    }
}
