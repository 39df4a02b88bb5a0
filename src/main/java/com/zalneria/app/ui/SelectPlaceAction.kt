/*
 * Wraps a fixed place as a no-argument callback that passes it to vm.select.
 */
package com.zalneria.app.ui

import com.zalneria.app.net.Place

internal class SelectPlaceAction(
    private val vm: AppViewModel,
    private val place: Place,
) : () -> Unit {
    override fun invoke() = vm.select(place)
}
