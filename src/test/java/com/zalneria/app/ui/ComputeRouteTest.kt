/*
 * Tests computeRoute online through the stub router and offline on a road graph downloaded from
 * the stub, including the fallback from one to the other. setUp points the HTTP base at a fresh
 * stub and gives the active network the internet capability. It then builds a new AppViewModel,
 * and tearDown clears the property and stops the stub.
 */
package com.zalneria.app.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.zalneria.app.PlannerApp
import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.BBox
import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import com.zalneria.app.net.RoadNetworkDownloader
import com.zalneria.app.routing.LoopPlanner
import com.zalneria.app.routing.PlanningException
import com.zalneria.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ComputeRouteTest {
    private val app = ApplicationProvider.getApplicationContext<PlannerApp>()
    private lateinit var stub: StubServer
    private lateinit var vm: AppViewModel
    // Two points on the stub's streets, drawn as a loop.
    private val pts = listOf(LatLon(51.3936, -0.6071), LatLon(51.4002, -0.5995), LatLon(51.3936, -0.6071))
    private val walk = PlannerUi(activity = ActivityType.WALKING)

    @Before fun setUp() {
        stub = StubServer.start(0)
        System.setProperty("planner.http.base", "http://127.0.0.1:${stub.port()}")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        vm = AppViewModel(app)
    }

    @After fun tearDown() { System.clearProperty("planner.http.base"); stub.stop() }

    @Test fun routesOnlineThroughTheRouter() {
        // computeRoute suspends, so it is run blocking. It returns a Result, which getOrThrow
        // unwraps.
        val r = runBlocking { computeRoute(vm, walk, pts) }.getOrThrow()
        assertTrue(r.online)
        assertTrue(r.distanceM > 1000)
    }

    @Test fun routesOfflineOnTheAreaNetwork() {
        vm.setMapSource(MapSource.OFFLINE)
        // With no offline network loaded, the failure is returned inside the Result as a
        // PlanningException, not thrown.
        assertTrue(runBlocking { computeRoute(vm, walk, pts) }.exceptionOrNull() is PlanningException)
        val file = File(app.filesDir, "t.graph")
        // The planner is set directly from a fresh download of the stub's box, skipping any stored
        // area.
        vm.loopPlanner = LoopPlanner(RoadNetworkDownloader.download(BBox(51.391, -0.611, 51.4085, -0.5858), file))
        val r = runBlocking { computeRoute(vm, walk, pts) }.getOrThrow()
        assertFalse(r.online)
        // The route starts within 100 m of the drawn point, since it begins on the nearest usable
        // road.
        assertTrue(Geo.distance(r.points.first(), pts[0]) < 100 && r.distanceM > 1000)
        // Online, a router that cannot be reached falls back to the offline network.
        vm.setMapSource(MapSource.AUTO)
        // Port 1 on loopback is where the test expects no router to answer.
        System.setProperty("planner.http.base", "http://127.0.0.1:1")
        assertFalse(runBlocking { computeRoute(vm, walk, pts) }.getOrThrow().online)
    }
}
