/*
 * Formats distances, durations, speeds, paces and epoch times for display, always returning a
 * string. Speed and pace return an en-dash when the inputs cannot give a meaningful value.
 * Clock-style and pace strings use the US locale so their digits stay fixed, while the others
 * follow the default locale.
 */
package com.zalneria.app.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Shared display formatters. */
object Format {
    /** Meters -> "[...] m" or "[...] km". */
    fun distance(m: Double): String =
        if (m < 1000) "${m.toInt()} m" else String.format(Locale.getDefault(), "%.2f km", m / 1000)

    /** Meters -> "1234.5" (km with 1 dp, no unit). */
    fun km(m: Double): String = String.format(Locale.getDefault(), "%.1f", m / 1000)

    /** Milliseconds -> "m:ss" or "h:mm:ss". */
    fun duration(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // For example, 3,725,000 ms gives s=3725, h=1, m=2, sec=5, so "1:02:05".
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.US, "%d:%02d", m, sec)
    }

    /** Milliseconds -> "1h 5m" or "5m". */
    fun hoursMinutes(ms: Long): String {
        val m = ms / 60000
        val h = m / 60
        // Partial minutes are truncated: 3,959,999 ms is 65 whole minutes, giving "1h 5m".
        return if (h > 0) "${h}h ${m % 60}m" else "${m % 60}m"
    }

    /** (distance m, duration ms) -> "12.4 km/h" or an en-dash if undefined. */
    fun speedKmh(distanceM: Double, ms: Long): String {
        if (ms <= 0) return "\u2013"
        // Milliseconds become hours, so 5,000 m in 1,800,000 ms gives 5 / 0.5 = 10.0 km/h.
        val kmh = (distanceM / 1000) / (ms / 3_600_000.0)
        return String.format(Locale.getDefault(), "%.1f km/h", kmh)
    }

    /** (distance m, duration ms) -> "5:42 /km" pace, or an en-dash if undefined. */
    fun pace(distanceM: Double, ms: Long): String {
        // Under 10 m counts as undefined, which avoids huge paces from tiny distances.
        if (distanceM < 10 || ms <= 0) return "\u2013"
        val secPerKm = (ms / 1000.0) / (distanceM / 1000.0)
        // For example, 5,000 m in 1,710,000 ms gives 342 s/km, so "5:42 /km".
        return String.format(Locale.US, "%d:%02d /km", (secPerKm / 60).toInt(), (secPerKm % 60).toInt())
    }

    /** Epoch millis -> "Sat 14 Jun 2026, 08:30". */
    fun dateTime(t: Long): String =
        SimpleDateFormat("EEE d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(t))

    /** Epoch millis -> "14 Jun 2026". */
    fun date(t: Long): String =
        SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(t))
}
