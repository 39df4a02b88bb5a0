/*
 * Keeps the theme choice in private preferences and mirrors it in a state flow, so observers see
 * every change made through set.
 */
package com.zalneria.app.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Persists the user's theme choice and exposes it as a hot flow. */
class ThemeSettings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("planner", Context.MODE_PRIVATE)
    /**
     * A missing or unknown stored name makes valueOf throw, so runCatching yields DARK.
     */
    private val _mode = MutableStateFlow(
        runCatching { ThemeMode.valueOf(prefs.getString(KEY, null) ?: "") }
            .getOrDefault(ThemeMode.DARK)
    )
    val mode: StateFlow<ThemeMode> = _mode

    fun set(m: ThemeMode) {
        // apply writes asynchronously, so the flow updates without waiting for disk.
        prefs.edit().putString(KEY, m.name).apply()
        _mode.value = m
    }
    /**
     * For example, DARK becomes LIGHT, then SYSTEM.
     */
    fun cycle() = set(_mode.value.next())

    private companion object {
        const val KEY = "theme"
    }
}
