/*
 * Checks data rules directly against the Robolectric application's filesDir. The tests cover
 * AreaStore ordering, persistence and active-area fallback, map-file deletion only when no other
 * area uses the file, and tolerance of a malformed areas.json. They cover TrackDb dropping
 * one-point tracks, finishing dangling tracks except the recorded one, and rounding route
 * coordinates. They also check Geo measures within metre tolerances and Diagnostics error
 * counting.
 */
package com.zalneria.app.data

import androidx.test.core.app.ApplicationProvider
import com.zalneria.app.PlannerApp
import com.zalneria.app.diagnostics.Diagnostics
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the area store, the track database, Geo and Diagnostics. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val app = ApplicationProvider.getApplicationContext<PlannerApp>()
    private val here = LatLon(51.4, -0.6)

    /**
     * Builds an area whose name is its id, with a graph path under filesDir and an optional map
     * file path.
     */
    private fun area(id: String, map: String? = null) = Area(
        id, id, "United Kingdom", here, Geo.bboxAround(here, 1000.0),
        File(app.filesDir, "$id.graph").absolutePath, map, null, null, 0L,
    )

    @Test
    fun areaStoreOrderActiveFallbackAndSharedMapFile() {
        val map = File(app.filesDir, "shared.map").apply { writeText("map") }
        val store = AreaStore(app)
        // Upserting "a" again moves it after "b", and a new AreaStore instance reads back the same
        // order, so the order is persisted.
        store.upsert(area("a", map.path)); store.upsert(area("b", map.path)); store.upsert(area("a", map.path))
        assertEquals(listOf("b", "a"), store.areas.value.map { it.id })
        assertEquals(listOf("b", "a"), AreaStore(app).areas.value.map { it.id })
        // An unknown active id falls back to "b", the first area in the list.
        store.setActive("gone")
        assertEquals("b", store.active()?.id)

        // Deleting the active area moves the active id to the remaining one. The shared map file
        // is removed only with the last area that uses it.
        store.setActive("b")
        store.delete(store.areas.value.first { it.id == "b" })
        assertTrue("a map file another area uses stays", map.exists())
        assertEquals("a", store.activeId.value)
        store.delete(store.areas.value.single())
        assertFalse(map.exists())
        assertNull(store.active())

        // An entry without the other fields makes the store load empty rather than throw.
        File(app.filesDir, "areas.json").writeText("[{\"id\":\"x\"}]")
        assertTrue(AreaStore(app).areas.value.isEmpty())
    }

    @Test
    fun trackDbDropsShortTracksAndFinalizesAllButTheRecordedOne() {
        val db = TrackDb(app)
        val short = db.startTrack(ActivityType.WALKING, 1000, null)
        db.addPoint(short, TrackPoint(1000, 51.4, -0.6, 0.0, 1f, 0))
        db.finishTrack(short, 2000, 0.0, 0)
        assertNull(db.track(short))

        val route = listOf(LatLon(51.4, -0.6), LatLon(51.41234567, -0.61))
        val open = db.startTrack(ActivityType.CYCLING, 3000, route)
        val recording = db.startTrack(ActivityType.WALKING, 4000, null)
        for (id in listOf(open, recording)) for (i in 0..1) db.addPoint(id, TrackPoint(5000L + i * 1000, 51.4, -0.6 + i * 1e-3, 0.0, 1f, 0))
        db.updateProgress(open, 69.0, 1000)
        db.finalizeDangling(recording)
        // tracks() lists only "open", while "recording" still exists with no end time.
        assertEquals(listOf(open), db.tracks().map { it.id })
        // The end time becomes the last point's time: 5000 + 1 × 1000 = 6000. The distance comes
        // from updateProgress.
        assertEquals(6000L, db.track(open)?.endTime)
        assertEquals(69.0, db.tracks().single().distanceM, 0.0)
        assertNull(db.track(recording)?.endTime)
        // Stored routes are rounded to six decimals: 51.41234567 reads back as 51.412346.
        assertEquals(LatLon(51.412346, -0.61), db.track(open)?.plannedRoute?.last())
        assertEquals(route.first(), TrackDb.decode(TrackDb.encode(route)).first())
    }

    @Test
    fun geoDistanceBearingAndBoxes() {
        // One degree of latitude at the equator is about 111 195 m; due east gives a bearing of
        // exactly 90°.
        assertEquals(111_195.0, Geo.distance(LatLon(0.0, 0.0), LatLon(1.0, 0.0)), 1.0)
        assertEquals(90.0, Geo.bearing(LatLon(0.0, 0.0), LatLon(0.0, 1.0)), 1e-9)
        val east = Geo.destination(here, 90.0, 5000.0)
        assertEquals(5000.0, Geo.distance(here, east), 0.5)
        val box = Geo.bboxAround(here, 5000.0)
        // The box reaches 5000 m north of the centre, so a point 5100 m north lies outside it.
        assertTrue(box.contains(here) && !box.contains(Geo.destination(here, 0.0, 5100.0)))
        assertEquals(5000.0, Geo.distance(here, LatLon(box.north, here.lon)), 0.5)
        // The length sums each leg: 1000 m out plus 1000 m back.
        assertEquals(2000.0, Geo.length(listOf(here, Geo.destination(here, 0.0, 1000.0), here)), 0.5)
    }

    @Test
    fun diagnosticsCountsErrorsNotInfoOrStackLinesAndClears() {
        // Diagnostics is process-wide, so it is cleared before counting. Two error calls count as
        // 2 whatever their stack traces, and info does not count.
        Diagnostics.clear()
        Diagnostics.error("a", "first", IllegalStateException("x"))
        Diagnostics.info("b", "not an error")
        Diagnostics.error("c", null, RuntimeException("y"))
        assertEquals(2, Diagnostics.errorCount())
        Diagnostics.clear()
        assertEquals(0, Diagnostics.errorCount())
    }
}
