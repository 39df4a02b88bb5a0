/*
 * Defines the activity kinds, each with a label, emoji and default speed in km/h. Cycling and both
 * drive types report showsSpeed, and from() turns a stored name back into a value.
 */
package com.zalneria.app.data

enum class ActivityType(
    val label: String,
    val emoji: String,
    val defaultSpeedKmh: Double,
    val shortLabel: String = label,
) {
    CYCLING("Cycling", "🚴", 18.0),
    JOGGING("Jogging", "🏃", 9.0),
    WALKING("Walking", "🚶", 5.0),
    /**
     * Only the two drive types set shortLabel; the others reuse their full label.
     */
    LONG_DRIVE_BIKE("Long Drive Bike", "🏍️", 60.0, shortLabel = "Motorbike"),
    LONG_DRIVE_CAR("Long Drive Car", "🚗", 70.0, shortLabel = "Car");

    val isDrive: Boolean get() = this == LONG_DRIVE_BIKE || this == LONG_DRIVE_CAR

    val showsSpeed: Boolean get() = this == CYCLING || isDrive

    companion object {
        // Unknown or missing names fall back to walking.
        fun from(name: String?) = entries.firstOrNull { it.name == name } ?: WALKING
    }
}
