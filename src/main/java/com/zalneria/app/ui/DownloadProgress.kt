/*
 * Compose views that draw download progress from snapshot objects the caller supplies.
 * RoadDownloadProgress lists every RoadStage with a done, active or pending marker, then adds
 * details for the current stage. A private ticker drives the elapsed-seconds counter.
 * MapDownloadStatus switches between a running view and a failed-or-cancelled view.
 * MiniDownloadLine is a one-row indicator. None of them keep download state: each recomposes from
 * the values passed in, sends onCancel and onRetry straight to their buttons, and leaves byte,
 * speed and ETA text to Bytes.
 */
package com.zalneria.app.ui

import android.app.DownloadManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalneria.app.net.RoadProgress
import com.zalneria.app.net.RoadStage
import com.zalneria.app.ui.theme.buttonShape
import kotlinx.coroutines.delay

/** Elapsed seconds since [startedAtMs], ticking once per second so the UI shows it live. */
@Composable
private fun elapsedSeconds(startedAtMs: Long): Long {
    // startedAtMs is the produceState key, so a new stage start restarts the producer and drops
    // the old loop. The loop runs until the composable leaves composition. The initial value is
    // the current time, so the first frame already shows a correct count.
    val now by produceState(initialValue = System.currentTimeMillis(), startedAtMs) {
        while (true) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Integer division truncates, so startedAt 10_000 and now 12_999 give 2. The clamp turns a
    // start time later than now into 0 instead of a negative count.
    return ((now - startedAtMs) / 1000).coerceAtLeast(0)
}

/**
 * Stage-by-stage progress for a road download. Lists every stage with the
 * active one highlighted and completed ones ticked, then shows details for the
 * current stage: an elapsed timer while asking the server, a byte counter and
 * speed while downloading or building, and the segment count while saving.
 */
@Composable
fun RoadDownloadProgress(p: RoadProgress, onCancel: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // This is computed on every recomposition, but only the ASKING branch below shows it.
    val elapsed = elapsedSeconds(p.stageStartedAt)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Entries come in RoadStage declaration order, and index + 1 is the number drawn in each
        // pending or active circle.
        RoadStage.entries.forEachIndexed { index, stage ->
            val status = when {
                // The comparison is by ordinal, so a stage counts as done when it is declared
                // before the current one. Reordering the enum changes which stages are ticked.
                stage.ordinal < p.stage.ordinal -> 2 // done
                stage == p.stage -> 1                // active
                else -> 0                            // pending
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(
                            when (status) {
                                // Done stages get a solid primary circle, the active one a 25%
                                // tint of primary, and pending ones a neutral surface.
                                2 -> cs.primary
                                1 -> cs.primary.copy(alpha = 0.25f)
                                else -> cs.surfaceVariant
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Done stages swap their number for a check icon tinted to read on the solid
                    // primary fill.
                    if (status == 2) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = cs.onPrimary,
                        )
                    } else {
                        Text(
                            (index + 1).toString(),
                            color = if (status == 1) cs.primary else cs.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // Pending labels are dimmed, and only the active label is bold. maxLines keeps
                // each row to a single line.
                Text(
                    stage.label,
                    color = if (status == 0) cs.onSurfaceVariant else cs.onSurface,
                    fontWeight = if (status == 1) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }

        val mono = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
        // Every stage gets an indeterminate bar because no overall fraction is available here.
        // Only the detail text differs between stages.
        when (p.stage) {
            RoadStage.ASKING -> {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // The optional note shows in tertiary while asking and in primary in the next
                // branch.
                p.note?.let {
                    Text(it, color = cs.tertiary, style = MaterialTheme.typography.bodySmall)
                }
                // ifBlank falls back to "the server" when the server name is empty or whitespace.
                Text(
                    "Waiting for ${p.server.ifBlank { "the server" }}… ${elapsed}s (the server can take 30–120 s to prepare the data)",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            RoadStage.DOWNLOADING, RoadStage.BUILDING -> {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                p.note?.let {
                    Text(it, color = cs.primary, style = MaterialTheme.typography.bodySmall)
                }
                // Zero-valued items are left out. With bytes only, the line reads just the
                // received size. With speed and segments it becomes three items joined by " · ".
                val stats = buildList {
                    add("${Bytes.mb(p.bytes)} received")
                    if (p.bytesPerSec > 0) add(Bytes.speed(p.bytesPerSec))
                    if (p.segments > 0) add("${p.segments} road segments")
                }
                Text(stats.joinToString(" · "), style = mono)
            }
            RoadStage.SAVING -> {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text("Saving ${p.segments} road segments…", style = mono)
            }
        }

        OutlinedButton(onClick = onCancel, shape = buttonShape) { Text("Cancel") }
    }
}

/**
 * Status block for one map file's download: a progress bar, the byte count
 * (with percentage when the total is known) and a line with status, speed and
 * ETA while running, or the final status message with a retry button once the
 * download failed or was cancelled.
 */
@Composable
fun MapDownloadStatus(
    info: MapDownloadInfo,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val mono = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
    Column(
        modifier = Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The running view applies unless the download has failed or been cancelled.
        when {
            !info.isFailed && !info.isCancelled -> {
                // When fraction is non-null, let draws a determinate bar and returns Unit, so the
                // elvis branch is skipped. When fraction is null, let yields null and the
                // indeterminate bar is drawn instead.
                info.fraction?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
                    ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // The total and percentage appear only when totalBytes is positive. Otherwise only
                // the received amount is shown.
                Text(
                    if (info.totalBytes > 0L)
                        "${Bytes.mb(info.doneBytes)} of ${Bytes.mbTotal(info.totalBytes)} (${info.percent}%)"
                    else
                        "${Bytes.mb(info.doneBytes)} received",
                    style = mono,
                )
                // statusText always leads. Speed and ETA are added only while running, and
                // speed only when it is positive.
                val parts = buildList {
                    add(info.statusText)
                    if (info.status == DownloadManager.STATUS_RUNNING && info.bytesPerSec > 0)
                        add(Bytes.speed(info.bytesPerSec))
                    info.etaSec?.takeIf { info.status == DownloadManager.STATUS_RUNNING }
                        ?.let { add(Bytes.eta(it)) }
                }
                // A paused download is tinted tertiary; every other running status uses onSurfaceVariant.
                Text(
                    parts.joinToString(" · "),
                    color = if (info.status == DownloadManager.STATUS_PAUSED) cs.tertiary else cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(onClick = onCancel, shape = buttonShape) { Text("Cancel") }
            }
            else -> {
                // failed or cancelled: show the status and offer a retry
                Text(
                    info.statusText,
                    color = if (info.isFailed) cs.error else cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Retry replaces Cancel here, and only a failure colours the message as an error.
                OutlinedButton(onClick = onRetry, shape = buttonShape) { Text("Retry") }
            }
        }
    }
}

/**
 * Inline label line for one small download. Shows a linear bar when the
 * fraction is known and a spinner otherwise.
 */
@Composable
fun MiniDownloadLine(label: String, fraction: Float?) {
    Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A known fraction draws a fixed 90 dp bar. A null fraction falls back to a small spinner.
        if (fraction != null) {
            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.width(90.dp))
        } else {
            CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
        }
        Spacer(Modifier.width(8.dp))
        // The label is clipped to one line so the row keeps its height.
        Text(
            label,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
        )
    }
}
