/*
 * Draws one lazy-list entry for a place as a Card filled with the primary container colour and
 * bordered by a 1.5 dp primary-coloured stroke, leaving the body to PlaceCardContent.
 */
package com.zalneria.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.zalneria.app.net.Place

internal class AreaPlaceItem(
    private val place: Place,
    private val vm: AppViewModel,
) {

    /**
     * The list item's LazyItemScope is passed in as scope, which the body never reads.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary),
        ) {
            PlaceCardContent(place, vm)
        }
    }
}
