/*
 * Drives recording end to end through MainActivity with the location permission already granted,
 * so the app opens on Plan & Go. fix() feeds simulated GPS positions through the shadow
 * LocationManager, with a per-test clock that advances each fix's time stamps. The first test runs
 * Go, Pause, Resume and Stop, and checks the foreground service, map following, distance, moving
 * time, stored segments and the track screen that opens afterwards. The second checks that a
 * recording stopped with a single point leaves no track.
 */
package com.zalneria.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.zalneria.app.ui.TrackData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp") // room for the plan controls and the recording panel
class RecorderTest {
    // Location is granted before MainActivity starts, so it opens on Plan & Go.
    @get:Rule(order = 0) val location = TestRule { base, _ ->
        object : Statement() {
            // Granting before base.evaluate means the grant lands before the order-1 compose rule
            // launches the activity.
            override fun evaluate() {
                shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                base.evaluate()
            }
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read from the running activity, so each test uses its own application instance.
     */
    private val app get() = rule.activity.application as PlannerApp
    /**
     * A new test instance starts this at 0; each fix adds its dt, so the time stamps only increase
     * within a test.
     */
    private var clock = 0L

    /**
     * A depth-first search of the view tree that returns the first MapView found, or null.
     */
    private fun mapView(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { mapView(it) }

    /** A GPS fix [dt] ms after the last one, [north] steps of 0.0005° (55.6 m) north of 47°N 11°E. */
    private fun fix(north: Int, dt: Long = 3000) {
        // With the default dt, fix(0) then fix(1) put the clock at 3000 then 6000 ms and the
        // latitude at 47.0 then 47.0005.
        clock += dt
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.0 + north * 0.0005; longitude = 11.0; altitude = 500.0; speed = 2f; bearing = 10f
            time = 1_700_000_000_000 + clock; elapsedRealtimeNanos = clock * 1_000_000
        }
        // The simulated location is delivered to listeners; idling the main looper runs their
        // callbacks and waitForIdle lets Compose catch up.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    @Test
    fun goPauseResumeStopKeepsTheTrackAndOpensIt() {
        // Go starts RecordingService; the test builds and creates that service from the same
        // intent to check its foreground notification icon.
        rule.onNodeWithText("Go").performClick()
        // The recording runs its foreground service, which shows the notification.
        val intent = shadowOf(app).nextStartedService
        assertEquals(RecordingService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(RecordingService::class.java, intent).create().get()
        assertEquals(R.drawable.ic_notification, shadowOf(service).lastForegroundNotification.smallIcon.resId)

        // Three fixes 3 s apart fall in the first segment.
        fix(0); fix(1); fix(2)
        rule.onNodeWithText("Pause").performClick()
        // Fix 9 arrives while paused; the six stored points checked later show it was dropped.
        fix(9) // not recorded while paused
        rule.onNodeWithText("Resume").performClick()
        // After Resume, the first fix comes 30 s later and begins segment 1.
        fix(4, 30_000); fix(5)
        // The map follows the position heading-up, until the user moves it.
        val map = mapView(rule.activity.window.decorView)!!
        // The centre is the last fix: 47.0 + 5 × 0.0005 = 47.0025. A rotation of -10° is the
        // negative of the fix bearing of 10°.
        assertEquals(47.0025, map.model.mapViewPosition.center.latitude, 1e-9)
        assertEquals(-10f, map.mapRotation.degrees)
        // A down and a move 60 px away count as a user drag; after it, fix 6 (47.003) no longer
        // recentres the map.
        for ((a, xy) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 160f))
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, xy, xy, 0))
        fix(6, 17_000)
        assertNotEquals(47.003, map.model.mapViewPosition.center.latitude, 1e-9)
        // The second Polyline layer holds all six recorded points: north steps 0, 1, 2, 4, 5, 6.
        assertEquals(6, map.layerManager.layers.filterIsInstance<Polyline>()[1].latLongs.size)
        // 4 steps of 55.6 m; 3 + 3 s, 1 s for the new segment, 3 s, 1 s for the 17 s gap.
        rule.onNodeWithText("222 m").assertExists()
        rule.onNodeWithText("0:11").assertExists()

        rule.onNodeWithText("Stop").performClick()
        rule.waitForIdle()
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        val track = app.trackDb.tracks().single()
        val points = app.trackDb.points(track.id)
        // Pause ends a segment, so the three points after Resume are segment 1.
        assertEquals(listOf(0, 0, 0, 1, 1, 1), points.map { it.segment })
        // Rebuilding TrackData from the stored points must give the same moving time and distance
        // that were saved with the track.
        val data = TrackData(track, points)
        assertEquals(11_000L, track.movingMs)
        assertEquals(data.total, track.movingMs)
        assertEquals(data.cumDist.last(), track.distanceM, 1e-6)
        // The track screen is open.
        rule.onNodeWithText("Replay 0:00 / 0:11 \u00b7 0 m").assertExists()
    }

    /**
     * trackId is set as soon as Go is pressed, so the test can check afterwards that the one-point
     * track was deleted on Stop.
     */
    @Test
    fun aRecordingStoppedWithOnePointLeavesNoTrack() {
        rule.onNodeWithText("Go").performClick()
        val id = app.recorder.trackId!!
        fix(0)
        rule.onNodeWithText("Stop").performClick()
        rule.onNodeWithText("Go").assertExists()
        assertNull(app.trackDb.track(id))
        assertTrue(app.trackDb.tracks().isEmpty())
    }
}
