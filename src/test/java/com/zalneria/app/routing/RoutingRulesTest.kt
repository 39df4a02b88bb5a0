/*
 * Tests routing rules on small graphs built in memory. graph() turns lists of tagged points into
 * the downloader's arrays, so ways that touch the same rounded coordinate share a node. twoRoads
 * joins A to B by a tagged short road and a plain residential detour. Each rule test checks which
 * of the two lengths routeVia returns for an activity. Later tests cover via-point order, error
 * messages, loop planning on a 9 × 9 grid, the save/load round trip, nearest-node search and
 * iteration over a box.
 */
package com.zalneria.app.routing

import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.ActivityType.CYCLING
import com.zalneria.app.data.ActivityType.LONG_DRIVE_CAR
import com.zalneria.app.data.ActivityType.WALKING
import com.zalneria.app.data.BBox
import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import com.zalneria.app.net.GrowByte
import com.zalneria.app.net.GrowInt
import com.zalneria.app.net.LongIntMap
import com.zalneria.app.net.RoadNetworkDownloader
import java.io.IOException
import kotlin.math.abs
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutingRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Builds a graph the way the downloads do: ways of tagged points, nodes shared by coordinate. */
    private fun graph(vararg ways: Pair<Map<String, String>, List<LatLon>>): RoadGraph {
        // idx maps a packed coordinate key to a node index. lats and lons hold each node's
        // microdegrees at that index.
        val idx = LongIntMap(64); val lats = GrowInt(); val lons = GrowInt()
        val f = GrowInt(); val t = GrowInt(); val c = GrowByte(); val fl = GrowByte()
        for ((tags, pts) in ways) {
            val keys = pts.map { p ->
                val y = Math.round(p.lat * 1e6).toInt(); val x = Math.round(p.lon * 1e6).toInt()
                // Latitude goes in the high 32 bits and longitude in the low 32. The mask stops a
                // negative longitude, such as -602500 for -0.6025°, from sign-extending over the
                // latitude bits.
                val k = (y.toLong() shl 32) or (x.toLong() and 0xffffffffL)
                // A negative lookup means the key is new. It takes the next index, lats.size, so
                // nodes are numbered in order of first appearance.
                if (idx[k] < 0) { idx.put(k, lats.size); lats.add(y); lons.add(x) }
                k
            }
            // nodeIdx is null because the keys are already idx's own keys.
            RoadNetworkDownloader.addWay(keys, tags, idx, f, t, c, fl, null, true)
        }
        return RoadNetworkDownloader.buildCsr(lats, lons, f, t, c, fl)
    }

    // Points at grid-cell centres (0.005°): A-M-B is a short road, A-N1-N2-B a residential detour.
    private val a = LatLon(51.4025, -0.6025); private val m = LatLon(51.4025, -0.5975)
    private val b = LatLon(51.4025, -0.5925)
    private val n1 = LatLon(51.4075, -0.6025); private val n2 = LatLon(51.4075, -0.5925)
    /**
     * Both routes run 0.01° east at the same latitude. The detour adds two 0.005° legs north and
     * back, about 1.1 km more.
     */
    private val short = Geo.length(listOf(a, m, b))
    private val detour = Geo.length(listOf(a, n1, n2, b))
    private fun res(vararg tags: Pair<String, String>) = mapOf("highway" to "residential", *tags)

    private fun twoRoads(shortTags: Map<String, String>, vararg more: Pair<Map<String, String>, List<LatLon>>) =
        graph(shortTags to listOf(a, m, b), res() to listOf(a, n1, n2, b), *more)

    /**
     * Builds a fresh planner for each call. Since the two lengths differ by about a kilometre, the
     * 1 m tolerance in the asserts shows which road the route took.
     */
    private fun via(shortTags: Map<String, String>, act: ActivityType, vararg pts: LatLon = arrayOf(a, b)) =
        LoopPlanner(twoRoads(shortTags)).routeVia(pts.toList(), act).distanceM

    @Test fun walkingIsBlockedByFootNo() {
        // foot=no forces walkers onto the detour, while cyclists still take the short road.
        assertEquals(detour, via(res("foot" to "no"), WALKING), 1.0)
        assertEquals(short, via(res("foot" to "no"), CYCLING), 1.0)
    }

    @Test fun cyclingIsBlockedByBikeNoAndAgainstTheOneway() {
        assertEquals(detour, via(res("bicycle" to "no"), CYCLING), 1.0)
        assertEquals(short, via(res("bicycle" to "no"), WALKING), 1.0)
        val oneway = res("oneway" to "yes")
        // oneway=yes binds cyclists only going B→A. Walking B→A keeps the short road.
        assertEquals(short, via(oneway, CYCLING, a, b), 1.0)
        assertEquals(detour, via(oneway, CYCLING, b, a), 1.0)
        assertEquals(short, via(oneway, WALKING, b, a), 1.0)
    }

    @Test fun drivingUsesOnlyTheClassesItLists() {
        // track is a class driving accepts, but path is not. Walking takes the path either way.
        assertEquals(short, via(mapOf("highway" to "track"), LONG_DRIVE_CAR), 1.0)
        assertEquals(detour, via(mapOf("highway" to "path"), LONG_DRIVE_CAR), 1.0)
        assertEquals(short, via(mapOf("highway" to "path"), WALKING), 1.0)
        // Closed to motor vehicles.
        assertEquals(detour, via(res("motor_vehicle" to "no"), LONG_DRIVE_CAR), 1.0)
    }

    @Test fun routeViaVisitsThePointsInTheOrderGiven() {
        // Going via N2 forces the detour even though the short road is open.
        val r = LoopPlanner(twoRoads(res())).routeVia(listOf(a, n2, b), WALKING)
        assertEquals(listOf(a, b), listOf(r.points.first(), r.points.last()))
        assertTrue(n2 in r.points)
        assertEquals(detour, r.distanceM, 1.0)
        assertEquals(Geo.length(r.points), r.distanceM, 1.0)
        // For a via route the target is simply the distance found.
        assertEquals(r.distanceM, r.targetM, 0.0)
    }

    @Test fun routeViaErrors() {
        // A separate road 3.3 km north that the start's network cannot reach.
        val island = listOf(LatLon(51.4375, -0.6025), LatLon(51.4375, -0.5975))
        val p = LoopPlanner(twoRoads(res(), res() to island))
        // A single point is rejected as an argument error, not a planning failure.
        assertThrows(IllegalArgumentException::class.java) { p.routeVia(listOf(a), WALKING) }
        // 51.5 is about 10 km north of every road, so the first point cannot be snapped.
        val first = assertThrows(PlanningException::class.java) { p.routeVia(listOf(LatLon(51.5, -0.6), a), WALKING) }
        assertEquals("No usable road near the first point.", first.message)
        // The island has a road near its first point, but no path reaches it from A. The test
        // expects the generic "one of the points" message.
        val other = assertThrows(PlanningException::class.java) { p.routeVia(listOf(a, island[0]), WALKING) }
        assertEquals("No usable road near one of the points.", other.message)
    }

    /** A 9 × 9 grid of residential streets 250 m apart. */
    private fun grid(): RoadGraph {
        // 0.00225° of latitude is about 250 m. At 51.4° the cosine is about 0.624, so 0.0036° of
        // longitude is also about 250 m.
        val lat = { i: Int -> 51.40 + i * 0.00225 }; val lon = { j: Int -> -0.60 + j * 0.0036 }
        val rows = (0..8).map { i -> res() to (0..8).map { LatLon(lat(i), lon(it)) } }
        val cols = (0..8).map { j -> res() to (0..8).map { LatLon(lat(it), lon(j)) } }
        // Rows and columns meet at equal coordinates, so every crossing becomes one shared node.
        return graph(*(rows + cols).toTypedArray())
    }

    @Test fun planMakesAClosedLoopNearTheTarget() {
        val start = LatLon(51.409, -0.5856)
        // Random(7) fixes the seed so the loop is the same on every run.
        val r = LoopPlanner(grid()).plan(start, 4000.0, WALKING, Random(7))
        // The start lies between grid nodes, yet the loop must begin and end exactly there.
        assertEquals(start, r.points.first())
        assertEquals(r.points.first(), r.points.last())
        assertEquals(Geo.length(r.points), r.distanceM, 1.0)
        assertTrue(abs(r.distanceM / 4000.0 - 1) < 0.5)
    }

    @Test fun planGivesUp() {
        val p = LoopPlanner(grid())
        // The point is about 9 km north of the grid's top row, beyond the 3 km search the message
        // names.
        val drive = assertThrows(PlanningException::class.java) { p.plan(LatLon(51.5, -0.6), 4000.0, LONG_DRIVE_CAR) }
        assertTrue(drive.message!!.startsWith("No drivable road within 3 km of your position."))
        // A 30 km loop cannot be made on a grid only 2 km across.
        val long = assertThrows(PlanningException::class.java) { p.plan(LatLon(51.409, -0.5856), 30_000.0, WALKING, Random(7)) }
        assertTrue(long.message!!.startsWith("Couldn't find a loop of that length here."))
    }

    @Test fun graphSavesAndLoads() {
        val g = grid()
        val file = tmp.newFile()
        g.save(file)
        val l = RoadGraph.load(file)
        assertArrayEquals(g.latE6, l.latE6); assertArrayEquals(g.lonE6, l.lonE6)
        assertArrayEquals(g.first, l.first); assertArrayEquals(g.target, l.target)
        assertArrayEquals(g.length, l.length, 0f)
        assertArrayEquals(g.cls, l.cls); assertArrayEquals(g.flags, l.flags)
        val junk = tmp.newFile().apply { writeText("not a graph at all") }
        assertEquals("Not a road graph file", assertThrows(IOException::class.java) { RoadGraph.load(junk) }.message)
    }

    @Test fun nearestStaysWithinItsDistance() {
        // q is an isolated node about 1000 m north of n1.
        val q = LatLon(51.41649, -0.6025)
        // q is itself a node, but a one-point way gives it no edges. The asserts show that nearest
        // skips it even at distance 0.
        val g = twoRoads(res(), res() to listOf(q))
        fun near(max: Double, accept: (Int) -> Boolean = { true }) = g.nearest(q, max, accept)?.let(g::point)
        // n1 is about 1000 m from q, so it is found within 1100 m but not within 900 m.
        assertEquals(n1, near(1100.0))
        assertNull(near(900.0))
        // With n1 rejected, the next node is n2, about 1000 m north and 694 m east, roughly 1.2 km
        // away.
        assertEquals(n2, near(2000.0) { g.point(it) != n1 })
        // At 51.4° a cell is about 347 m wide: from its east edge, a road end 361 m east lies two
        // cells over, beyond one 380 m north in the next ring.
        val edge = LatLon(51.4025, -0.6001); val east = LatLon(51.4025, -0.5949)
        val h = graph(res() to listOf(LatLon(51.40592, -0.6001), east))
        assertEquals(east, h.nearest(edge)?.let(h::point))
    }

    @Test fun forEachNodeInKeepsToItsCellLimit() {
        val g = twoRoads(res())
        // maxCells is a limit on the number of grid cells the box may span.
        fun inBox(box: BBox, maxCells: Long = 40000) =
            ArrayList<LatLon>().apply { g.forEachNodeIn(box, maxCells) { add(g.point(it)) } }
        assertEquals(listOf(a), inBox(BBox(51.401, -0.604, 51.404, -0.601)))
        val row = BBox(51.401, -0.604, 51.404, -0.591)
        assertEquals(setOf(a, m, b), inBox(row).toSet())
        // The row box spans more than two cells. Over the limit, the callback runs for no node at
        // all, rather than for some.
        assertEquals(emptyList<LatLon>(), inBox(row, maxCells = 2))
    }
}
