/*
 * Lists the bucket sizes for grouping a time range, each with a long and a short label.
 */
package com.zalneria.app.ui

/** Bucket size for grouping a time range. */
enum class Granularity(val label: String, val short: String) {
    HOUR("Hour by hour", "Hour"),
    DAY("Day by day", "Day"),
    WEEK("Week by week", "Week"),
    MONTH("Month by month", "Month"),
    YEAR("Year by year", "Year"),
}
