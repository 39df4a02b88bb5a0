/*
 * UI tests for the offline-maps screen. They run MainActivity under Robolectric against a
 * StubServer whose address is set as the HTTP base before each test opens the "Offline maps" tab.
 * Lookups and downloads finish off the main thread. So waitFor keeps advancing the main looper
 * until the expected state or text shows, and fails after 60 s. The tests cover place search,
 * choosing a map and radii, roads-only and detailed-map downloads with cancel and retry, and
 * managing stored areas that share one map file.
 */
package com.zalneria.app.ui

import android.app.DownloadManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.zalneria.app.MainActivity
import com.zalneria.app.PlannerApp
import com.zalneria.app.data.Area
import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import com.zalneria.app.net.MapCatalog
import com.zalneria.stubs.StubServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp")
class AreaManagerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = StubServer.start(0)
    /**
     * These are getters because rule.activity only exists once the rule has launched the activity.
     */
    private val app get() = rule.activity.application as PlannerApp
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    /**
     * The place where the detailed map file is expected; tests copy the stub's map here.
     */
    private val map get() = File(app.getExternalFilesDir(null), "maps/europe_great-britain.map")

    private fun base(port: Int) = System.setProperty("planner.http.base", "http://127.0.0.1:$port")

    @Before fun openOfflineMaps() {
        base(stub.port())
        // isSelectable picks the tab itself rather than any other node with the same text.
        rule.onNode(hasText("Offline maps") and isSelectable()).performClick()
    }

    @After fun stop() = stub.stop()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            // idleFor runs due main-looper tasks and moves the shadow clock forward. The sleep
            // gives background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
    /**
     * Counts all matches, so it returns false on no match and does not fail when there are
     * several.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = waitFor(text) { shows(text) }
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()
    /**
     * Limits a match to nodes inside the list row titled with the area name.
     */
    private fun inRow(name: String) = hasAnyAncestor(hasText("$name, United Kingdom"))

    private fun search(city: String) {
        rule.onNodeWithText("Gemeinde / City").performTextReplacement(city)
        rule.onNodeWithText("Land / Country code").performTextReplacement("United Kingdom")
        rule.onNodeWithText("Search").performClick()
    }

    @Test fun findAPlace() {
        rule.onNodeWithText("Search").performClick()
        // Searching with both fields empty must show the validation message.
        await("Please enter both a city and a country.")
        // No place is called Berkshire: the free-form query finds both places in it, to pick from.
        search("Berkshire")
        await("Little Harwick, Berkshire")
        assertTrue(shows("Ashcombe, Berkshire, England, United Kingdom"))
        // Two hits list both places and select neither, so the radius question is still absent.
        assertTrue(!shows("How far around"))
        click("Little Harwick, Berkshire")
        await("How far around Little Harwick?")
        // A single hit is selected at once.
        search("Ashcombe")
        await("How far around Ashcombe?")
        // The city at the current position, looked up online.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Marks the active network as having internet so the online lookup of the current city
        // runs.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            // The fix lies near Little Harwick, whose name the lookup should offer.
            latitude = 51.3956; longitude = -0.6068; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        await("Use Little Harwick")
        click("Use Little Harwick")
        await("How far around Little Harwick?")
    }

    @Test fun chooseWhatToDownload() {
        search("Ashcombe")
        await("Suggested for Ashcombe")
        // No map is chosen until the user picks one.
        assertNull(vm.setup.value.chosenMap)
        click("★ Best match — covers Ashcombe")
        assertEquals(MapCatalog.ROOT + "europe/great-britain.map", vm.setup.value.chosenMap?.url)
        click("20 km")
        assertEquals(20, vm.setup.value.radiusKm)
        // Drive radii such as 250 km stay hidden until long-drive roads are turned on.
        assertTrue(!shows("250 km"))
        click("Also download main roads for long drives")
        click("250 km")
        assertTrue(vm.setup.value.includeDrive)
        assertEquals(250, vm.setup.value.driveRadiusKm)
        click("Roads only (small, quick)")
        // Picking roads only clears the chosen map again.
        assertNull(vm.setup.value.chosenMap)
    }

    @Test fun downloadRoadsOnly() {
        search("Ashcombe")
        await("Suggested for Ashcombe")
        click("Roads only (small, quick)")
        click("Also download main roads for long drives")
        rule.onNodeWithText("Download").performClick()
        await("Download started ✓")
        // No drive radius was picked here, so the default 150 km is expected.
        await("Long-drive roads ✓ (150 km")
        val area = app.areaStore.areas.value.single()
        assertEquals(area.id, app.areaStore.activeId.value)
        // The new area is made active, and its graph must finish loading before the second part of
        // the test.
        waitFor("graph") { (vm.graph.value as? GraphState.Ready)?.areaId == area.id }

        // A road server that never answers: the stages show with Cancel, which leaves Retry roads.
        click("Set up another area")
        search("Little Harwick")
        await("Suggested for Little Harwick")
        click("Roads only (small, quick)")
        // The loopback socket accepts connections into its backlog but never answers. The road
        // request therefore hangs at the waiting stage until Cancel. use closes the socket
        // afterwards.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            base(silent.localPort)
            rule.onNodeWithText("Download").performClick()
            await("Waiting for overpass-api.de")
            assertTrue(shows("Asking OpenStreetMap server"))
            rule.onNodeWithText("Cancel").performClick()
            await("Road download cancelled")
        }
        // Pointing back at the stub lets the retry succeed.
        base(stub.port())
        rule.onNode(hasText("Retry roads") and inRow("Little Harwick")).performClick()
        waitFor("roads") { !shows("Road network missing") && !shows("Retry roads") }
        // By the end both areas, including the retried one, must have a graph file on disk.
        assertTrue(app.areaStore.areas.value.all { File(it.graphFile).exists() })
    }

    @Test fun downloadWithDetailedMap() {
        search("Ashcombe")
        await("Suggested for Ashcombe")
        click("★ Best match — covers Ashcombe")
        click("Also download main roads for long drives")
        rule.onNodeWithText("Download").performClick()
        await("Detailed map downloading")
        val dm = app.getSystemService(DownloadManager::class.java)
        fun request() = shadowOf(dm).getRequest(app.areaStore.areas.value.single().mapDownloadId!!)
        assertEquals(MapCatalog.ROOT + "europe/great-britain.map", Shadow.extract<ShadowDownloadManager.ShadowRequest>(request()).uri.toString())
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(request()).apply {
            // 1000 of 4000 bytes is the 25% the screen must show.
            status = DownloadManager.STATUS_RUNNING; totalSize = 4000; bytesSoFar = 1000
        }
        await("(25%)")
        rule.onNodeWithText("Cancel").performClick()
        await("Cancelled")
        rule.onNodeWithText("Retry").performClick()
        waitFor("a new download") { app.areaStore.areas.value.single().mapDownloadId != null }
        // The relative path is read from the test's working directory. The file is put where the
        // download lands before the request is marked successful, so the app finds it.
        File("stubs/data/maps/europe/great-britain.map").copyTo(map, overwrite = true)
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(request()).status = DownloadManager.STATUS_SUCCESSFUL
        await("Detailed map: Great britain ✓")
        // The roads and the long-drive roads are built from the map file.
        await("Long-drive roads ✓ (150 km")
        waitFor("graph") { vm.graph.value is GraphState.Ready }
    }

    @Test fun manageAreas() {
        // copyTo without overwrite would throw if the map were already present.
        File("stubs/data/maps/europe/great-britain.map").copyTo(map)
        // Each area covers a box 3000 m around its point, keeps a graph file under areasDir that
        // does not exist yet, and shares the one map file.
        fun area(id: String, name: String, at: LatLon) = Area(id, name, "United Kingdom", at, Geo.bboxAround(at, 3000.0),
            File(app.areaStore.areasDir, "$id.graph").path, map.path, MapCatalog.ROOT + "europe/great-britain.map", null, 0)
        app.areaStore.upsert(area("a", "Ashcombe", LatLon(51.4011, -0.5995)))
        app.areaStore.upsert(area("b", "Little Harwick", LatLon(51.3956, -0.6068)))
        app.areaStore.setActive("a")
        // The active area builds its roads from the shared map; the other offers to.
        await("Build roads from map")
        rule.onNode(hasText("Build roads from map") and inRow("Little Harwick")).performClick()
        waitFor("roads") { !shows("Road network missing") }

        // The unmerged tree lets the click hit the row's text node itself.
        rule.onNodeWithText("Little Harwick, United Kingdom", useUnmergedTree = true).performClick()
        waitFor("active") { app.areaStore.activeId.value == "b" }
        rule.onNode(hasText("Little Harwick, United Kingdom") and hasContentDescription("Active")).assertExists()

        rule.onNode(hasText("Download long-distance roads") and inRow("Little Harwick")).performClick()
        rule.onNodeWithText("50 km").performClick()
        rule.onNodeWithText("Download").performClick()
        // The chosen 50 km replaces the default radius in the status.
        await("Long-drive roads ✓ (50 km")

        rule.onNode(hasContentDescription("Delete") and inRow("Ashcombe")).performClick()
        await("Delete Ashcombe?")
        rule.onNodeWithText("Delete").performClick()
        waitFor("deleted") { !shows("Ashcombe, United Kingdom") }
        assertEquals(listOf("b"), app.areaStore.areas.value.map { it.id })
        // Deleting Ashcombe keeps the map file, which Little Harwick still uses.
        assertTrue(map.exists())
    }
}
