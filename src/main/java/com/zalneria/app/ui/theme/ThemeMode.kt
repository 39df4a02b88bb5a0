/*
 * Theme choices with display labels, cycled in a fixed loop.
 */
package com.zalneria.app.ui.theme

enum class ThemeMode(val label: String) {
    DARK("Dark"),
    LIGHT("Light"),
    SYSTEM("System");

    /**
     * SYSTEM wraps back to DARK.
     */
    fun next(): ThemeMode = when (this) {
        DARK -> LIGHT
        LIGHT -> SYSTEM
        SYSTEM -> DARK
    }
}
