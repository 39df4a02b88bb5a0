/*
 * Each test runs an HTTP forwarder in front of StubServer and points planner.http.base at it, so
 * every request the app makes is logged with its answer. The forwarder can replace a path's page
 * or fail one host with 503. The tests cover road-graph building from a local map file, catalog
 * discovery, bbox reading and suggestion ranking, reverse geocoding, loop planning with
 * OnlineRouter, and its fallback between routing servers.
 */
package com.zalneria.app.net

import com.sun.net.httpserver.HttpServer
import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.BBox
import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import com.zalneria.app.net.MapCatalog.ROOT
import com.zalneria.app.routing.PlanningException
import com.zalneria.stubs.StubServer
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var stub: StubServer
    private lateinit var proxy: HttpServer
    /** Every request the app made (path with query) and the answer it got. */
    private val log = Collections.synchronizedList(ArrayList<Pair<String, String>>())
    /** Pages served instead of the stub's, by path. */
    private val pages = HashMap<String, String>()
    /** A host whose requests fail with HTTP 503. */
    @Volatile private var failHost = "-"

    /** The app talks to a forwarder in front of the stub, which can fail one host or serve own pages. */
    @Before fun setUp() {
        stub = StubServer.start(0)
        proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        proxy.createContext("/") { x ->
            val path = x.requestURI.rawPath + (x.requestURI.rawQuery?.let { "?$it" } ?: "")
            val (code, body) = when {
                // Replacement pages match on the decoded path alone, ignoring the query, and take
                // precedence over failing a host.
                x.requestURI.path in pages -> 200 to pages[x.requestURI.path]!!.toByteArray()
                // Requests carry the target host as the first path segment, which is also how
                // carsTryTheSecondServer reads hosts from the log.
                path.startsWith("/$failHost/") -> 503 to ByteArray(0)
                else -> (URL("http://127.0.0.1:${stub.port()}$path").openConnection() as HttpURLConnection).let {
                    // Error answers are read from the error stream; a missing stream becomes an
                    // empty body.
                    it.responseCode to ((if (it.responseCode < 400) it.inputStream else it.errorStream)?.readBytes() ?: ByteArray(0))
                }
            }
            log += path to body.decodeToString()
            // A length of -1 tells HttpServer there is no body, which matches an empty byte array.
            x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        proxy.start()
        System.setProperty("planner.http.base", "http://127.0.0.1:${proxy.address.port}")
    }

    @After fun tearDown() {
        System.clearProperty("planner.http.base"); proxy.stop(0); stub.stop()
    }

    /**
     * A path relative to the working directory, so tests must run from the project root.
     */
    private val map = File("stubs/data/maps/europe/great-britain.map")
    private val town = BBox(51.39, -0.612, 51.41, -0.584)

    @Test fun mapFileWaysCutAtTileBordersAreJoinedAndDriveOnlyKeepsDrivableClasses() {
        val g = MapFileRoadBuilder.build(map, town, tmp.newFile())
        // The zoom-14 tiles meet at lon -0.59326; no way piece shares a node across that border.
        val lons = (0 until g.nodeCount).map(g::lon)
        // Nodes lie on both sides of the tile border, and a single component shows the way pieces
        // were joined across it.
        assertTrue(lons.any { it < -0.594 } && lons.any { it > -0.593 })
        assertEquals(1, g.component.distinct().size)
        val d = MapFileRoadBuilder.build(map, town, tmp.newFile(), driveOnly = true)
        // The drive-only graph keeps some edges but fewer than the full one, and only the listed
        // road classes.
        assertTrue(d.edgeCount in 1 until g.edgeCount)
        assertEquals(setOf(1, 2, 3, 4, 13), d.cls.map { it.toInt() }.toSet())
    }

    @Test fun failedMapFileBuildsLeaveNoOutput() {
        val out = tmp.newFile()
        // A build cancelled from the start throws and removes its output file; an area without
        // roads throws with a message and removes its file too.
        assertThrows(InterruptedIOException::class.java) { MapFileRoadBuilder.build(map, town, out, isCancelled = { true }) }
        assertFalse(out.exists())
        val empty = tmp.newFile()
        val e = assertThrows(IllegalStateException::class.java) { MapFileRoadBuilder.build(map, BBox(51.0, -1.0, 51.01, -0.99), empty) }
        assertEquals("No roads found in the map file for this area", e.message)
        assertFalse(empty.exists())
    }

    @Test fun findForCountryTakesHintedFilesExactNamesFirst() {
        // Plain link pages (no listing table); "world/" comes first but is never searched.
        fun page(vararg hrefs: String) = hrefs.joinToString("\n") { "<a href=\"$it\">$it</a>" }
        val base = "/download.mapsforge.org/maps/v5/"
        // The base page also links a sort query and an absolute parent path, which must not be
        // taken as folders.
        pages[base] = page("?C=N;O=D", "/maps/", "world/", "europe/")
        pages[base + "world/"] = page("united-kingdom.map")
        pages[base + "europe/"] = page("/maps/v5/", "france.map", "great-britain/", "turkey.map")
        pages[base + "europe/great-britain/"] = page("/maps/v5/europe/", "wales.map", "notes.txt", "great-britain.map",
            "/maps/v5/europe/great-britain/united-kingdom.map", "https://elsewhere.example/uk.map", "england.map")
        val found = MapCatalog.findForCountry("UK")
        // For "UK", the exact-name files come first, then the others (england before wales, though
        // the page lists wales first). Non-map links, links off the host, and maps in other
        // folders are left out.
        assertEquals(listOf("great-britain.map", "united-kingdom.map", "england.map", "wales.map"), found.map { it.name })
        // An absolute href is resolved against ROOT into the file's full URL.
        assertEquals("${ROOT}europe/great-britain/united-kingdom.map", found[1].url)
        assertTrue(log.none { it.first.contains("world") })
        // The geocoder's English name for Turkey reaches its alias through the slug.
        assertEquals(listOf("turkey.map"), MapCatalog.findForCountry("Türkiye").map { it.name })
    }

    @Test fun readBBoxGivesNullForAnythingButAMapHeader() {
        // Neither a folder page nor that file's answer gives a bounding box; both yield null
        // rather than an exception.
        assertNull(MapCatalog.readBBox(ROOT + "europe/"))
        assertNull(MapCatalog.readBBox(ROOT + "europe/france.map"))
    }

    @Test fun suggestRanksNameMatchesThenFinerFilesAndFallsBackToNames() {
        fun e(name: String, bbox: BBox) = CatalogEntry(name, ROOT + name, "", false, bbox)
        val eu = e("europe.map", BBox(35.0, -25.0, 72.0, 45.0))
        val fr = e("europe/france.map", BBox(41.0, -5.0, 51.1, 10.0))
        val gb = e("europe/great-britain.map", BBox(49.0, -8.0, 61.0, 2.0))
        val berks = e("europe/great-britain/berkshire.map", BBox(51.3, -1.5, 51.6, -0.5))
        val all = listOf(CatalogEntry("europe/", ROOT + "europe/", "", true), eu, fr, gb, berks)
        // The folder entry is skipped, and France's box (north edge 51.1) misses 51.4°N. Great
        // Britain matches a name and comes first, then Berkshire, the smaller box, then Europe. At
        // 0,0 no box covers the point, so only the name match, France, is left.
        assertEquals(listOf(gb, berks, eu), MapCatalog.suggest(all, LatLon(51.4, -0.6), listOf("Ashcombe", "Great Britain")))
        assertEquals(listOf(fr), MapCatalog.suggest(all, LatLon(0.0, 0.0), listOf("Ashcombe", "France")))
    }

    @Test fun reverseGivesNullWhereNoPlaceIs() {
        assertNull(Geocoder.reverse(0.0, 0.0))
    }

    private val start = LatLon(51.4011, -0.5995)

    @Test fun onlinePlanRescalesTheCircleByTheMiss() {
        // Random(1) fixes the waypoint choice so the logged requests repeat between runs.
        val r = OnlineRouter.plan(start, 4000.0, ActivityType.WALKING, Random(1))
        val asks = log.filter { "routed-foot" in it.first }
        val got = asks.map { JSONObject(it.second).getJSONArray("routes").getJSONObject(0).getDouble("distance") }
        // Distance from the start to the first waypoint grows with the circle's radius.
        val reach = asks.map { a ->
            val (lon, lat) = a.first.substringAfter("/driving/").substringBefore('?').split(';')[1].split(',').map(String::toDouble)
            Geo.distance(start, LatLon(lat, lon))
        }
        // A loop 18% short of the target: the next circle is larger by target / answer.
        assertTrue(asks.size >= 2 && got[0] < 0.88 * 4000)
        // For example, an answer of 3000 m makes the next circle about 4000 / 3000 ≈ 1.33 times
        // wider.
        assertEquals(4000.0 / got[0], reach[1] / reach[0], 0.01)
        assertEquals(4000.0, r.targetM, 0.0)
    }

    @Test fun onlinePlanGivesUp() {
        // A 200 km target can't be met and gives a message. With the foot router's host failing,
        // planning gives up after the requests counted here over the whole test.
        val far = assertThrows(PlanningException::class.java) { OnlineRouter.plan(start, 200_000.0, ActivityType.CYCLING, Random(1)) }
        assertEquals("Couldn't find a loop of that length here. Try a different distance.", far.message)
        failHost = "routing.openstreetmap.de"
        val down = assertThrows(PlanningException::class.java) { OnlineRouter.plan(start, 4000.0, ActivityType.WALKING, Random(1)) }
        assertTrue(down.message!!.startsWith("Online routing failed ("))
        assertEquals(4, log.count { "routed-foot" in it.first })
    }

    @Test fun carsTryTheSecondServer() {
        // Cars fall back to the second server after the 503, and the log shows exactly those two
        // hosts in order. Cycling has no such fallback and throws.
        failHost = "routing.openstreetmap.de"
        val pts = listOf(LatLon(51.3936, -0.6071), LatLon(51.4002, -0.5995))
        val r = OnlineRouter.via(pts, ActivityType.LONG_DRIVE_CAR)
        assertEquals(listOf("routing.openstreetmap.de", "router.project-osrm.org"), log.map { it.first.split('/')[1] })
        assertTrue(r.online && r.distanceM > 500)
        assertThrows(IOException::class.java) { OnlineRouter.via(pts, ActivityType.CYCLING) }
    }
}
