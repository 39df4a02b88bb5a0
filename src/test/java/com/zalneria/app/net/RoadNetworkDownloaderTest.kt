/*
 * Tests how roads are downloaded into a graph and two steps used to build one. The first test
 * points HTTP requests at a local stub and downloads a small box. It checks the reported stages
 * and reloads the saved file, then checks a class filter and cancellation. The second test feeds
 * tagged ways into addWay and checks the forward and reverse edges with their flags. The third
 * builds a CSR graph from four loose edges and checks how they are grouped and how long they are.
 */
package com.zalneria.app.net

import com.zalneria.app.data.BBox
import com.zalneria.app.routing.EdgeFlags
import com.zalneria.app.routing.HwClass
import com.zalneria.app.routing.RoadGraph
import com.zalneria.stubs.StubServer
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoadNetworkDownloaderTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun downloadsRoadsIntoASavedGraph() {
        // The stub is started with port 0, and the port actually in use is read back through
        // port().
        val s = StubServer.start(0)
        // The tests rely on this property to send the downloader's requests to the stub. The
        // finally block clears it so later tests do not inherit the address.
        System.setProperty("planner.http.base", "http://127.0.0.1:${s.port()}")
        try {
            val box = BBox(51.391, -0.611, 51.4085, -0.5858)
            val file = tmp.newFile("a.graph")
            val stages = ArrayList<RoadStage>()
            var conn: HttpURLConnection? = null
            val g = RoadNetworkDownloader.download(box, file, onProgress = { stages += it.stage }, onConnection = { conn = it })
            // A stage may be reported many times, so duplicates are dropped. Every stage must
            // still appear, and in declaration order of first appearance.
            assertEquals(RoadStage.entries, stages.distinct())
            assertNotNull(conn)
            val saved = RoadGraph.load(file)
            assertTrue(saved.edgeCount > 20)
            // Equal target arrays show that the returned graph matches what was written to disk.
            assertArrayEquals(g.target, saved.target)
            // The class filter reaches the server.
            val m = RoadNetworkDownloader.download(box, tmp.newFile("m.graph"), highwayFilter = "motorway|motorway_link")
            assertTrue(m.edgeCount > 0 && m.cls.all { it.toInt() == HwClass.MOTORWAY })
            // A cancelled download throws and leaves no file.
            val c = tmp.newFile("c.graph")
            // newFile has already created c. So the later exists() check only passes if the
            // cancelled download removes the file.
            assertThrows(InterruptedIOException::class.java) { RoadNetworkDownloader.download(box, c, isCancelled = { true }) }
            assertFalse(c.exists())
        } finally {
            System.clearProperty("planner.http.base"); s.stop()
        }
    }

    @Test fun addWayWritesDirectionPairsWithTheirFlags() {
        // Maps the way's node ids 10, 11 and 12 to node indices 0, 1 and 2.
        val idxOf = LongIntMap(8).apply { put(10L, 0); put(11L, 1); put(12L, 2) }
        // The four arrays are parallel and indexed by edge: from, to, class byte and flag byte.
        val f = GrowInt(); val t = GrowInt(); val c = GrowByte(); val fl = GrowByte()
        val street = mapOf("highway" to "residential", "oneway" to "yes", "oneway:bicycle" to "no",
            "surface" to "gravel", "bicycle" to "designated")
        // The ids 10-11-11-12 give the pairs 10→11, 11→11 and 11→12. The self pair is dropped, so
        // four edges are written, two per segment.
        RoadNetworkDownloader.addWay(listOf(10L, 11L, 11L, 12L), street, idxOf, f, t, c, fl, null, true)
        // Forward at 2e, reverse at 2e + 1; the repeated node gives no edge.
        assertEquals(listOf(0, 1, 1, 0, 1, 2, 2, 1), (0 until f.size).flatMap { listOf(f[it], t[it]) })
        val both = EdgeFlags.UNPAVED or EdgeFlags.BIKE_YES
        // Both directions carry UNPAVED and BIKE_YES. Because oneway:bicycle=no, the reverse edge
        // is marked against the oneway for motors only, not for bikes.
        assertEquals(listOf(both, both or EdgeFlags.AGAINST_ONEWAY_MOTOR), listOf(fl[0].toInt(), fl[1].toInt()))
        assertEquals(HwClass.RESIDENTIAL, c[0].toInt())
        // OSM ids go through nodeIdx; a node missing from the answer splits the way.
        val nodeIdx = LongIntMap(8).apply { put(7L, 2); put(8L, 0) }
        // access=private with foot=yes closes the lane to bikes and motors. oneway=-1 makes the
        // way's own direction the wrong way.
        val lane = mapOf("highway" to "service", "access" to "private", "foot" to "yes", "oneway" to "-1")
        // Node 99 is not in nodeIdx, so 7→99 and 99→8 are dropped. Only 8→7 survives, mapped to
        // indices 0→2 and written at edges 4 and 5.
        RoadNetworkDownloader.addWay(listOf(7L, 99L, 8L, 7L), lane, idxOf, f, t, c, fl, nodeIdx, false)
        assertEquals(listOf(0, 2, 2, 0), (4 until f.size).flatMap { listOf(f[it], t[it]) })
        val closed = EdgeFlags.BIKE_NO or EdgeFlags.MOTOR_NO
        val against = EdgeFlags.AGAINST_ONEWAY or EdgeFlags.AGAINST_ONEWAY_MOTOR
        // Edge 4 runs 0→2, along the way, so with oneway=-1 it is against the oneway for every
        // vehicle. Edge 5 runs 2→0, with the oneway, and is only closed.
        assertEquals(listOf(closed or against, closed), listOf(fl[4].toInt(), fl[5].toInt()))
    }

    @Test fun buildCsrGroupsEdgesBySourceWithLengths() {
        // The three nodes in microdegrees: node 0 at (51.0, 0), node 1 at 0.001° north of it, node
        // 2 at 0.001° east of it.
        val lats = GrowInt().apply { add(51_000_000); add(51_001_000); add(51_000_000) }
        val lons = GrowInt().apply { add(0); add(0); add(1_000) }
        val from = GrowInt(); val to = GrowInt(); val cls = GrowByte(); val flags = GrowByte()
        // The edges in input order are 2→0, 0→1, 1→0 and 0→2, with classes 1 to 4 and flags 0 to
        // 3.
        for ((i, e) in listOf(2 to 0, 0 to 1, 1 to 0, 0 to 2).withIndex()) {
            from.add(e.first); to.add(e.second); cls.add((i + 1).toByte()); flags.add(i.toByte())
        }
        val g = RoadNetworkDownloader.buildCsr(lats, lons, from, to, cls, flags)
        // Node 0 has two out-edges and nodes 1 and 2 have one each, so the offsets are 0, 2, 3, 4.
        // Edges keep their input order within a source, so node 0 gets 0→1 before 0→2.
        assertArrayEquals(intArrayOf(0, 2, 3, 4), g.first)
        assertArrayEquals(intArrayOf(1, 2, 0, 0), g.target)
        assertArrayEquals(byteArrayOf(2, 4, 3, 1), g.cls)
        assertArrayEquals(byteArrayOf(1, 3, 2, 0), g.flags)
        // 0.001° of latitude is about 111.19 m. The east edge, 0→2, is the same span shrunk by cos
        // 51°, about 70 m.
        assertEquals(111.19f, g.length[0], 0.05f)
        assertEquals(g.length[1].toDouble(), 111.19 * Math.cos(Math.toRadians(51.0)), 0.05)
    }
}
