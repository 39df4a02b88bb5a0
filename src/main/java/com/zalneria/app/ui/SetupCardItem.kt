/*
 * Builds the first setup step as a lazy-list card: the city and country fields pass edits to the
 * view model through setCity and setCountry, and a Search button calls search. Every field value
 * and flag is read from the shared SetupUi state, so the text shown is whatever the view model
 * stores back there. The downloading flag locks every input, while searching disables only the
 * button and adds a spinner.
 */
package com.zalneria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.zalneria.app.ui.theme.StepHeader
import com.zalneria.app.ui.theme.buttonShape

/**
 * ui is held as a State, so reading ui.value inside invoke makes this card recompose when SetupUi
 * changes.
 */
internal class SetupCardItem(
    private val vm: AppViewModel,
    private val ui: State<SetupUi>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                StepHeader(1, "Where?")
                // ImeAction.Next sends focus onward from the city field; the country field below
                // sets no IME action.
                OutlinedTextField(
                    value = ui.value.city, onValueChange = vm::setCity, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Gemeinde / City") }, singleLine = true,
                    enabled = !ui.value.downloading,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                )
                OutlinedTextField(
                    value = ui.value.country, onValueChange = vm::setCountry, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Land / Country code") }, singleLine = true,
                    enabled = !ui.value.downloading,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both flags must be false for a click to reach vm.search, so no second search
                    // starts while one runs.
                    Button(
                        onClick = vm::search, enabled = !ui.value.searching && !ui.value.downloading,
                        shape = buttonShape,
                    ) { Text("Search") }
                    // The 12 dp gap and the 24 dp spinner are composed only while searching;
                    // otherwise the row holds just the button.
                    if (ui.value.searching) {
                        Spacer(Modifier.width(12.dp))
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                }
            }
        }
    }
}
