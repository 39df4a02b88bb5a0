/*
 * Holds a road network as node-indexed CSR arrays with fixed-point coordinates and answers spatial
 * and connectivity queries over it. Construction sorts node ids into a cell-keyed index, and both
 * box iteration and nearest-node search read it through one binary-searched cell lookup. save and
 * load share one field order: magic, counts, latitudes, longitudes, first, target, lengths,
 * classes, flags.
 */
package com.zalneria.app.routing

import com.zalneria.app.data.BBox
import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.Buffer
import java.nio.channels.FileChannel
import kotlin.math.floor

/**
 * A compact in-memory road network in CSR (compressed sparse row) form.
 *
 * Arrays are indexed by node. Edges of node v are target-slots [first[v], first[v+1]).
 */
class RoadGraph(
    val latE6: IntArray,
    val lonE6: IntArray,
    val first: IntArray,
    val target: IntArray,
    val length: FloatArray,
    val cls: ByteArray,
    val flags: ByteArray,
) {
    val nodeCount get() = latE6.size
    val edgeCount get() = target.size

    fun lat(i: Int) = latE6[i] / 1e6
    fun lon(i: Int) = lonE6[i] / 1e6
    fun point(i: Int) = LatLon(lat(i), lon(i))

    // 0.005° grid used for spatial node lookups.
    private val cell = 0.005
    /**
     * floor keeps negative coordinates in the lower cell, e.g. lon -0.001 maps to cell -1, not 0.
     */
    private fun cx(lon: Double) = floor(lon / cell).toInt()
    private fun cy(lat: Double) = floor(lat / cell).toInt()
    /**
     * Puts cx in the high 32 bits and masks cy so a negative cy cannot sign-extend into them;
     * equal cells give equal keys.
     */
    private fun key(cx: Int, cy: Int) = (cx.toLong() shl 32) or (cy.toLong() and 0xffffffffL)
    private val gridNodes: IntArray
    private val gridKeys: LongArray

    /**
     * Sorting node ids by cell key makes each cell's nodes a contiguous run; gridKeys[i] is the
     * key of gridNodes[i].
     */
    init {
        val n = nodeCount
        val ks = LongArray(n) { key(cx(lon(it)), cy(lat(it))) }
        val order = (0 until n).sortedBy { ks[it] }
        gridNodes = order.toIntArray()
        gridKeys = LongArray(n) { ks[gridNodes[it]] }
    }

    private fun forEachInCell(cx: Int, cy: Int, f: (Int) -> Unit) {
        val want = key(cx, cy)
        var lo = 0
        var hi = gridKeys.size
        // Finds the first index whose key is not below want; an empty cell leaves a run of zero
        // length.
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (gridKeys[mid] < want) lo = mid + 1 else hi = mid
        }
        var i = lo
        while (i < gridKeys.size && gridKeys[i] == want) {
            f(gridNodes[i])
            i++
        }
    }

    /** Visits every graph node inside [box] (bounded by grid cells). */
    fun forEachNodeIn(box: BBox, maxCells: Long = 40000, f: (Int) -> Unit) {
        val x0 = cx(box.west); val x1 = cx(box.east)
        val y0 = cy(box.south); val y1 = cy(box.north)
        // A box spanning more cells than maxCells returns without visiting any node; e.g. a 0.5°
        // square covers about 101 by 101 cells, under the default 40000.
        if ((x1 - x0 + 1).toLong() * (y1 - y0 + 1) > maxCells) return
        for (x in x0..x1) for (y in y0..y1) forEachInCell(x, y, f)
    }

    /** Nearest non-isolated node to [p] within [maxDistM], or null. Expands the grid ring until found. */
    fun nearest(p: LatLon, maxDistM: Double = 2000.0, accept: (Int) -> Boolean = { true }): Int? {
        val cx0 = cx(p.lon); val cy0 = cy(p.lat)
        // Each ring reaches at least one cell's east-west width further, the cell's narrower side:
        // about 347 m at 51.4°, so the default 2000 m gives rings 0..6 there.
        val ringM = Geo.distance(p.lat, 0.0, p.lat, cell)
        val rings = (maxDistM / ringM).toInt() + 1
        var best = -1; var bestD = Double.MAX_VALUE
        for (r in 0..rings) {
            for (x in cx0 - r..cx0 + r) for (y in cy0 - r..cy0 + r) {
                // Cells inside the ring were scanned in earlier rings, so only the square's border
                // is visited.
                if (r > 0 && x != cx0 - r && x != cx0 + r && y != cy0 - r && y != cy0 + r) continue
                forEachInCell(x, y) { node ->
                    val deg = first[node + 1] - first[node]
                    if (deg > 0 && accept(node)) {
                        val d = Geo.distance(p.lat, p.lon, lat(node), lon(node))
                        if (d < bestD) { bestD = d; best = node }
                    }
                }
            }
            // Stops once the best hit is nearer than r ring widths, e.g. a node at 300 m found by
            // ring 1 at 51.4°; ring 0 never stops here.
            if (best >= 0 && bestD < r * ringM) break
        }
        // Outer rings can hold nodes beyond maxDistM, so the limit is checked again.
        return if (best >= 0 && bestD <= maxDistM) best else null
    }

    /** Writes the graph as a compact big-endian binary blob. */
    fun save(file: File) {
        // DataOutputStream writes big-endian, which the mapped buffer in load reads by default.
        DataOutputStream(BufferedOutputStream(FileOutputStream(file), 1 shl 16)).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(nodeCount); out.writeInt(edgeCount)
            latE6.forEach(out::writeInt)
            lonE6.forEach(out::writeInt)
            first.forEach(out::writeInt)
            target.forEach(out::writeInt)
            length.forEach(out::writeFloat)
            out.write(cls); out.write(flags)
        }
    }

    companion object {
        private const val MAGIC = 1330792241

        fun load(file: File): RoadGraph {
            RandomAccessFile(file, "r").use { raf ->
                val buf = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length())
                if (buf.int != MAGIC) throw IOException("Not a road graph file")
                val n = buf.int; val e = buf.int
                // The int view starts at the current position but keeps its own position, so the
                // parent is moved past count*4 bytes by hand.
                fun ints(count: Int) = IntArray(count).also { buf.asIntBuffer().get(it); (buf as Buffer).position(buf.position() + count * 4) }
                val latE6 = ints(n); val lonE6 = ints(n)
                // first holds n+1 entries so first[n] closes the last node's edge range.
                val first = ints(n + 1); val target = ints(e)
                val length = FloatArray(e).also { buf.asFloatBuffer().get(it); (buf as Buffer).position(buf.position() + e * 4) }
                // Byte gets advance the position themselves; a file shorter than the counts imply
                // fails with a buffer underflow.
                val cls = ByteArray(e).also { buf.get(it) }
                val flags = ByteArray(e).also { buf.get(it) }
                return RoadGraph(latE6, lonE6, first, target, length, cls, flags)
            }
        }
    }

    /** Connected-component id per node (for reachability checks). */
    val component: IntArray by lazy {
        // -1 marks unlabeled; each unlabeled start node, taken in index order, labels everything
        // reachable over outgoing edges, and a node keeps the first id it gets.
        val comp = IntArray(nodeCount) { -1 }
        // Nodes are labeled when pushed, so each is pushed at most once and nodeCount slots
        // suffice.
        val stack = IntArray(nodeCount)
        var id = 0
        for (s in 0 until nodeCount) {
            if (comp[s] != -1) continue
            var sp = 0; stack[sp++] = s; comp[s] = id
            while (sp > 0) {
                val v = stack[--sp]
                for (i in first[v] until first[v + 1]) {
                    val t = target[i]
                    if (comp[t] == -1) { comp[t] = id; stack[sp++] = t }
                }
            }
            id++
        }
        comp
    }
}
