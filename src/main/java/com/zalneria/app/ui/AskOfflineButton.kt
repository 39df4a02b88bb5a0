/*
 * Renders the offline prompt's confirm button with its label from PlanScreenStrings. A click first
 * sets the shared askOffline state to false, then calls vm.acceptOffline.
 */
package com.zalneria.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Button that closes the offline prompt and accepts offline use. */
internal class AskOfflineButton(
    private val vm: AppViewModel,
    private val askOffline: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { askOffline.value = false; vm.acceptOffline() },
            content = { Text(PlanScreenStrings.OFFLINE_CONFIRM_BUTTON) },
        )
    }
}
