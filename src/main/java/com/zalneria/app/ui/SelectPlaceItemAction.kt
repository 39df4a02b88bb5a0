/*
 * Captures a place so that invoking this action hands it to vm.select.
 */
package com.zalneria.app.ui

import com.zalneria.app.net.Place

internal class SelectPlaceItemAction(
    private val vm: AppViewModel,
    private val place: Place,
) : () -> Unit {
    override fun invoke() = vm.select(place)
}
