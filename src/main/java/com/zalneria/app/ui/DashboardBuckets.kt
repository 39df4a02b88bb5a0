/*
 * Calendar arithmetic of the dashboard: the date range of a period stepped back by an offset, the
 * granularities each period offers, the title of a range, and the buckets a range splits into, each
 * with the totals of the tracks that start in it. Ranges follow the device's calendar and time
 * zone, and weeks begin on its first day of the week.
 */
package com.zalneria.app.ui

import com.zalneria.app.data.Track
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Epoch millis, start inclusive and end exclusive. */
data class DateRange(val start: Long, val end: Long) {
    operator fun contains(t: Long) = t >= start && t < end
}

/** One bar: its axis label, the title shown when it is selected, and the totals of its tracks. */
data class Bucket(val label: String, val title: String, val totals: Totals)

private fun field(g: Granularity) = when (g) {
    Granularity.HOUR -> Calendar.HOUR_OF_DAY
    Granularity.DAY -> Calendar.DAY_OF_MONTH
    Granularity.WEEK -> Calendar.WEEK_OF_YEAR
    Granularity.MONTH -> Calendar.MONTH
    Granularity.YEAR -> Calendar.YEAR
}

/** The start of the hour, day, week, month or year that holds [t]. */
private fun startOf(t: Long, g: Granularity): Calendar = Calendar.getInstance().apply {
    timeInMillis = t
    set(Calendar.MILLISECOND, 0); set(Calendar.SECOND, 0); set(Calendar.MINUTE, 0)
    if (g != Granularity.HOUR) set(Calendar.HOUR_OF_DAY, 0)
    when (g) {
        Granularity.WEEK -> add(Calendar.DAY_OF_MONTH, -((get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7))
        Granularity.MONTH -> set(Calendar.DAY_OF_MONTH, 1)
        Granularity.YEAR -> set(Calendar.DAY_OF_YEAR, 1)
        else -> {}
    }
}

private fun format(pattern: String, t: Long) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(t))

/** The range of [period] stepped back by -[offset] periods; ALL runs from the first track to now. */
fun periodRange(period: Period, offset: Int, tracks: List<Track>, now: Long = System.currentTimeMillis()): DateRange {
    if (period == Period.ALL) return DateRange(tracks.minOfOrNull { it.startTime } ?: now, now + 1)
    val g = Granularity.valueOf(period.name)
    val c = startOf(now, g).apply { add(field(g), offset) }
    val start = c.timeInMillis
    c.add(field(g), 1)
    return DateRange(start, c.timeInMillis)
}

/** Bucket sizes offered for [period]; the last one stands in when the stored choice doesn't fit. */
fun getGranularities(period: Period): List<Granularity> = when (period) {
    Period.DAY -> listOf(Granularity.HOUR)
    Period.WEEK -> listOf(Granularity.DAY)
    Period.MONTH -> listOf(Granularity.DAY, Granularity.WEEK)
    Period.YEAR -> listOf(Granularity.WEEK, Granularity.MONTH)
    Period.ALL -> listOf(Granularity.MONTH, Granularity.YEAR)
}

/** The period's label for the current one, else the dates of [range]. */
fun rangeTitle(period: Period, offset: Int, range: DateRange): String = when {
    offset == 0 || period == Period.ALL -> period.label
    period == Period.DAY -> Format.date(range.start)
    period == Period.WEEK -> format("d MMM", range.start) + " \u2013 " + Format.date(range.end - 1)
    period == Period.MONTH -> format("MMMM yyyy", range.start)
    else -> format("yyyy", range.start)
}

/** Splits [range] at [g] boundaries; each bucket totals the [tracks] that start in it. */
fun buckets(range: DateRange, g: Granularity, tracks: List<Track>): List<Bucket> {
    val (label, title) = when (g) {
        Granularity.HOUR -> "H" to "HH:mm"
        Granularity.DAY -> "d" to "EEE d MMM"
        Granularity.WEEK -> "d/M" to "'Week of' d MMM"
        Granularity.MONTH -> "MMM" to "MMMM yyyy"
        Granularity.YEAR -> "yyyy" to "yyyy"
    }
    val out = ArrayList<Bucket>()
    val c = startOf(range.start, g)
    var from = range.start
    while (from < range.end) {
        c.add(field(g), 1)
        val to = minOf(c.timeInMillis, range.end)
        val totals = tracks.filter { it.startTime >= from && it.startTime < to }.fold(Totals(), Totals::plus)
        out.add(Bucket(format(label, from), format(title, from), totals))
        from = to
    }
    return out
}
