package com.zalneria.app.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.children
import com.zalneria.app.MainActivity
import com.zalneria.app.PlannerApp
import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.FixedPixelCircle
import org.mapsforge.map.layer.overlay.Polyline
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun mapView(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { mapView(it) }

    @Test
    fun statsReplayAndDelete() {
        val t0 = today().timeInMillis + 3_600_000L
        // Every 5 s about 55.6 m north; altitude 100, 110, 105 climbs 10 m; top 8 m/s.
        val points = listOf(
            TrackPoint(t0, 47.0, 11.0, 100.0, 5f, 0),
            TrackPoint(t0 + 5000, 47.0005, 11.0, 110.0, 8f, 0),
            TrackPoint(t0 + 10000, 47.001, 11.0, 105.0, 6f, 0),
        )
        val db = (rule.activity.application as PlannerApp).trackDb
        val id = db.write(ActivityType.CYCLING, t0, 100.0, 10_000L, points)
        rule.waitForIdle()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Cycling", substring = true))
        rule.onNodeWithText("Cycling", substring = true).performClick()

        for (s in listOf("\uD83D\uDEB4 Cycling", Format.dateTime(t0), "100 m", "0:10", "36.0 km/h", "28.8 km/h", "10 m"))
            rule.onNodeWithText(s).assertExists()

        rule.onNodeWithText("Replay 0:00 / 0:10 \u00b7 0 m").assertExists()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(7500f) }
        rule.onNodeWithText("Replay 0:07 / 0:10 \u00b7 55 m").assertExists()
        val layers = mapView(rule.activity.window.decorView)!!.layerManager.layers
        val marker = layers.filterIsInstance<FixedPixelCircle>().single().position
        assertEquals(47.00075, marker.latitude, 1e-9)
        // Route, track, done: the part done reaches the second fix.
        assertEquals(2, layers.filterIsInstance<Polyline>()[2].latLongs.size)

        rule.onNodeWithContentDescription("Delete track").performClick()
        assertNotNull(db.track(id))
        rule.onNodeWithText("Delete").performClick()
        rule.waitForIdle()
        assertNull(db.track(id))
        rule.onNodeWithText("No tracks yet").assertExists()
    }
}
