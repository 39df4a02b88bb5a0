/*
 * Draws steps two and three of an area setup card: a road-and-path download radius, an optional
 * main-road network with its own radius, an optional detailed map file chosen from a catalog, and
 * then either the Download button or download progress. Every control reads the current SetupUi
 * through setup.value and reports choices only through AppViewModel calls, so the card keeps no
 * state of its own beyond scroll positions. While downloading is true, the radius chips, the
 * checkbox and the map choices are all disabled, and the bottom area shows progress instead of the
 * button.
 */
package com.zalneria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalneria.app.net.CatalogEntry
import com.zalneria.app.net.Place
import com.zalneria.app.ui.theme.GradientButton
import com.zalneria.app.ui.theme.StepHeader

/** Radii offered for the long-drive road network, in km; SetupUi starts at 150. */
internal val DRIVE_RADII = listOf(50, 100, 150, 250)

/** The chosen place's card body: its name, then steps two and three. */
@Composable
fun ColumnScope.PlaceCardContent(place: Place, vm: AppViewModel) {
    Text(place.displayName, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp))
    with(AreasScreenCardContent(place, vm, vm.setup.collectAsState())) { invoke() }
}

/** One map-file choice: a radio button, its label and an optional note; highlight tints the row. */
@Composable
private fun MapChoice(
    label: String, sub: String?, selected: Boolean, enabled: Boolean, highlight: Boolean = false, onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (highlight) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick, enabled = enabled)
        Column(Modifier.weight(1f)) {
            Text(label, fontWeight = if (highlight) FontWeight.SemiBold else null)
            sub?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Holds the place being set up, the view model that receives every user choice, and the observed
 * setup state that every control reads its value and enabled flag from.
 */
private class AreasScreenCardContent(
    private val place: Place,
    private val vm: AppViewModel,
    private val setup: State<SetupUi>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so an instance is invoked like a function
     * from inside a Column's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        StepHeader(2, "How far around ${place.city}?")
        Text(
            "Roads and paths within this radius are downloaded for route planning. " +
                "Bigger = longer loops possible, but a larger download.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip shows as selected only when radiusKm equals its value exactly, so a radius
            // outside 8, 12, 20 and 30 leaves every chip unselected.
            for (r in listOf(8, 12, 20, 30)) {
                FilterChip(
                    selected = setup.value.radiusKm == r,
                    onClick = { vm.setRadius(r) },
                    label = { Text("$r km") },
                    enabled = !setup.value.downloading,
                )
            }
        }
        // Opt-in drive network (for motorbike/car planning).
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(enabled = !setup.value.downloading) { toggleDrive() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole row toggles by negating the current includeDrive, while the checkbox
            // passes its own new value; both end in vm.setIncludeDrive, and both are disabled
            // during a download.
            Checkbox(
                checked = setup.value.includeDrive,
                onCheckedChange = { vm.setIncludeDrive(it) },
                enabled = !setup.value.downloading,
            )
            Column(Modifier.weight(1f)) {
                Text("Also download main roads for long drives")
                Text(
                    "🏍️ 🚗 Car & motorbike loops, radius ${setup.value.driveRadiusKm} km",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The drive-radius chips and their warning are composed only while includeDrive is true,
        // so unticking the box hides them without changing driveRadiusKm.
        if (setup.value.includeDrive) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (r in DRIVE_RADII) {
                    FilterChip(
                        selected = setup.value.driveRadiusKm == r,
                        onClick = { vm.setDriveRadius(r) },
                        label = { Text("$r km") },
                        enabled = !setup.value.downloading,
                    )
                }
            }
            Text(
                "Main roads only (motorway to unclassified). Large radii can take " +
                    "several minutes; use Wi-Fi.",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        HorizontalDivider()

        // Detailed-map offer: suggested zones first, then the rest of the catalog.
        StepHeader(3, "Detailed map (optional)")
        Text(
            "A full OpenStreetMap map file with parks, buildings, water and names. " +
                "Without it the app draws only the roads and paths it downloaded.",
            style = MaterialTheme.typography.bodySmall,
        )
        // While the catalog is loading, a spinner stands in for the whole map list; catalogStatus
        // replaces the default text when it is set.
        if (setup.value.catalogLoading) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    setup.value.catalogStatus ?: "Looking up map files…",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // After loading, any remaining catalogStatus message is shown above the choices.
            setup.value.catalogStatus?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            // Example: with a single catalog entry, wholeCountry is null and nothing is flagged;
            // with three entries, only the first gets the whole-country note.
            val catalog = setup.value.catalog
            // The first catalog entry is the whole country; it is only flagged
            // when there are other zones to choose from.
            val wholeCountry = if (catalog.size > 1) catalog.firstOrNull() else null
            if (setup.value.suggested.isNotEmpty()) {
                // Recommended zones covering this place — suggest the best match.
                Text(
                    "Suggested for ${place.city}",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
                // Suggestions keep their list order, and only index 0 gets the best-match prefix;
                // each suggestion is highlighted and compared with chosenMap by equals.
                setup.value.suggested.forEachIndexed { i, m ->
                    MapChoice(
                        label = mapLabel(m),
                        sub = mapNote(
                            wholeCountry, m,
                            (if (i == 0) "★ Best match — covers " else "Also covers ") + place.city,
                        ),
                        selected = setup.value.chosenMap == m,
                        enabled = !setup.value.downloading,
                        highlight = true,
                    ) { vm.chooseMap(m) }
                }
                HorizontalDivider()
            }
            // A null chosenMap means roads only, so this choice is selected whenever no catalog
            // entry is chosen.
            MapChoice(
                label = "Roads only (small, quick)",
                sub = null,
                selected = setup.value.chosenMap == null,
                enabled = !setup.value.downloading,
            ) { vm.chooseMap(null) }
            // Remaining country zones so you can override with another region.
            val others = catalog.filter { it !in setup.value.suggested }
            // The heading for other zones appears only when suggestions exist as well; without
            // suggestions, the catalog follows the roads-only choice with no heading.
            if (others.isNotEmpty() && setup.value.suggested.isNotEmpty()) {
                Text(
                    "Other zones in ${place.country}",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Entries already shown as suggestions are filtered out of others, so no entry is
            // listed twice; these rows get no prefix, only the possible whole-country note.
            others.forEach { m ->
                MapChoice(
                    label = mapLabel(m),
                    sub = mapNote(wholeCountry, m, null),
                    selected = setup.value.chosenMap == m,
                    enabled = !setup.value.downloading,
                ) { vm.chooseMap(m) }
            }
            // The tip replaces the suggestions when the catalog offers several zones but none was
            // matched to the place.
            if (catalog.size > 1 && setup.value.suggested.isEmpty()) {
                Text(
                    "Tip: pick the region that contains ${place.city} for a smaller download.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(4.dp))
        // While downloading, the part label appears on its own whenever roadPart is set, whichever
        // progress view is used below it.
        if (setup.value.downloading) {
            // Detailed road progress when known, otherwise an indeterminate bar.
            val rp = setup.value.roadProgress
            val part = setup.value.roadPart
            if (part != null) {
                Text(
                    part,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Known road progress gets the detailed view with a cancel action wired to
            // vm.cancelDownload; otherwise an indeterminate bar is shown with the progress text,
            // or an empty line when that text is null.
            if (rp != null) {
                RoadDownloadProgress(rp, vm::cancelDownload)
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(setup.value.progress ?: "", style = MaterialTheme.typography.bodySmall)
            }
        } else {
            // Download stays disabled until the catalog lookup finishes, so the map list is
            // complete when a download is started.
            GradientButton(
                "Download",
                onClick = vm::download,
                modifier = Modifier.fillMaxWidth(),
                enabled = !setup.value.catalogLoading,
            )
            Text(
                "Use Wi-Fi for big map files. The map file keeps downloading in the " +
                    "background (see the notification); you can plan with roads while it finishes.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        }
    }

        /**
         * Mirrors the checkbox from a tap anywhere on the row by flipping the current flag.
         */
        private fun toggleDrive() {
        vm.setIncludeDrive(!setup.value.includeDrive)
    }

        /**
         * Example: title "Region" with sizeText "120 MB" gives "Region  (120 MB)"; a null or blank
         * sizeText leaves the title alone.
         */
        private fun mapLabel(m: CatalogEntry): String = m.title +
        if (!m.sizeText.isNullOrBlank()) "  (${m.sizeText})" else ""

        /**
         * Joins the prefix and the whole-country flag with " · ", so "Also covers" plus the city
         * becomes "Also covers <city> · whole country" for the first entry; with no prefix and no
         * flag the empty result turns into null, and the choice shows no subtitle.
         */
        private fun mapNote(wholeCountry: CatalogEntry?, m: CatalogEntry, prefix: String?): String? =
        listOfNotNull(
            prefix,
            if (m == wholeCountry) "whole country" else null,
        ).joinToString(" · ").takeIf { it.isNotBlank() }
}
