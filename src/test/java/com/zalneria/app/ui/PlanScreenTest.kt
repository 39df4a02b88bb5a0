package com.zalneria.app.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zalneria.app.MainActivity
import com.zalneria.app.PlannerApp
import com.zalneria.app.data.Area
import com.zalneria.app.data.BBox
import com.zalneria.app.data.LatLon
import com.zalneria.app.diagnostics.Diagnostics
import com.zalneria.app.map.MapController
import com.zalneria.app.map.RoadLayer
import com.zalneria.app.net.RoadNetworkDownloader
import com.zalneria.stubs.StubServer
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.overlay.FixedPixelCircle
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The Plan & Go jobs, on the screen as MainActivity shows it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PlanScreenTest {
    private val app = ApplicationProvider.getApplicationContext<PlannerApp>()
    private lateinit var stub: StubServer
    @get:Rule(order = -1) val name = TestName()

    // Before the activity starts: the stub server, a connection, location granted with GPS on.
    @get:Rule(order = 0) val setup = object : ExternalResource() {
        override fun before() {
            if (name.methodName == "buildsTheActiveAreasRoadsAtStart") {
                app.areaStore.upsert(area("m", town, File(app.filesDir, "m.graph").path, mapFile())); app.areaStore.setActive("m")
            }
            stub = StubServer.start(0)
            System.setProperty("planner.http.base", "http://127.0.0.1:${stub.port()}")
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            shadowOf(app.getSystemService(LocationManager::class.java)!!).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        override fun after() { System.clearProperty("planner.http.base"); stub.stop() }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val town = BBox(51.391, -0.611, 51.4085, -0.5858)

    private var fixes = 0L
    // Fixes 10 s apart, as the 2 s interval LocationProvider asks for lets through.
    private fun at(lat: Double, lon: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)!!).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = ++fixes * 10_000_000_000L
            })
        rule.waitForIdle()
    }
    private fun until(c: () -> Boolean) { rule.waitUntil(30_000, c); rule.waitForIdle() }
    // Chips may lie outside the scrolled row, so clicks go through the click action.
    private fun click(text: String) { rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }
    private fun graph(name: String) = File(app.filesDir, name).also { RoadNetworkDownloader.download(town, it) }.path
    private fun mapFile() = File(app.filesDir, "gb.map").also { File("stubs/data/maps/europe/great-britain.map").copyTo(it) }.path
    private fun area(id: String, box: BBox, graph: String, map: String? = null, drive: String? = null) =
        Area(id, id, "United Kingdom", box.center, box, graph, map, null, null, 0L, drive)
    private fun plan(): PlannerUi { click("Plan"); until { !vm.planner.value.planning }; return vm.planner.value }
    private fun shown(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    private fun mapView(v: View = rule.activity.window.decorView): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { mapView(it) }
    private fun layers(): List<Layer> = mapView()!!.layerManager.layers.toList()
    // MapController's tap layer, as a tap on the map reaches it.
    private fun tap(lat: Double, lon: Double) {
        layers().first { it.javaClass.enclosingClass == MapController::class.java && it.javaClass.isAnonymousClass }
            .onTap(LatLong(lat, lon), null, null)
        until { !vm.planner.value.planning }
    }

    @Test fun plansALoopOnlineOrOffline() {
        at(51.4001, -0.5995)
        click("Offline")
        plan(); shown("No internet and no offline map.")
        app.areaStore.upsert(area("b", town, File(app.filesDir, "b.graph").path)); app.areaStore.setActive("b")
        until { vm.graph.value is GraphState.Failed }
        shown("Could not load the road network: ")
        plan(); shown("The offline road network is still loading.")
        app.areaStore.upsert(area("a", town, graph("a.graph"))); app.areaStore.setActive("a")
        until { vm.graph.value is GraphState.Ready }
        click("\uD83C\uDFC3 Jogging")
        rule.onNodeWithContentDescription("Less distance").performSemanticsAction(SemanticsActions.OnClick)
        val off = plan().route!!
        assertFalse(off.online)
        assertEquals(4000.0, off.targetM, 1.0)
        assertTrue(abs(off.distanceM / 4000 - 1) < 0.5)
        shown("of 4.00 km \u00b7 offline")
        click("Auto")
        val on = plan().route!!
        assertTrue(on.online && abs(on.distanceM / 4000 - 1) < 0.5)
        // The router fails: the offline network answers with a notice.
        System.setProperty("planner.http.base", "http://127.0.0.1:1")
        assertFalse(plan().route!!.online)
        shown("Online routing unavailable \u2013 offline route")
        click("Offline")
        at(51.6, -0.3)
        assertNull(plan().route)
        shown("No usable road or path within 1.5 km")
    }

    @Test fun buildsTheActiveAreasRoadsAtStart() {
        // The active area has its map file but no road file when MainActivity starts.
        until { (vm.graph.value as? GraphState.Ready)?.areaId == "m" }
        assertTrue(File(app.filesDir, "m.graph").exists())
        assertTrue(Diagnostics.crashFiles().isEmpty())
    }

    @Test fun drawsARouteAlongTheRoads() {
        at(51.3936, -0.6071)
        click("Draw")
        tap(51.4002, -0.5995)
        val loop = vm.planner.value.route!!
        assertTrue(loop.online && loop.points.size > 3)
        assertEquals(3, layers().filterIsInstance<FixedPixelCircle>().size)  // position and two points
        click("Loop")
        until { !vm.planner.value.planning }
        assertTrue(vm.planner.value.route!!.distanceM < loop.distanceM * 0.7)
        tap(51.4047, -0.6035)
        click("Undo")
        until { !vm.planner.value.planning }
        assertEquals(2, vm.planner.value.drawPoints.size)
        click("Done")
        assertFalse(vm.planner.value.drawing)
        assertTrue(vm.planner.value.route != null)
        shown("Clear")
        click("Draw"); tap(51.4002, -0.5995); click("Cancel")
        assertNull(vm.planner.value.route)
        assertTrue(layers().filterIsInstance<Polyline>()[0].latLongs.isEmpty())
    }

    @Test fun followsThePositionIntoAreas() {
        val map = mapFile()
        app.areaStore.upsert(area("a", BBox(51.391, -0.611, 51.392, -0.61), File(app.filesDir, "a.graph").path, map))
        app.areaStore.upsert(area("b", BBox(51.44, -0.61, 51.46, -0.59), File(app.filesDir, "b.graph").path))
        at(51.45, -0.6)
        until { app.areaStore.activeId.value == "b" }
        // Outside every area, inside a's map file: an area is made here and its roads built.
        at(51.403, -0.595)
        until { (vm.graph.value as? GraphState.Ready)?.areaId?.startsWith("auto-") == true }
        val made = app.areaStore.active()!!
        assertEquals("Ashcombe", made.name)
        assertEquals(map, made.mapFile)
        assertTrue(made.bbox.contains(LatLon(51.403, -0.595)))
    }

    @Test fun showsTheMapForTheSourceAndActivity() {
        val g = graph("a.graph")
        app.areaStore.upsert(area("a", town, g, drive = g)); app.areaStore.setActive("a")
        at(51.4001, -0.5995)
        until { vm.graph.value is GraphState.Ready }
        // Online: tiles only, fetched from the stand-in tile server.
        assertEquals(1, layers().filterIsInstance<TileDownloadLayer>().size)
        until { stub.tilesServed() > 0 }
        assertTrue(layers().none { it is RoadLayer || it is TileRendererLayer })
        val online = layers().filterIsInstance<TileDownloadLayer>().single()
        click("Offline")
        assertEquals(1, layers().filterIsInstance<RoadLayer>().size)
        assertTrue(layers().none { it is TileDownloadLayer })
        // The online layer's download threads end once it is switched off.
        val threads = TileDownloadLayer::class.java.getDeclaredField("tileDownloadThreads")
            .apply { isAccessible = true }.get(online) as Array<*>
        threads.forEach { (it as Thread).join(5000); assertFalse(it.isAlive) }
        click("\uD83D\uDE97 Car")
        until { layers().filterIsInstance<RoadLayer>().size == 2 }
        // A map file that can't be opened leaves both road graphs shown.
        app.areaStore.upsert(area("a", town, g, File(app.filesDir, "bad.map").apply { writeText("no map") }.path, g))
        rule.waitForIdle()
        assertEquals(2, layers().filterIsInstance<RoadLayer>().size)
        // A map file replaces both road graphs.
        app.areaStore.upsert(area("a", town, g, mapFile(), g))
        until { layers().any { it is TileRendererLayer } }
        assertTrue(layers().none { it is RoadLayer })
        click("Auto")
        assertTrue(layers().none { it is TileRendererLayer })
        click("Offline map\u2026")
        click(PlanScreenStrings.OFFLINE_CONFIRM_BUTTON)
        assertTrue(layers().any { it is TileRendererLayer } && layers().none { it is TileDownloadLayer })
        val me = layers().filterIsInstance<FixedPixelCircle>().single().position
        assertEquals(51.4001, me.latitude, 1e-9)
        click("\uD83D\uDEB6 Walking")
        plan()
        assertEquals(vm.planner.value.route!!.points.size, layers().filterIsInstance<Polyline>()[0].latLongs.size)
    }
}
