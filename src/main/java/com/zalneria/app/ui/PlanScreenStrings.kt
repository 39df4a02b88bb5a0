/*
 * Holds the plan screen's fixed texts that its parts share.
 */
package com.zalneria.app.ui

internal object PlanScreenStrings {
    /** Label of the offline prompt's confirm button. */
    const val OFFLINE_CONFIRM_BUTTON = "Use offline map"
}
