/*
 * Draws the plan screen's compact header. A status row shows where the map comes from, a GPS dot
 * and accuracy readout, a spinner while the graph loads, and the theme toggle. Below it come
 * one-line progress rows for a running road download and for the current area's map download. Most
 * inputs are Compose State objects read inside invoke, so the header recomposes when they change.
 * The only action it starts itself is vm.cycleTheme.
 */
package com.zalneria.app.ui

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalneria.app.data.Area
import com.zalneria.app.ui.theme.ThemeMode
import com.zalneria.app.ui.theme.ThemeToggleButton
import java.util.Locale

@Suppress("FunctionName", "LongMethod", "LongParameterList", "ComplexMethod")
internal class PlanScreenContent(
    private val online: Boolean,
    private val area: Area?,
    private val vm: AppViewModel,
    private val detected: State<DetectedCity>,
    private val loc: State<Location?>,
    private val graph: State<GraphState>,
    private val themeMode: State<ThemeMode>,
    private val setupUi: State<SetupUi>,
    private val mapDl: State<Map<String, MapDownloadInfo>>,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(start = 16.dp, end = 4.dp)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                val cityText = when {
                    // When online, the detected city gets an online suffix, with a generic label
                    // until a place is known; the area is only consulted offline.
                    online -> detected.value.place?.let { "${it.city} \u00b7 online" } ?: "Online map"
                    area != null -> "${area.name}, ${area.country}"
                    else -> "No map yet"
                }
                Text(
                    cityText,
                    modifier = Modifier.weight(1f, fill = false),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(10.dp))
                // The dot uses the primary colour once any location fix exists and the outline
                // colour otherwise.
                val gpsOn = if (loc.value != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                Box(Modifier.size(8.dp).clip(CircleShape).background(gpsOn))
                Spacer(Modifier.width(6.dp))
                if (loc.value == null) {
                    Text("GPS: searching\u2026", maxLines = 1, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
                } else {
                    // Accuracy in metres is truncated by toInt, so 12.7 shows as "±12 m"; the !!
                    // rests on the null check just above.
                    Text("GPS \u00b1${loc.value!!.accuracy.toInt()} m", maxLines = 1, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
                }
                if (graph.value is GraphState.Loading) {
                    Spacer(Modifier.width(8.dp))
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                }
                ThemeToggleButton(themeMode.value, vm::cycleTheme)
            }

            // Road progress is only shown while a download is running
            val download = setupUi.value.takeIf { setupUi.value.downloading }
            val rp = download?.roadProgress
            if (rp != null) {
                // Locale.ROOT keeps the lowercased stage label the same on every device locale.
                MiniDownloadLine("Roads: ${rp.stage.label.lowercase(Locale.ROOT)} \u00b7 ${Bytes.mb(rp.bytes)}", fraction = null)
            }

            // Only the entry keyed by the current area's id survives; with no area the key
            // compared is null, which no String key matches, so no map line appears.
            mapDl.value.filterKeys { it == area?.id }.values
                .filter { !it.isFailed && !it.isCancelled }
                .forEach { dl ->
                    val mapLabel = when (val p = dl.percent) {
                        // Without a known percent the status text is shown; with percent 40 the
                        // line reads "Map 40% · " followed by the done and total sizes.
                        null -> "Map ${dl.statusText.lowercase(Locale.ROOT)}"
                        else -> "Map $p% \u00b7 ${Bytes.mb(dl.doneBytes)} of ${Bytes.mbTotal(dl.totalBytes)}"
                    }
                    MiniDownloadLine(mapLabel, fraction = dl.fraction)
                }
        }
    }
}
