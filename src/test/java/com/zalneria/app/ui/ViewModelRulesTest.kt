package com.zalneria.app.ui

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.zalneria.app.PlannerApp
import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.Area
import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The planner's target rules in the view model, and following the position while offline. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app = ApplicationProvider.getApplicationContext<PlannerApp>()
    private val vm = AppViewModel(app)
    private val p get() = vm.planner.value

    @Test
    fun setActivityResetsTargetsOnlyBetweenFamilies() {
        vm.setDistance(7.0); vm.setMinutes(50)
        vm.setActivity(ActivityType.JOGGING)
        assertEquals(listOf(7.0, 50.0, 9.0), listOf(p.distanceKm, p.minutes.toDouble(), p.speedKmh))
        vm.setActivity(ActivityType.LONG_DRIVE_CAR)
        assertEquals(listOf(100.0, 120.0, 70.0), listOf(p.distanceKm, p.minutes.toDouble(), p.speedKmh))
        vm.setActivity(ActivityType.CYCLING)
        assertEquals(listOf(20.0, 45.0, 18.0), listOf(p.distanceKm, p.minutes.toDouble(), p.speedKmh))
        vm.setActivity(ActivityType.LONG_DRIVE_BIKE); vm.setActivity(ActivityType.WALKING)
        assertEquals(5.0, p.distanceKm, 0.0)
    }

    @Test
    fun clampsFollowTheActivity() {
        vm.setDistance(0.1); assertEquals(0.5, p.distanceKm, 0.0)
        vm.setDistance(500.0); assertEquals(300.0, p.distanceKm, 0.0)
        vm.setMinutes(1); assertEquals(5, p.minutes)
        vm.setMinutes(1000); assertEquals(600, p.minutes)
        vm.setSpeed(1.0); assertEquals(2.0, p.speedKmh, 0.0)
        vm.setSpeed(100.0); assertEquals(50.0, p.speedKmh, 0.0)
        vm.setActivity(ActivityType.LONG_DRIVE_CAR)
        vm.setDistance(2000.0); assertEquals(1000.0, p.distanceKm, 0.0)
        vm.setSpeed(200.0); assertEquals(130.0, p.speedKmh, 0.0)
    }

    @Test
    fun targetMetersByDistanceOrTime() {
        assertEquals(5000.0, vm.targetMeters(), 1e-9)
        vm.setMode(TargetMode.TIME); vm.setSpeed(12.0); vm.setMinutes(45)
        assertEquals(9000.0, vm.targetMeters(), 1e-9)
    }

    @Test
    fun offlineAPositionInsideASavedMapFileGetsANewAreaNamedNearIt() {
        val map = File(app.filesDir, "gb.map").also { File("stubs/data/maps/europe/great-britain.map").copyTo(it) }
        val far = LatLon(51.0, -0.6)
        app.areaStore.upsert(Area("src", "Src", "United Kingdom", far, Geo.bboxAround(far, 1000.0),
            File(app.filesDir, "src.graph").path, map.path, null, null, 0))
        vm.followLocation(LatLon(51.4011, -0.6004))
        repeat(300) { if (app.areaStore.areas.value.size < 2) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        val made = app.areaStore.areas.value.last()
        assertEquals("Near 51.401, -0.600", made.name)
        assertEquals(listOf("United Kingdom", map.path), listOf(made.country, made.mapFile))
        assertEquals(made.id, app.areaStore.activeId.value)
    }

    @Test
    fun aRoadBuildIsMarkedBeforeItsCoroutineRuns() {
        // download() calls buildRoadsFromMap from its own coroutine, so the build's coroutine only
        // runs later; the area collector's call for the same area must already find it marked.
        val junk = File(app.filesDir, "junk.map").apply { writeText("not a map") }
        val at = LatLon(51.4, -0.6)
        val area = Area("a", "A", "United Kingdom", at, Geo.bboxAround(at, 1000.0), File(app.filesDir, "a.graph").path, junk.path, null, null, 0)
        var marked = false
        vm.viewModelScope.launch { vm.buildRoadsFromMap(area); marked = area.id in vm.roadRetry.value }
        assertTrue(marked)
    }
}
