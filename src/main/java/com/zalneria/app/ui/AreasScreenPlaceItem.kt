/*
 * Renders one selectable row for the place at the given list index: a radio button plus the
 * place's display name. It reads the screen state from the shared State holder through
 * areasScreenState on every call. Both the row and the radio button hand the place to
 * vm.select. While a download is running, that same state disables the whole row.
 */
package com.zalneria.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.zalneria.app.net.Place

internal class AreasScreenPlaceItem(
    private val items: List<Place>,
    private val vm: AppViewModel,
    private val state: State<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val place = items[index]
        // Read once so the row's clickable modifier is gated. The radio button re-reads the flag
        // itself, so both follow the same state during a download.
        val isDownloading = areasScreenState(state).downloading
        Row(
            Modifier.fillMaxWidth().clickable(enabled = !isDownloading, onClick = SelectPlaceItemAction(vm, place)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            RadioButton(
                selected = (areasScreenState(state).selected == place),
                onClick = SelectPlaceAction(vm, place),
                enabled = !areasScreenState(state).downloading
            )
            Text(
                place.displayName,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
