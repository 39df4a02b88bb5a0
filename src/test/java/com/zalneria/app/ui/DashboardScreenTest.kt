/*
 * Dashboard tests. The two helpers write finished tracks straight into TrackDb and give local
 * midnight, so tracks can be placed in known hours, weeks and months. The test writes two tracks
 * today and one old run before both this week and this month. It then checks bar counts, found by
 * their content-description text, and the totals line for each period chip. It also checks the
 * previous/next buttons, the scrolling track list, and opening a listed track.
 */
package com.zalneria.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.zalneria.app.MainActivity
import com.zalneria.app.PlannerApp
import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.TrackDb
import com.zalneria.app.data.TrackPoint
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Writes a finished track the way a recording does: start, fixes, finish. */
internal fun TrackDb.write(a: ActivityType, start: Long, distM: Double, movingMs: Long, points: List<TrackPoint>? = null): Long {
    // startTrack returns the id that the points and the finish are stored under.
    val id = startTrack(a, start, null)
    (points ?: listOf(TrackPoint(start, 47.0, 11.0, 0.0, 1f, 0), TrackPoint(start + 1000, 47.001, 11.0, 0.0, 1f, 0)))
        .forEach { addPoint(id, it) }
    // The finish time is the start plus movingMs.
    finishTrack(id, start + movingMs, distM, movingMs)
    return id
}

/** Midnight of today. */
internal fun today(): Calendar = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val hour = 3_600_000L
    /**
     * Uses the default locale so the text matches the app's own date formatting.
     */
    private fun fmt(p: String, t: Long) = SimpleDateFormat(p, Locale.getDefault()).format(Date(t))
    /**
     * Matches nodes where any content description fully matches the pattern. "bar" plus the
     * pattern is only the matcher's name in failure messages.
     */
    private fun bars(re: String) = rule.onAllNodes(SemanticsMatcher("bar $re") { n ->
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { Regex(re).matches(it) } == true
    })
    private fun totals(text: String) = rule.onNodeWithText(text).assertExists()

    @Test
    fun periodsBucketsAndOpeningATrack() {
        rule.onNodeWithText("No tracks yet").assertExists()
        val c = today()
        val day = c.timeInMillis
        // Steps back to the first day of the week. With Monday first, a Wednesday steps back (4 -
        // 2 + 7) % 7 = 2 days and a Sunday (1 - 2 + 7) % 7 = 6.
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - c.firstDayOfWeek + 7) % 7))
        val week = c.timeInMillis
        val month = today().apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        val db = (rule.activity.application as PlannerApp).trackDb
        // At 01:00 and 03:00 today: 5 km in 30 min and 3 km in 20 min.
        db.write(ActivityType.CYCLING, day + hour, 5000.0, 30 * 60_000L)
        db.write(ActivityType.WALKING, day + 3 * hour, 3000.0, 20 * 60_000L)
        // Before both this week and this month.
        val old = minOf(week, month) - 14 * hour
        db.write(ActivityType.JOGGING, old, 7000.0, 40 * 60_000L)
        rule.waitForIdle()

        // This week: seven day bars and today's two tracks.
        rule.onAllNodesWithText("This week").assertCountEquals(2) // chip and title
        bars("[A-Z][a-z]{2} \\d{1,2} [A-Z][a-z]{2}").assertCountEquals(7)
        // 5 + 3 km and 30 + 20 minutes of moving time from today's two tracks.
        totals("8.0 km \u00b7 50m \u00b7 2 tracks")

        // Today hour by hour; the 01:00 bar holds the ride.
        rule.onNodeWithText("Today").performClick()
        bars("\\d\\d:00").assertCountEquals(24)
        totals("8.0 km \u00b7 50m \u00b7 2 tracks")
        // Tapping the 01:00 bar narrows the totals to that hour, which holds only the ride.
        rule.onNodeWithContentDescription("01:00").performClick()
        rule.onNodeWithText("01:00").assertExists()
        totals("5.0 km \u00b7 30m \u00b7 1 track")

        // This month day by day, then week by week.
        rule.onNodeWithText("This month").performClick()
        bars("[A-Z][a-z]{2} \\d{1,2} [A-Z][a-z]{2}")
            .assertCountEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH))
        totals("8.0 km \u00b7 50m \u00b7 2 tracks")
        rule.onNodeWithText("Week by week").performClick()
        bars("[A-Z][a-z]{2} \\d{1,2} [A-Z][a-z]{2}").assertCountEquals(0)
        // Week bars carry no day-bar label. The first is named after the month's first day.
        rule.onNodeWithContentDescription("Week of " + fmt("d MMM", month)).assertExists()

        // One month back holds only the old run; forward again stops at this month.
        rule.onNodeWithContentDescription("Next period").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Previous period").performClick()
        rule.onNodeWithText(fmt("MMMM yyyy", old)).assertExists()
        totals("7.0 km \u00b7 40m \u00b7 1 track")
        val list = rule.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("Jogging", substring = true))
        // The previous month lists only the old jogging run.
        rule.onNodeWithText("Walking", substring = true).assertDoesNotExist()
        // Scrolling back to the top brings the period header back.
        list.performScrollToIndex(0)
        rule.onNodeWithContentDescription("Next period").assertIsEnabled().performClick()
        totals("8.0 km \u00b7 50m \u00b7 2 tracks")

        // A tap on a listed track opens it.
        list.performScrollToNode(hasText("Cycling", substring = true))
        rule.onNodeWithText("Cycling", substring = true).performClick()
        rule.onNodeWithContentDescription("Delete track").assertExists()
        // The detail view shows the distance with two decimals, unlike the totals line's one.
        rule.onNodeWithText("5.00 km").assertExists()
    }
}
