/*
 * Time ranges, each with the label shown for it, up to all time.
 */
package com.zalneria.app.ui

enum class Period(val label: String) {
    DAY("Today"), WEEK("This week"), MONTH("This month"), YEAR("This year"), ALL("All time")
}
