/*
 * Wraps the view model as a no-argument function that calls acceptOffline.
 */
package com.zalneria.app.ui

/** Function reference to [AppViewModel.acceptOffline]. */
internal class AcceptOfflineRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.acceptOffline()
}
