/*
 * Maps OSM highway tag values to small integer road classes and groups those classes into
 * major-road and path-like sets.
 */
package com.zalneria.app.routing

/** Numeric `highway=*` classes used as edge attributes. */
object HwClass {
    const val PRIMARY = 1; const val SECONDARY = 2; const val TERTIARY = 3
    const val UNCLASSIFIED = 4; const val RESIDENTIAL = 5; const val LIVING_STREET = 6
    const val SERVICE = 7; const val TRACK = 8; const val PATH = 9
    const val FOOTWAY = 10; const val CYCLEWAY = 11; const val STEPS = 12
    const val MOTORWAY = 13; const val TRUNK = 14

    /**
     * Link variants share their parent's code; any unlisted tag yields 0, which neither isMajor
     * nor isPath accepts.
     */
    fun fromTag(hw: String): Int = when (hw) {
        "motorway", "motorway_link" -> MOTORWAY
        "trunk", "trunk_link" -> TRUNK
        "primary", "primary_link" -> PRIMARY
        "secondary", "secondary_link" -> SECONDARY
        "tertiary", "tertiary_link" -> TERTIARY
        "unclassified", "road" -> UNCLASSIFIED
        "residential" -> RESIDENTIAL
        "living_street" -> LIVING_STREET
        "service" -> SERVICE
        "track" -> TRACK
        "path", "bridleway" -> PATH
        "footway", "pedestrian" -> FOOTWAY
        "cycleway" -> CYCLEWAY
        "steps" -> STEPS
        else -> 0
    }

    /**
     * MOTORWAY and TRUNK are 13 and 14, outside the contiguous 1..3 range, so they are checked
     * separately.
     */
    fun isMajor(c: Int): Boolean = c in PRIMARY..TERTIARY || c == MOTORWAY || c == TRUNK
    /**
     * Range 8..12 covers TRACK, PATH, FOOTWAY, CYCLEWAY and STEPS.
     */
    fun isPath(c: Int): Boolean = c in TRACK..STEPS
}
