package com.zalneria.app.ui

import android.app.DownloadManager
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalneria.app.PlannerApp
import com.zalneria.app.data.Area
import com.zalneria.app.data.BBox
import com.zalneria.app.data.LatLon
import com.zalneria.app.net.MapCatalog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class PollMapDownloadTest {
    private val app = ApplicationProvider.getApplicationContext<PlannerApp>()
    private val vm = AppViewModel(app)
    private val dm = app.getSystemService(DownloadManager::class.java)!!
    private val mapFile = File(app.getExternalFilesDir(null), "maps/europe_great-britain.map")

    // A map download as startMapDownload enqueues it, with the given outcome, for a new active area.
    private fun area(status: Int): Area {
        val id = dm.enqueue(DownloadManager.Request(Uri.parse(MapCatalog.ROOT + "europe/great-britain.map"))
            .setDestinationInExternalFilesDir(app, null, "maps/europe_great-britain.map"))
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(dm).getRequest(id)).apply {
            setStatus(status); setTotalSize(2686); setBytesSoFar(2686)
        }
        val a = Area("a$id", "Ashcombe", "United Kingdom", LatLon(51.4, -0.6), BBox(51.392, -0.61, 51.408, -0.587),
            File(vm.areaStore.areasDir, "a$id.graph").path, null, MapCatalog.ROOT + "europe/great-britain.map", id, 0)
        vm.areaStore.upsert(a); vm.areaStore.setActive(a.id)
        return a
    }

    private fun stored(a: Area) = vm.areaStore.areas.value.single { it.id == a.id }

    @Test fun finishedDownloadGivesTheAreaItsMapAndRoads() {
        val a = area(DownloadManager.STATUS_SUCCESSFUL)
        File("stubs/data/maps/europe/great-britain.map").copyTo(mapFile, overwrite = true)
        val progress = HashMap<String, MapDownloadInfo>()
        pollMapDownload(dm, a.mapDownloadId!!, vm, a, progress)
        assertEquals(100, progress[a.id]?.percent)
        assertEquals(mapFile.path, stored(a).mapFile)
        assertNull(stored(a).mapDownloadId)
        // The area update makes loadGraph build the roads from the map file.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (vm.graph.value is GraphState.Ready) return@repeat
            Thread.sleep(50)
        }
        assertTrue(vm.graph.value.toString(), (vm.graph.value as GraphState.Ready).graph.edgeCount > 0)
    }

    @Test fun failedOrVanishedDownloadIsKeptForRetry() {
        for (vanished in listOf(false, true)) {
            val a = area(DownloadManager.STATUS_FAILED)
            if (vanished) dm.remove(a.mapDownloadId!!)
            pollMapDownload(dm, a.mapDownloadId!!, vm, a, HashMap())
            assertTrue(vm.endedDownloads[a.id]!!.isFailed)
            assertNull(stored(a).mapDownloadId)
            assertNull(stored(a).mapFile)
        }
    }
}
