/*
 * Returns whatever area the view model's area store currently reports as active, possibly null.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Area

class ActiveAreaCombiner(
    private val viewModel: AppViewModel,
) {
    suspend operator fun invoke(areas: List<Area>, selectedAreaId: String?): Area? {
        return viewModel.areaStore.active()
    }
}
