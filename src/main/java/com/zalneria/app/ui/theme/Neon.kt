/*
 * Shared Compose color constants: opaque accents plus a dark background and text pair.
 */
package com.zalneria.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Accent palette used across the app. */
object Neon {
    /**
     * Color takes ARGB here; leading FF means fully opaque.
     */
    val cyan = Color(0xFF00E5FF)
    val violet = Color(0xFF7C4DFF)
    val pink = Color(0xFFFF5C8A)
    val Orange = Color(0xFFFF9100)
    val RecordRed = Color(0xFFFF3B4E)

    /** Dark background and the text color shown on it. */
    val night = Color(0xFF0A0E14)
    val nightText = Color(0xFFE6EDF7)
}
