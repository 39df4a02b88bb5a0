/*
 * Shows the finished tracks: a period selector, a card with the period's bar chart and totals, and
 * below it the tracks of the shown range, newest first, each opening its track screen. The tracks
 * are read again from TrackDb whenever its version changes. Without any track a short note points
 * to the offline maps and to Plan & Go instead.
 */
package com.zalneria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalneria.app.data.Track
import com.zalneria.app.ui.theme.GlassSurface
import com.zalneria.app.ui.theme.GradientButton

@Composable
fun DashboardScreen(
    vm: AppViewModel,
    onOpenTrack: (Long) -> Unit,
    onOpenOfflineMaps: () -> Unit,
    onBuildPlanner: () -> Unit,
) {
    val version by vm.trackDb.version.collectAsState()
    val tracks = remember(version) { vm.trackDb.tracks() }
    val period = remember { mutableStateOf(Period.WEEK) }
    val offset = remember { mutableIntStateOf(0) }
    val gran = remember { mutableStateOf(Granularity.DAY) }
    val selected = remember { mutableStateOf<Int?>(null) }

    if (tracks.isEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("No tracks yet", style = MaterialTheme.typography.titleMedium)
            Text(
                "Get an offline map for your area, then plan a route and press Go to record your first track.",
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedButton(onClick = onOpenOfflineMaps) { Text("Offline maps") }
            GradientButton("Plan & Go", onBuildPlanner)
        }
        return
    }

    val range = periodRange(period.value, offset.intValue, tracks)
    val options = getGranularities(period.value)
    val effGran = gran.value.takeIf { it in options } ?: options.last()
    val inRange = tracks.filter { it.startTime in range }
    val buckets = buckets(range, effGran, inRange)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Period.entries.forEach { p ->
                    FilterChip(
                        selected = p == period.value,
                        onClick = { period.value = p; offset.intValue = 0 },
                        label = { Text(p.label) },
                    )
                }
            }
        }
        item {
            GlassSurface(Modifier.fillMaxWidth()) {
                Column {
                    DashboardCardContent(
                        effGran, buckets, selected, inRange.fold(Totals(), Totals::plus), range, period, offset, gran,
                    )
                }
            }
        }
        if (inRange.isEmpty()) item { Text("No tracks in this period.", style = MaterialTheme.typography.bodyMedium) }
        items(inRange, key = { it.id }) { t -> TrackRow(t) { onOpenTrack(t.id) } }
    }
}

@Composable
private fun TrackRow(t: Track, onClick: () -> Unit) {
    GlassSurface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Row(Modifier.clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${t.activity.emoji} ${t.activity.label}", fontWeight = FontWeight.SemiBold)
                Text(Format.dateTime(t.startTime), style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(Format.distance(t.distanceM), fontWeight = FontWeight.SemiBold)
                Text(Format.duration(t.movingMs), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Bars of the buckets' distances; a tap selects a bar, a second tap on it clears the selection. */
@Composable
fun BarChart(buckets: List<Bucket>, selectedIndex: Int?, onSelect: (Int?) -> Unit) {
    val max = buckets.maxOfOrNull { it.totals.distanceM }?.takeIf { it > 0 } ?: 1.0
    // At most about eight axis labels, so day-by-day months stay readable.
    val step = (buckets.size + 7) / 8
    Row(
        Modifier.fillMaxWidth().height(120.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        buckets.forEachIndexed { i, b ->
            Column(
                Modifier.weight(1f).fillMaxHeight()
                    .clickable { onSelect(if (i == selectedIndex) null else i) }
                    .semantics { contentDescription = b.title },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
                    Box(
                        Modifier.fillMaxWidth()
                            .fillMaxHeight((b.totals.distanceM / max).toFloat().coerceAtLeast(0.02f))
                            .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                            .background(
                                if (i == selectedIndex) MaterialTheme.colorScheme.tertiary
                                else MaterialTheme.colorScheme.primary
                            )
                    )
                }
                Text(
                    if (i % step == 0) b.label else "",
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}

/** "12.3 km · 1h 5m · 4 tracks". */
@Composable
fun TotalsLine(totals: Totals) {
    Text(
        "${Format.km(totals.distanceM)} km \u00b7 ${Format.hoursMinutes(totals.movingMs)} \u00b7 " +
            "${totals.count} ${if (totals.count == 1) "track" else "tracks"}",
        style = MaterialTheme.typography.bodyMedium,
    )
}
