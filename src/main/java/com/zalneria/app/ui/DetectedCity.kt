/*
 * Holds a city lookup's status with an optional place, defaulting to idle and empty.
 */
package com.zalneria.app.ui

import com.zalneria.app.net.Place

/** Result of the "detect my city" lookup. */
data class DetectedCity(
    val status: Status = Status.IDLE,
    val place: Place? = null,
) {
    enum class Status { IDLE, LOOKING, FOUND, OFFLINE, FAILED }
}
