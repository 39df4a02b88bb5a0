/*
 * Fetches the highway ways inside a bounding box from an OpenStreetMap Overpass server and turns
 * them into a saved RoadGraph. download streams the JSON answer: ways (node ids and tags) are kept
 * as they arrive, nodes are deduplicated by rounded coordinates as MapFileRoadBuilder does, and
 * each way then goes through addWay, which MapFileRoadBuilder shares. buildCsr groups the
 * direction pairs by source node. Progress follows RoadStage; the open connection is handed to
 * the caller so a cancel can disconnect it, and the output file is deleted on any failure.
 */
package com.zalneria.app.net

import android.util.JsonReader
import com.zalneria.app.data.BBox
import com.zalneria.app.data.Geo
import com.zalneria.app.routing.EdgeFlags
import com.zalneria.app.routing.HwClass
import com.zalneria.app.routing.RoadGraph
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/** Downloads road networks from the Overpass API and builds [RoadGraph]s from ways. */
object RoadNetworkDownloader {
    // Tried in order; the second only when the first fails.
    private val SERVERS = listOf(
        "https://overpass-api.de/api/interpreter",
        "https://overpass.kumi.systems/api/interpreter",
    )
    // The server stops at 180 s; the client waits a little longer for its answer.
    private const val TIMEOUT_MS = 200_000

    /** Every highway value [HwClass.fromTag] knows, as an Overpass regex alternation. */
    const val ALL_HIGHWAYS =
        "motorway|motorway_link|trunk|trunk_link|primary|primary_link|secondary|secondary_link|" +
            "tertiary|tertiary_link|unclassified|road|residential|living_street|service|track|" +
            "path|bridleway|footway|pedestrian|cycleway|steps"

    // The only tags addWay reads; the rest of each way's tags are dropped while parsing.
    private val KEPT_TAGS = setOf(
        "highway", "area", "access", "foot", "bicycle", "vehicle", "motor_vehicle", "motorcar",
        "oneway", "oneway:bicycle", "junction", "cycleway", "surface",
    )
    private val NO = setOf("no", "private", "use_sidepath")
    private val YES = setOf("yes", "true", "1")
    private val UNPAVED = setOf(
        "unpaved", "gravel", "fine_gravel", "compacted", "dirt", "earth", "ground", "grass",
        "mud", "sand", "pebblestone", "woodchips", "rock",
    )

    /**
     * Downloads the ways whose highway tag matches [highwayFilter] inside [box], builds the graph,
     * saves it to [file] and returns it. Blocking; stops with an InterruptedIOException once
     * [isCancelled] is true.
     */
    @Throws(IOException::class)
    fun download(
        box: BBox,
        file: File,
        onProgress: (RoadProgress) -> Unit = {},
        onConnection: (HttpURLConnection) -> Unit = {},
        isCancelled: () -> Boolean = { false },
        highwayFilter: String = ALL_HIGHWAYS,
    ): RoadGraph {
        val ql = String.format(
            Locale.US, "[out:json][timeout:180];way[\"highway\"~\"^(%s)$\"](%.6f,%.6f,%.6f,%.6f);out body;>;out skel qt;",
            highwayFilter, box.south, box.west, box.north, box.east,
        )
        var last: IOException? = null
        try {
            for (server in SERVERS) {
                if (isCancelled()) throw InterruptedIOException("Cancelled")
                try {
                    return fetch(server, ql, file, onProgress, onConnection, isCancelled)
                } catch (e: IOException) {
                    // A cancel disconnects the socket, which surfaces here as an IOException.
                    if (isCancelled()) throw InterruptedIOException("Cancelled")
                    last = e
                }
            }
            throw last ?: IOException("No road server")
        } catch (e: Exception) {
            file.delete(); throw e
        } catch (e: OutOfMemoryError) {
            file.delete(); throw IllegalStateException(MapFileRoadBuilder.TOO_LARGE)
        }
    }

    private fun fetch(
        server: String, ql: String, file: File,
        onProgress: (RoadProgress) -> Unit,
        onConnection: (HttpURLConnection) -> Unit,
        isCancelled: () -> Boolean,
    ): RoadGraph {
        val host = URL(server).host
        onProgress(RoadProgress(RoadStage.ASKING, server = host))
        val c = Http.open("$server?data=${Http.enc(ql)}", timeoutMs = TIMEOUT_MS)
        onConnection(c)
        try {
            // The server answers only once it has gathered the data, which can take minutes.
            val code = c.responseCode
            if (code != 200) throw IOException("$host answered HTTP $code")
            val t0 = System.currentTimeMillis()
            onProgress(RoadProgress(RoadStage.DOWNLOADING, t0, server = host))
            val ways = ArrayList<Pair<ArrayList<Long>, HashMap<String, String>>>()
            var segments = 0
            val idxOf = LongIntMap(1 shl 18)
            val nodeIdx = LongIntMap(1 shl 18)
            val lats = GrowInt(); val lons = GrowInt()
            var remark: String? = null
            val input = CountingInputStream(c.inputStream) { n ->
                val secs = (System.currentTimeMillis() - t0).coerceAtLeast(1) / 1000.0
                onProgress(RoadProgress(RoadStage.DOWNLOADING, t0, n, n / secs, segments, host))
            }
            JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { r ->
                r.beginObject()
                while (r.hasNext()) when (r.nextName()) {
                    "remark" -> remark = r.nextString()
                    "elements" -> {
                        r.beginArray()
                        while (r.hasNext()) {
                            if (isCancelled()) throw InterruptedIOException("Cancelled")
                            var type = ""; var id = 0L; var lat = 0.0; var lon = 0.0
                            val nodes = ArrayList<Long>()
                            val tags = HashMap<String, String>()
                            r.beginObject()
                            while (r.hasNext()) when (r.nextName()) {
                                "type" -> type = r.nextString()
                                "id" -> id = r.nextLong()
                                "lat" -> lat = r.nextDouble()
                                "lon" -> lon = r.nextDouble()
                                "nodes" -> { r.beginArray(); while (r.hasNext()) nodes.add(r.nextLong()); r.endArray() }
                                "tags" -> {
                                    r.beginObject()
                                    while (r.hasNext()) {
                                        val k = r.nextName()
                                        if (k in KEPT_TAGS) tags[k] = r.nextString() else r.skipValue()
                                    }
                                    r.endObject()
                                }
                                else -> r.skipValue()
                            }
                            r.endObject()
                            if (type == "way" && nodes.size >= 2) {
                                ways.add(nodes to tags); segments += nodes.size - 1
                            } else if (type == "node") {
                                // Rounded to microdegrees and keyed as MapFileRoadBuilder keys
                                // its points.
                                val yu = Math.round(lat * 1_000_000).toInt()
                                val xu = Math.round(lon * 1_000_000).toInt()
                                val key = coordKey(yu, xu)
                                var i = idxOf[key]
                                if (i < 0) { i = lats.size; idxOf.put(key, i); lats.add(yu); lons.add(xu) }
                                nodeIdx.put(id, i)
                            }
                        }
                        r.endArray()
                    }
                    else -> r.skipValue()
                }
                r.endObject()
            }
            // Overpass reports a timeout or memory overrun in a remark beside a partial answer.
            remark?.takeIf { it.contains("error", ignoreCase = true) }?.let { throw IOException("$host: $it") }
            val t1 = System.currentTimeMillis()
            onProgress(RoadProgress(RoadStage.BUILDING, t1, segments = segments, server = host))
            val eFrom = GrowInt(); val eTo = GrowInt(); val eCls = GrowByte(); val eFlag = GrowByte()
            for ((chain, tags) in ways) addWay(chain, tags, idxOf, eFrom, eTo, eCls, eFlag, nodeIdx, false)
            if (eFrom.size == 0) throw IllegalStateException("No roads found for this area")
            val graph = buildCsr(lats, lons, eFrom, eTo, eCls, eFlag)
            if (isCancelled()) throw InterruptedIOException("Cancelled")
            onProgress(RoadProgress(RoadStage.SAVING, segments = eFrom.size / 2, server = host))
            graph.save(file)
            return graph
        } finally {
            c.disconnect()
        }
    }

    /**
     * A point's key in idxOf: latitude microdegrees in the high 32 bits, longitude masked into the
     * low 32 so a negative longitude can't overwrite the latitude.
     */
    internal fun coordKey(latE6: Int, lonE6: Int): Long = (latE6.toLong() shl 32) or (lonE6.toLong() and 0xffffffffL)

    /**
     * Adds one way as direction pairs: each segment's forward entry at 2e and its reverse at
     * 2e + 1, with the way's class and per-direction [EdgeFlags]. With [coordKeys] the chain holds
     * coordinate keys found in [idxOf]; otherwise it holds OSM node ids found in [nodeIdx], and a
     * node missing from the answer splits the way. Consecutive repeats of a node are skipped.
     */
    internal fun addWay(
        chain: List<Long>, tags: Map<String, String>, idxOf: LongIntMap,
        eFrom: GrowInt, eTo: GrowInt, eCls: GrowByte, eFlag: GrowByte,
        nodeIdx: LongIntMap?, coordKeys: Boolean,
    ) {
        val hw = tags["highway"] ?: return
        val cls = HwClass.fromTag(hw)
        if (cls == 0 || tags["area"] == "yes") return
        val access = tags["access"]
        // A closed way (access=no/private) stays open to the modes its own tag lets through.
        fun blocked(vararg keys: String): Boolean {
            val own = keys.firstNotNullOfOrNull { tags[it] }
            return if (own != null) own in NO else access in NO
        }
        var base = 0
        if (blocked("foot")) base = base or EdgeFlags.FOOT_NO
        if (blocked("bicycle", "vehicle")) base = base or EdgeFlags.BIKE_NO
        if (tags["bicycle"] == "yes" || tags["bicycle"] == "designated") base = base or EdgeFlags.BIKE_YES
        if (blocked("motorcar", "motor_vehicle", "vehicle")) base = base or EdgeFlags.MOTOR_NO
        if (tags["surface"] in UNPAVED) base = base or EdgeFlags.UNPAVED
        // 1 = only along the way's node order, -1 = only against it, 0 = both ways.
        val oneway = when (tags["oneway"]) {
            in YES -> 1
            "-1", "reverse" -> -1
            "no", "false", "0" -> 0
            else -> if (tags["junction"] == "roundabout" || hw == "motorway") 1 else 0
        }
        val bikeOneway = when {
            tags["oneway:bicycle"] in YES -> 1
            tags["oneway:bicycle"] == "-1" -> -1
            tags["oneway:bicycle"] == "no" || tags["cycleway"]?.startsWith("opposite") == true -> 0
            else -> oneway
        }
        fun against(dir: Int): Int =
            (if (oneway == -dir) EdgeFlags.AGAINST_ONEWAY_MOTOR else 0) or
                (if (bikeOneway == -dir) EdgeFlags.AGAINST_ONEWAY else 0)
        val fwd = (base or against(1)).toByte()
        val rev = (base or against(-1)).toByte()
        val c = cls.toByte()
        var prev = -1
        for (k in chain) {
            val v = if (coordKeys) idxOf[k] else nodeIdx?.get(k) ?: -1
            if (v >= 0 && prev >= 0 && v != prev) {
                eFrom.add(prev); eTo.add(v); eCls.add(c); eFlag.add(fwd)
                eFrom.add(v); eTo.add(prev); eCls.add(c); eFlag.add(rev)
            }
            if (v != prev) prev = v
        }
    }

    /**
     * Builds the CSR graph: edges grouped by source node in input order within each group,
     * lengths in metres between the microdegree node coordinates.
     */
    internal fun buildCsr(
        lats: GrowInt, lons: GrowInt,
        from: GrowInt, to: GrowInt, cls: GrowByte, flags: GrowByte,
    ): RoadGraph {
        val n = lats.size
        val m = from.size
        val first = IntArray(n + 1)
        for (e in 0 until m) first[from[e] + 1]++
        for (i in 0 until n) first[i + 1] += first[i]
        // Per-source write cursor, starting at each node's first slot.
        val pos = first.copyOf(n)
        val target = IntArray(m); val length = FloatArray(m)
        val eCls = ByteArray(m); val eFlags = ByteArray(m)
        for (e in 0 until m) {
            val a = from[e]; val b = to[e]
            val s = pos[a]++
            target[s] = b
            length[s] = Geo.distance(lats[a] / 1e6, lons[a] / 1e6, lats[b] / 1e6, lons[b] / 1e6).toFloat()
            eCls[s] = cls[e]; eFlags[s] = flags[e]
        }
        return RoadGraph(IntArray(n) { lats[it] }, IntArray(n) { lons[it] }, first, target, length, eCls, eFlags)
    }
}
