/*
 * On disposal, stops location updates on the view model, but only when the effect was created with
 * no areas.
 */
package com.zalneria.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class AreasScreenDisposer(
    private val noAreas: Boolean,
    private val vm: AppViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        if (noAreas) vm.stopLocation()
    }
}
