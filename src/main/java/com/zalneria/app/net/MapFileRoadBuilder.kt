/*
 * Reads the highway ways inside a bounding box from a Mapsforge map file, tile by tile at a fixed
 * zoom, and turns them into a saved RoadGraph. build fills growable node and edge arrays through
 * flush, which hands each in-box run of points to RoadNetworkDownloader.addWay, with idxOf
 * deduplicating nodes by rounded coordinates. joinTileCuts then reconnects road ends that the
 * tiling left unjoined, using a sorted grid index of segments. The rebuilt arrays go to
 * RoadNetworkDownloader.buildCsr, and the graph is written to the output file, which is deleted on
 * any failure.
 */
package com.zalneria.app.net

import com.zalneria.app.data.BBox
import com.zalneria.app.routing.HwClass
import com.zalneria.app.routing.RoadGraph
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.mapsforge.core.model.Tile
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.reader.MapFile

/**
 * Builds a [RoadGraph] from an on-device Mapsforge `.map` file, reusing
 * [RoadNetworkDownloader]'s way handling and its CSR builder.
 */
object MapFileRoadBuilder {
    private const val ZOOM: Byte = 14      // tile zoom level at which the map file is read
    /**
     * Cap on distinct nodes; reaching it aborts the build with TOO_LARGE rather than running out
     * of memory.
     */
    private const val MAX_NODES = 2_000_000
    private const val SNAP_M = 1.5         // max gap (metres) when joining unshared way endpoints onto a segment
    const val TOO_LARGE = "This area is too large to build on the phone. Choose a smaller radius (for long drives try 50\u2013100 km)."

    // Highway classes kept when building a drive-only graph.
    private val DRIVE_CLASSES = setOf(
        HwClass.MOTORWAY, HwClass.TRUNK, HwClass.PRIMARY, HwClass.SECONDARY, HwClass.TERTIARY, HwClass.UNCLASSIFIED,
    )

    /**
     * Answers yes if the map's bounding box holds the requested box's south-west corner,
     * north-east corner or centre. Any error while opening or reading yields false.
     */
    fun covers(mapFile: File, box: BBox): Boolean = try {
        val mf = MapFile(mapFile)
        try {
            val b = mf.boundingBox()
            b.contains(box.south, box.west) || b.contains(box.north, box.east) ||
                b.contains((box.south + box.north) / 2, (box.west + box.east) / 2)
        } finally { mf.close() }
    } catch (_: Throwable) { false }   // unreadable/corrupt file -> just don't offer it

    @Throws(IOException::class)
    fun build(
        mapFile: File, box: BBox, out: File,
        driveOnly: Boolean = false,
        onProgress: (RoadProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): RoadGraph {
        // Start time, passed with every progress report.
        val t0 = System.currentTimeMillis()
        val mf = MapFile(mapFile)
        try {
            // Tile ranges are inclusive on both ends, so a box inside one tile gives totalTiles =
            // 1.
            val x0 = MercatorProjection.longitudeToTileX(box.west, ZOOM)
            val x1 = MercatorProjection.longitudeToTileX(box.east, ZOOM)
            val y0 = MercatorProjection.latitudeToTileY(box.north, ZOOM)   // north -> smaller y
            val y1 = MercatorProjection.latitudeToTileY(box.south, ZOOM)
            val totalTiles = (x1 - x0 + 1) * (y1 - y0 + 1)
            // Primitive, growable scratch structures for nodes and edges.
            val idxOf = LongIntMap(1 shl 18)
            // Nodes are stored as latitude and longitude in millionths of a degree, indexed by
            // insertion order.
            val lats = GrowInt()
            val lons = GrowInt()
            // Edges are stored as direction pairs: segment e's forward entry sits at 2e and its
            // reverse at 2e + 1, which is why counts divide by two.
            val eFrom = GrowInt()
            val eTo = GrowInt()
            val eCls = GrowByte()
            val eFlag = GrowByte()
            var lastProgress = 0L; var tilesDone = 0

            for (tx in x0..x1) for (ty in y0..y1) {
                // Checked once per tile, so cancellation waits at most for one tile read; the
                // thrown exception also deletes the output below.
                if (isCancelled()) throw InterruptedIOException("Cancelled")
                val data = mf.readMapData(Tile(tx, ty, ZOOM, 256))
                if (data != null) {
                    for (way in data.ways) {
                        val tags = HashMap<String, String>(way.tags.size * 2)
                        var hw: String? = null
                        for (tg in way.tags) { tags[tg.key] = tg.value; if (tg.key == "highway") hw = tg.value }
                        val h = hw ?: continue
                        // Closed highway areas are skipped so their outlines don't become roads.
                        if (tags["area"] == "yes") continue
                        val cls = HwClass.fromTag(h)
                        if (cls == 0) continue
                        if (driveOnly && cls !in DRIVE_CLASSES) continue
                        // Each coordinate block is walked separately; the chain is
                        // flushed whenever a point leaves the padded box, so edges
                        // only ever connect consecutive in-box nodes.
                        for (block in way.latLongs) {
                            var chain = ArrayList<Long>(block.size)
                            for (ll in block) {
                                // A pad of 0.002 degrees keeps points just outside the box, so
                                // roads crossing its edge still connect slightly beyond it.
                                val interior = inside(box, 0.002, ll.latitude, ll.longitude)
                                if (!interior) {
                                    flush(chain, tags, idxOf, eFrom, eTo, eCls, eFlag)
                                    chain = ArrayList(); continue
                                }
                                if (lats.size >= MAX_NODES) {
                                    throw IllegalStateException(TOO_LARGE)
                                }
                                // Rounding to microdegrees merges points that the same place has
                                // in different ways, e.g. 47.1234567 becomes 47123457. Latitude
                                // fills the key's high 32 bits and longitude the low 32, masked so
                                // a negative longitude can't overwrite the latitude.
                                val yu = java.lang.Math.round(ll.latitude * 1_000_000).toInt()
                                val xu = java.lang.Math.round(ll.longitude * 1_000_000).toInt()
                                val key = RoadNetworkDownloader.coordKey(yu, xu)
                                if (idxOf[key] < 0) { idxOf.put(key, lats.size); lats.add(yu); lons.add(xu) }
                                // Consecutive points that round to the same key are collapsed so
                                // no zero-length edge is produced.
                                if (chain.isEmpty() || chain.last() != key) chain.add(key)
                            }
                            flush(chain, tags, idxOf, eFrom, eTo, eCls, eFlag)
                        }
                    }
                }
                tilesDone++
                val now = System.currentTimeMillis()
                // Progress is reported at most every 500 ms; the percent is integer, e.g. 37 of
                // 120 tiles gives 30%.
                if (now - lastProgress >= 500) {
                    onProgress(RoadProgress(RoadStage.BUILDING, t0, segments = eFrom.size / 2, server = "your map file", note = "Reading your map: ${tilesDone * 100 / totalTiles}% ($tilesDone/$totalTiles tiles)"))
                    lastProgress = now
                }
            }
            // Fewer than 20 directed entries means fewer than 10 segments.
            if (eFrom.size < 20) throw IllegalStateException("No roads found in the map file for this area")
            onProgress(RoadProgress(RoadStage.BUILDING, t0, segments = eFrom.size / 2, server = "your map file", note = "Joining roads cut at map tile borders…"))
            // The result array is ordered from, to, class, flag, matching the casts below.
            val joined = joinTileCuts(lats, lons, eFrom, eTo, eCls, eFlag)
            val graph = RoadNetworkDownloader.buildCsr(
                lats, lons,
                joined[0] as GrowInt, joined[1] as GrowInt,
                joined[2] as GrowByte, joined[3] as GrowByte,
            )
            onProgress(RoadProgress(RoadStage.SAVING, segments = eFrom.size / 2, server = "your map file"))
            graph.save(out)
            return graph
        } catch (e: Exception) {
            out.delete(); throw e
        } catch (e: OutOfMemoryError) {
            // A huge area exhausted the phone — fail with a friendly message
            // instead of killing the app.
            out.delete()
            throw IllegalStateException(TOO_LARGE)
        } finally { mf.close() }
    }

    /**
     * Roads cut at map-file tile borders arrive as separate ways whose ends
     * don't share a node. Every node with exactly one incident segment is
     * snapped onto the first other segment in its 0.0005° cell whose interior
     * passes within [SNAP_M] metres, and that segment is split there.
     *
     * Returns the rebuilt edge arrays: from, to, class, flag.
     */
    private fun joinTileCuts(
        lats: GrowInt, lons: GrowInt,
        eFrom: GrowInt, eTo: GrowInt, eCls: GrowByte, eFlag: GrowByte,
    ): Array<Any> {
        val n = lats.size
        val m = eFrom.size / 2
        val degree = IntArray(n)
        // Counts each undirected segment once at both ends; a count of 1 marks a dead end that may
        // be a tile cut.
        for (e in 0 until m) { degree[eFrom[e * 2]]++; degree[eTo[e * 2]]++ }
        // Each segment is entered into every 0.0005° cell its bounding box
        // overlaps, keyed (cell shl 24) or segment index.
        if (m >= (1 shl 24)) throw IllegalArgumentException("Too many road segments")
        // Starting capacity assumes most segments touch one or two cells; it grows by half
        // whenever full.
        var bucket = LongArray(m / 4 + m + 16)
        var bn = 0
        for (e in 0 until m) {
            val a = eFrom[e * 2]; val b = eTo[e * 2]
            val lo0 = min(lats[a], lats[b]) / 1e6; val hi0 = max(lats[a], lats[b]) / 1e6
            val lo1 = min(lons[a], lons[b]) / 1e6; val hi1 = max(lons[a], lons[b]) / 1e6
            // Every cell row and column the segment's bounding box overlaps is visited, e.g.
            // latitudes 47.1000 to 47.1012 span rows 94200 to 94202, three rows.
            var cySeg = floor(lo0 / 0.0005); while (cySeg <= floor(hi0 / 0.0005)) {
                var cxSeg = floor(lo1 / 0.0005); while (cxSeg <= floor(hi1 / 0.0005)) {
                    if (bn == bucket.size) bucket = bucket.copyOf(bucket.size + bucket.size / 2)
                    // The cell centre is passed instead of the corner so cellKey's floor falls
                    // inside the same cell despite rounding.
                    bucket[bn++] = (cellKey(0.0005, cySeg * 0.0005 + 0.00025, cxSeg * 0.0005 + 0.00025) shl 24) or e.toLong(); cxSeg++
                }; cySeg++
            }
        }
        // Sorting groups entries by cell so firstOf can binary-search a cell and read its segments
        // contiguously.
        bucket.sort(0, bn)
        // segment -> split points as (position t along the segment, node)
        val joinT = java.util.HashMap<Int, MutableList<Pair<Double, Int>>>()
        for (q in 0 until n) {
            if (degree[q] != 1) continue
            val plat = lats[q] / 1e6; val plon = lons[q] / 1e6
            // Local flat frame in metres centred on the dead end q: longitude degrees shrink with
            // cos(latitude), latitude degrees use a fixed scale.
            val kx = 111320.0 * cos(Math.toRadians(plat))
            val cell = cellKey(0.0005, plat, plon)
            // Only segments in q's own cell are tried, so a segment just across a cell border is
            // not found.
            var p = firstOf(bn, bucket, cell); if (p < 0) continue
            while (p < bn && (bucket[p] ushr 24) == cell) {
                val e = (bucket[p] and 0xFFFFFFL).toInt(); p++
                val f = eFrom[e * 2]; val t2 = eTo[e * 2]
                // Segments already ending at q would only join q to itself.
                if (f == q || t2 == q) continue
                val ax = (lons[f] / 1e6 - plon) * kx
                val ay = (lats[f] / 1e6 - plat) * 110540.0
                val dx = (lons[t2] / 1e6 - plon) * kx - ax
                val dy = (lats[t2] / 1e6 - plat) * 110540.0 - ay
                val s2 = dx * dx + dy * dy
                // Degenerate segments with near-zero length have no usable direction.
                if (s2 < 1e-6) continue
                // t is where the perpendicular from q meets the segment line, e.g. from (-10, 1)
                // to (10, 1) gives t = 0.5 and closest point (0, 1), 1 m away, within SNAP_M.
                val t = -(ax * dx + ay * dy) / s2
                // Only strict interior hits count; endpoints are left to the regular node sharing.
                if (t <= 0 || t >= 1) continue
                val px = ax + t * dx
                val py = ay + t * dy
                if (px * px + py * py <= SNAP_M * SNAP_M) {
                    joinT.getOrPut(e) { mutableListOf() }.add(t to q)
                    // Each dead end is joined onto only the first qualifying segment.
                    break
                }
            }
        }
        // Rebuild the edge list, splitting segments at their join points;
        // each undirected node pair is emitted once, in both directions.
        val oFrom = GrowInt(); val oTo = GrowInt(); val oCls = GrowByte(); val oFlag = GrowByte()
        // Keyed by unordered node pair; absent keys read as negative, the same convention the
        // idxOf check relies on.
        val dirDone = LongIntMap(1 shl 19)
        fun emit(a: Int, b: Int, cls: Byte, fl0: Byte, fl1: Byte) {
            // Skips self-loops, which a split at a segment's own endpoint would otherwise create.
            if (a == b) return
            val key = (min(a, b).toLong() shl 32) or max(a, b).toLong()
            if (dirDone[key] >= 0) return
            dirDone.put(key, 1)
            oFrom.add(a); oTo.add(b); oCls.add(cls); oFlag.add(fl0); oFrom.add(b); oTo.add(a); oCls.add(cls); oFlag.add(fl1)
        }
        for (e in 0 until m) {
            var a = eFrom[e * 2]; val b = eTo[e * 2]
            val cls = eCls[e * 2]; val fl0 = eFlag[e * 2]; val fl1 = eFlag[e * 2 + 1]
            val arr = joinT[e]
            if (arr == null) { emit(a, b, cls, fl0, fl1); continue }
            // Split points are ordered along the segment, so a → q1 → q2 → b becomes a chain
            // keeping the original class and both direction flags.
            for ((_, q) in arr.sortedBy { it.first }) { emit(a, q, cls, fl0, fl1); a = q }
            emit(a, b, cls, fl0, fl1)
        }
        return arrayOf<Any>(oFrom, oTo, oCls, oFlag)
    }

    private fun cellKey(cell: Double, lat: Double, lon: Double): Long {
        // Offsets keep both indices non-negative at 0.0005° cells; longitude's needs at most 20
        // bits, so it fits under the shifted latitude.
        val cy = floor(lat / cell).toLong() + 180000L
        val cx = floor(lon / cell).toLong() + 360000L
        return (cy shl 20) or cx
    }

    // Index of the first bucket entry in [key]'s cell, or -1 if the cell is empty.
    private fun firstOf(n: Int, bucket: LongArray, key: Long): Int {
        // Lower-bound search for the smallest entry whose cell equals key, since entries of one
        // cell sort together by their high bits.
        val k = key shl 24; var lo = 0; var hi = n
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (bucket[mid] < k) lo = mid + 1 else hi = mid }
        return if (lo < n && (bucket[lo] ushr 24) == key) lo else -1
    }

    private fun inside(b: BBox, pad: Double, lat: Double, lon: Double) =
        lat >= b.south - pad && lat <= b.north + pad && lon >= b.west - pad && lon <= b.east + pad

    private fun flush(
        chain: ArrayList<Long>, tags: HashMap<String, String>,
        idxOf: LongIntMap,
        eFrom: GrowInt, eTo: GrowInt, eCls: GrowByte, eFlag: GrowByte,
    ) {
        // A run with fewer than two in-box points cannot form an edge.
        if (chain.size < 2) return
        RoadNetworkDownloader.addWay(chain, tags, idxOf, eFrom, eTo, eCls, eFlag, null, true)
    }
}
