/*
 * Displays the dashboard card body and writes the user's choices back into state holders passed in
 * by the caller: the arrows change offset, the chips change gran, and bar taps change selected. It
 * only displays the derived values it is given (effGran, buckets, range, rangeTotals) and does not
 * compute them. Reading period.value, offset.intValue and selected.value here makes this
 * composable recompose when they change.
 */
package com.zalneria.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Card content of the dashboard: period navigation, granularity selector, bar chart and totals. */
@Composable
fun ColumnScope.DashboardCardContent(
    effGran: Granularity,
    buckets: List<Bucket>,
    selected: MutableState<Int?>,
    rangeTotals: Totals,
    range: DateRange,
    period: MutableState<Period>,
    offset: MutableIntState,
    gran: MutableState<Granularity>,
) {
    Column(Modifier.padding(12.dp)) {
    // Period navigation; moving forward stops at the current period.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Offset 0 is the current period and negative values step back, so the left arrow has no
        // lower bound. Period.ALL hides both arrows.
        if (period.value != Period.ALL) {
            IconButton(onClick = { offset.intValue -= 1 }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous period")
            }
        }
        // Weight 1f gives the title the space between the arrows, and the single unwrapped line
        // keeps the row height fixed.
        Text(
            text = rangeTitle(period.value, offset.intValue, range),
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
            softWrap = false,
            maxLines = 1,
        )
        if (period.value != Period.ALL) {
            // Both enabled and the click guard require offset below 0, so at -1 a tap yields 0 and
            // disables the button, and offset never becomes positive here.
            IconButton(
                onClick = { if (offset.intValue < 0) offset.intValue += 1 },
                enabled = offset.intValue < 0,
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next period")
            }
        }
    }

    // Granularity selector — a chip row when the period offers more than one
    // option, otherwise a single label for the fixed one.
    val options = getGranularities(period.value)
    if (options.size > 1) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "View:",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                softWrap = false,
                maxLines = 1,
            )
            // The highlight compares against effGran rather than gran.value, so the highlighted
            // chip can differ from the stored choice.
            options.forEach { g ->
                FilterChip(
                    selected = g == effGran,
                    onClick = { gran.value = g },
                    label = { Text(g.label) },
                )
            }
        }
    } else {
        Text(effGran.label, style = MaterialTheme.typography.labelMedium)
    }

    Spacer(Modifier.height(8.dp))
    // The tap callback stores the tapped index in selected, which drives the detail block below.
    BarChart(buckets, selected.value) { selected.value = it }

    Spacer(Modifier.height(8.dp))
    // A null selection becomes -1, which getOrNull maps to null and skips the block. So does an
    // out-of-range index, such as a stale 5 after buckets shrink to three.
    buckets.getOrNull(selected.value ?: -1)?.let { b ->
        Text(b.title, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.tertiary)
        TotalsLine(b.totals)
        Spacer(Modifier.height(6.dp))
    }
    Text(
        "WHOLE PERIOD",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The whole-range totals are always shown, with or without a selection.
    TotalsLine(rangeTotals)
}
}
