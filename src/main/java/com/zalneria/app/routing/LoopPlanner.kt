/*
 * Plans routes over a road graph for a chosen activity: loops of roughly a target length through
 * plan, and fixed multi-stop trips through routeVia. Both snap the first position with pickStart,
 * which scores candidate nodes by reachableFrom, the intersection of a forward and a reverse
 * breadth-first search cached for the last start and activity. Snapped nodes are then joined by
 * astar legs whose edge costs are length times factor. The A* scratch arrays belong to the
 * instance and are reset by bumping round rather than cleared, so overlapping calls on one
 * instance would overwrite each other's search state.
 */
package com.zalneria.app.routing

import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/**
 * Plans loop routes on a [RoadGraph].
 *
 * Loop construction
 * -----------------
 * 1. Snap the user's current position onto the graph.
 * 2. Compute reachability from that node; waypoints are chosen only from
 *    nodes that can be reached from the start and lead back to it, so every
 *    leg is routable.
 * 3. Place two to four waypoints on a circle whose centre lies at a random
 *    bearing from the start; the direction around the circle is randomised.
 * 4. Connect consecutive waypoints with A* legs, penalising edges already
 *    used earlier in the loop.
 * 5. Compare the loop length with the target, adjust the detour factor and
 *    retry, keeping the closest result.
 */
class LoopPlanner(private val g: RoadGraph) {

    // --- reachability cache (last start only) --------------------------------
    private var reachKey = -1L
    /**
     * Holds the result for reachKey only and is returned to callers directly, so every caller
     * shares this one array; the initial key of -1 can never match a real start, because node
     * indices are non-negative.
     */
    private var reachCache = BooleanArray(0)

    // --- A* scratch, reused across calls via generation stamps ---------------
    private val gScore = DoubleArray(g.nodeCount)
    /**
     * Edge through which each node last got its best gScore, read back from the target when astar
     * rebuilds the path.
     */
    private val parentEdge = IntArray(g.nodeCount)
    /**
     * gScore and parentEdge of a node count as set only when its stamp equals round, which avoids
     * refilling the arrays before every search.
     */
    private val stamp = IntArray(g.nodeCount)
    /**
     * A node is closed in the current search only while this equals round.
     */
    private val closed = IntArray(g.nodeCount)
    /**
     * Incremented before each real search, so the first search uses 1 and the zero-filled arrays
     * read as untouched.
     */
    private var round = 0

    // Lazily built reverse adjacency (compressed), used only for reachability.
    private val revFirst: IntArray by lazy {
        // Counting pass: deg[v + 1] counts edges entering v; the prefix sum below turns it into
        // offsets, so edges into v occupy revFirst[v] until revFirst[v + 1]. With two nodes and
        // edge targets [1, 0, 1] the counts [0, 1, 2] become [0, 1, 3].
        val deg = IntArray(g.nodeCount + 1)
        for (e in 0 until g.edgeCount) deg[g.target[e] + 1]++
        for (i in 0 until g.nodeCount) deg[i + 1] += deg[i]
        deg
    }
    private val revEdges: IntArray by lazy {
        // The copy serves as a per-target write cursor, so the loop below fills each target's
        // slice of edge ids in ascending source order.
        val pos = revFirst.copyOf()
        val out = IntArray(g.edgeCount)
        for (u in 0 until g.nodeCount)
            for (e in g.first[u] until g.first[u + 1])
                out[pos[g.target[e]]++] = e
        out
    }

    /** Traversal cost multiplier for the given activity, or infinity if blocked. */
    private fun factor(act: ActivityType, e: Int): Double {
        val cls = g.cls[e].toInt()
        val f = EdgeFlags.of(g.flags[e])
        // Every finite factor is at least 1.0, so as long as an edge is no shorter than the
        // straight line between its ends, the straight-line heuristic in astar never
        // overestimates.
        return when (act) {
            ActivityType.WALKING, ActivityType.JOGGING -> when {
                // FOOT_NO blocks walking and jogging outright, whatever the class.
                f and EdgeFlags.FOOT_NO != 0 -> Double.POSITIVE_INFINITY
                else -> when (cls) {
                    HwClass.PRIMARY -> 3.0
                    HwClass.SECONDARY -> 2.2
                    HwClass.TERTIARY -> 1.6
                    HwClass.UNCLASSIFIED -> 1.2
                    HwClass.RESIDENTIAL -> 1.1
                    HwClass.SERVICE -> 1.3
                    HwClass.CYCLEWAY -> 1.4
                    HwClass.STEPS -> if (act == ActivityType.JOGGING) 3.0 else 1.3
                    HwClass.MOTORWAY -> Double.POSITIVE_INFINITY
                    HwClass.TRUNK -> 5.0
                    else -> 1.0
                }
            }
            ActivityType.CYCLING -> {
                // Cycling is blocked by BIKE_NO or AGAINST_ONEWAY; BIKE_YES relaxes PATH and
                // FOOTWAY below.
                if (f and (EdgeFlags.BIKE_NO or EdgeFlags.AGAINST_ONEWAY) != 0) Double.POSITIVE_INFINITY
                else {
                    val mtbOk = f and EdgeFlags.BIKE_YES != 0
                    val base = when (cls) {
                        HwClass.PRIMARY -> 2.5
                        HwClass.SECONDARY -> 1.8
                        HwClass.TERTIARY, HwClass.LIVING_STREET -> 1.3
                        HwClass.UNCLASSIFIED, HwClass.RESIDENTIAL -> 1.1
                        HwClass.TRACK -> 1.4
                        HwClass.PATH -> if (mtbOk) 1.2 else 2.5
                        HwClass.FOOTWAY -> if (mtbOk) 1.3 else Double.POSITIVE_INFINITY
                        HwClass.STEPS, HwClass.MOTORWAY -> Double.POSITIVE_INFINITY
                        HwClass.CYCLEWAY -> 1.0
                        HwClass.TRUNK -> 4.0
                        else -> 1.5
                    }
                    // UNPAVED raises any finite cycling cost by 30%; an infinite base stays
                    // infinite.
                    base * (if (f and EdgeFlags.UNPAVED != 0) 1.3 else 1.0)
                }
            }
            ActivityType.LONG_DRIVE_CAR, ActivityType.LONG_DRIVE_BIKE -> {
                // For driving, classes not listed are blocked, unlike the 1.0 and 1.5 fallbacks
                // for the other activities.
                if (f and (EdgeFlags.MOTOR_NO or EdgeFlags.AGAINST_ONEWAY_MOTOR) != 0) Double.POSITIVE_INFINITY
                else when (cls) {
                    HwClass.MOTORWAY -> if (act == ActivityType.LONG_DRIVE_BIKE) 2.0 else 1.6
                    HwClass.TRUNK -> 1.3
                    HwClass.PRIMARY -> 1.1
                    HwClass.SECONDARY, HwClass.TERTIARY -> 1.0
                    HwClass.UNCLASSIFIED -> 1.2
                    HwClass.RESIDENTIAL -> 1.8
                    HwClass.LIVING_STREET -> 3.0
                    HwClass.SERVICE -> 2.5
                    HwClass.TRACK -> 3.0
                    else -> Double.POSITIVE_INFINITY
                }
            }
        }
    }

    private fun reachableFrom(start: Int, act: ActivityType): BooleanArray {
        // Start index in the upper bits and activity ordinal in the low 8 bits, which stays
        // distinct while there are fewer than 256 activity types.
        val key = (start.toLong() shl 8) or act.ordinal.toLong()
        if (key == reachKey) return reachCache
        val fwd = bfs(start, act, reverse = false)
        val rev = bfs(start, act, reverse = true)
        // Keeps only nodes reachable from start that can also reach it again, so any leg between
        // two kept nodes, or between one of them and start, has a route.
        for (i in fwd.indices) fwd[i] = fwd[i] && rev[i]
        reachKey = key
        reachCache = fwd
        return fwd
    }

    private fun bfs(start: Int, act: ActivityType, reverse: Boolean): BooleanArray {
        val seen = BooleanArray(g.nodeCount)
        // Each node is enqueued at most once because seen is set on enqueue, so nodeCount slots
        // always suffice.
        val queue = IntArray(g.nodeCount)
        var head = 0
        var tail = 0
        queue[tail++] = start
        seen[start] = true
        while (head < tail) {
            val u = queue[head++]
            if (!reverse) {
                for (e in g.first[u] until g.first[u + 1]) {
                    val m = factor(act, e)
                    if (m.isInfinite() || m.isNaN()) continue
                    val v = g.target[e]
                    if (!seen[v]) { seen[v] = true; queue[tail++] = v }
                }
            } else {
                // Walks edges entering u through the reverse index, reaching the nodes that can
                // get to u.
                for (i in revFirst[u] until revFirst[u + 1]) {
                    val e = revEdges[i]
                    val m = factor(act, e)
                    if (m.isInfinite() || m.isNaN()) continue
                    // sourceOf is a binary search over the offsets, costing a log factor per edge
                    // visited.
                    val v = sourceOf(e)   // expensive but only in reachability
                    if (!seen[v]) { seen[v] = true; queue[tail++] = v }
                }
            }
        }
        return seen
    }

    /**
     * Picks a routable start node near `pos` whose reachable set is large,
     * trying the nearest candidate first and then the next nearest ones.
     */
    private fun pickStart(pos: LatLon, act: ActivityType): Int? {
        // Ensures each attempt snaps to a different, farther candidate.
        val tried = HashSet<Int>()
        var best: Int? = null
        var bestSize = -1
        for (attempt in 0 until 6) {
            val s = g.nearest(pos, snapStart(act)) {
                it !in tried && usable(act, it)
            } ?: return best
            tried += s
            val reach = reachableFrom(s, act)
            val size = reach.count { it }
            if (size > bestSize) { best = s; bestSize = size }
            // Good enough: reaches more than 5% of the graph's nodes.
            if (size > g.nodeCount / 20) return best
        }
        return best
    }

    /** Whether `start` snaps to a node with at least one usable in/out edge. */
    fun canStart(start: LatLon, activity: ActivityType): Boolean =
        g.nearest(start, snapStart(activity)) { usable(activity, it) } != null

    /**
     * Snap radius in metres, matching the 3 km and 1.5 km in the messages in plan.
     */
    private fun snapStart(act: ActivityType) = if (act.isDrive) 3000.0 else 1500.0

    /**
     * Needs at least one passable outgoing edge and one passable edge back into the node; the
     * incoming edge is searched only among the nodes the node has edges to, and a node with no
     * outgoing edges is never usable.
     */
    private fun usable(act: ActivityType, node: Int): Boolean {
        var out = false; var in_ = false
        for (e in g.first[node] until g.first[node + 1]) {
            if (!out) {
                val m = factor(act, e)
                if (!m.isInfinite() && !m.isNaN()) out = true
            }
            if (!in_) {
                val v = g.target[e]
                var i = g.first[v]
                while (i < g.first[v + 1]) {
                    if (g.target[i] == node) {
                        val m = factor(act, i)
                        if (!m.isInfinite() && !m.isNaN()) { in_ = true; break }
                    }
                    i++
                }
            }
            if (out && in_) return true
        }
        return false
    }

    /**
     * Direction-free key with the smaller end in the upper 32 bits: u = 7, v = 3 gives (3 shl 32)
     * or 7, so a road used in one direction is also penalised in the other.
     */
    private fun edgeKey(e: Int, u: Int): Long {
        val v = g.target[e]
        return (minOf(u, v).toLong() shl 32) or maxOf(u, v).toLong()
    }

    /** A* with the straight-line distance to `t` as heuristic. */
    private fun astar(s: Int, t: Int, act: ActivityType, penal: Set<Long>): List<Int>? {
        // Returns before round is bumped, so the scratch arrays are left untouched.
        if (s == t) return emptyList()
        round++
        val open = MinHeap()
        val tLat = g.lat(t)
        val tLon = g.lon(t)
        stamp[s] = round; gScore[s] = 0.0; parentEdge[s] = -1
        open.push(Geo.distance(g.lat(s), g.lon(s), tLat, tLon), s)
        var expanded = 0
        while (open.size > 0) {
            val u = open.popNode()
            // Stale heap entries are skipped instead of being removed when a better key is pushed.
            if (closed[u] == round) continue
            closed[u] = round
            // Stops once the target is popped; an expansion cap of three million nodes guards the
            // loop below.
            if (u == t) break
            if (++expanded > 3_000_000) return null // safety
            val gu = gScore[u]
            for (e in g.first[u] until g.first[u + 1]) {
                var m = factor(act, e)
                if (m.isInfinite() || m.isNaN()) continue
                // Edges already used earlier in the loop cost four times as much, which steers
                // later legs away from retracing them.
                if (edgeKey(e, u) in penal) m *= 4.0
                val v = g.target[e]
                if (closed[v] == round) continue
                val ng = gu + g.length[e] * m
                if (stamp[v] != round || ng < gScore[v]) {
                    stamp[v] = round
                    gScore[v] = ng
                    parentEdge[v] = e
                    val h = Geo.distance(g.lat(v), g.lon(v), tLat, tLon)
                    open.push(ng + h, v)
                }
            }
        }
        // The target was never popped, so no passable path was found.
        if (closed[t] != round) return null
        val path = ArrayList<Int>()
        var c = t
        while (c != s) {
            val e = parentEdge[c]
            path.add(e)
            // Paths are stored as edge ids only, so each step back needs sourceOf to find the
            // previous node.
            c = sourceOf(e)
        }
        path.reverse()
        return path
    }

    /**
     * Finds the largest node u with first[u] <= e, skipping nodes that have no edges. With first =
     * [0, 2, 2, 5] and e = 3 the search moves lo to 1 and then to 2, and node 2 owns edges 2 to 4.
     */
    private fun sourceOf(e: Int): Int {
        var lo = 0
        var hi = g.nodeCount - 1
        while (lo < hi) {
            val mid = (lo + hi + 1) ushr 1
            if (g.first[mid] <= e) lo = mid else hi = mid - 1
        }
        return lo
    }

    /**
     * Routes a fixed multi-stop trip through `points` in the order given.
     * Intermediate points snap to nodes reachable from the first point; the
     * legs are plain A* paths without edge penalties.
     */
    @Throws(PlanningException::class)
    fun routeVia(points: List<LatLon>, activity: ActivityType): PlannedRoute {
        // Fewer than two points throws IllegalArgumentException, not PlanningException.
        require(points.size >= 2)
        val start = pickStart(points.first(), activity)
            ?: throw PlanningException("No usable road near the first point.")
        val reach = reachableFrom(start, activity)
        val nodes = mutableListOf(start)
        for (p in points.drop(1)) {
            // Later points may only snap to nodes in the start's reachable set, so every leg has a
            // route.
            val n = g.nearest(p, snapStart(activity)) { reach[it] && usable(activity, it) }
                ?: throw PlanningException("No usable road near one of the points.")
            // Points snapping to the same node as the previous one are dropped; if all do, the
            // route is the lone start point with distance 0.
            if (n != nodes.last()) nodes.add(n)
        }
        val edges = ArrayList<Int>()
        for (i in 1 until nodes.size) {
            val leg = astar(nodes[i - 1], nodes[i], activity, emptySet())
                ?: throw PlanningException("Couldn't connect two of the points by road.")
            edges.addAll(leg)
        }
        // The polyline is the start point followed by the end node of every edge in order.
        val pts = ArrayList<LatLon>(edges.size + 1)
        pts.add(g.point(start))
        for (e in edges) pts.add(g.point(g.target[e]))
        val dist = edges.sumOf { g.length[it].toDouble() }
        return PlannedRoute(pts, dist, activity, dist) // not a loop: the target is the routed distance
    }

    /**
     * Plans a loop of approximately `targetM` metres. Runs up to 10
     * attempts and returns the closest match it finds.
     */
    fun plan(start: LatLon, targetM: Double, activity: ActivityType, random: Random = Random.Default): PlannedRoute {
        val s = pickStart(start, activity)
            ?: throw PlanningException(
                if (activity.isDrive) "No drivable road within 3 km of your position. " +
                    "Download long-drive roads for this area in Maps."
                else "No usable road or path within 1.5 km of your position. " +
                    "Are you inside the downloaded area?"
            )
        val reach = reachableFrom(s, activity)

        var best: PlannedRoute? = null
        var bestErr = Double.MAX_VALUE
        // Expected ratio of routed length to polygon perimeter; it is corrected from each
        // attempt's result.
        var detour = 1.25
        for (attempt in 0 until 10) {
            // Waypoint count adapts to length.
            val wpCount = when {
                targetM < 3_000 -> 2
                targetM > 60_000 -> if (random.nextBoolean()) 3 else 4
                else -> 3
            }
            // Radius of a regular k-gon whose perimeter, scaled by `detour`,
            // matches the target; `detour` is corrected after each attempt.
            val k = (wpCount + 1).toDouble()
            // A regular k-gon of circumradius R has perimeter 2kR·sin(π/k). For a 10,000 m target
            // with three waypoints, k = 4 and detour = 1.25, this gives 10000 / (8 × 0.7071 ×
            // 1.25) ≈ 1414 m.
            val radius = (targetM / 2.0) /
                (k * sin(kotlin.math.PI / k) * detour)
            val bearing = random.nextDouble(0.0, 360.0)
            // Placing the centre at that radius from the start puts the start on the circle, so
            // the start is one of the k vertices.
            val center = Geo.destination(start, bearing, radius)
            // Bearing from the centre back to the start; the waypoints are stepped around from
            // here.
            val loopAngle = (bearing + 180.0) % 360.0
            val dir = if (random.nextBoolean()) 1 else -1
            // With k = 4, bearing 30 and dir = 1, the waypoints lie at 300, 390 and 480 degrees
            // from the centre; i = k would land back on the start.
            val wp = (1..wpCount).map { i ->
                Geo.destination(center, loopAngle + dir * i * 360.0 / k, radius)
            }
            // Snap the waypoints to the road network; the search radius
            // scales with the loop radius.
            val nodes = ArrayList<Int>(wpCount + 2)
            nodes.add(s)
            var snapOk = true
            for (p in wp) {
                // Half the loop radius, clamped per target length.
                val r = if (targetM > 60_000) (radius * 0.5).coerceIn(1500.0, 3000.0)
                        else maxOf(600.0, radius * 0.5)
                val n = g.nearest(p, r) { reach[it] && usable(activity, it) }
                // A failed snap skips the attempt without changing detour.
                if (n == null) { if (debug) println("dbg: no waypoint near $p"); snapOk = false; break }
                if (n != nodes.last()) nodes.add(n)
            }
            if (!snapOk) continue
            nodes.add(s)
            // Fewer than three nodes means every waypoint snapped to the start.
            if (nodes.size < 3) continue

            // Route legs with back-track penalisation.
            val penal = HashSet<Long>()
            val edges = ArrayList<Int>()
            var total = 0.0
            var okLegs = true
            for (i in 1 until nodes.size) {
                val leg = astar(nodes[i - 1], nodes[i], activity, penal)
                if (leg == null) { okLegs = false; if (debug) println("dbg: leg ${i} failed"); break }
                for (e in leg) {
                    val u = sourceOf(e)
                    penal += edgeKey(e, u)
                    total += g.length[e]
                }
                edges.addAll(leg)
            }
            if (!okLegs || edges.isEmpty()) continue

            val pts = ArrayList<LatLon>(edges.size + 1)
            pts.add(g.point(s))
            for (e in edges) pts.add(g.point(g.target[e]))
            // Relative error: 11,000 m against a 10,000 m target gives 0.10, which is accepted at
            // once below.
            val err = abs(total / targetM - 1.0)
            if (debug) println("dbg: attempt $attempt dist=${total.toInt()} target=${targetM.toInt()} detour=$detour")
            if (err < bestErr) {
                bestErr = err
                best = PlannedRoute(pts, total, activity, targetM)
            }
            if (err <= 0.10) break // good enough, accept immediately
            // rescale the detour factor for the next attempt
            detour = (detour * total / targetM).coerceIn(0.8, 3.0)
        }
        // Accept up to 50% off.
        return best?.takeIf { bestErr < 0.5 }
            ?: throw PlanningException(
                "Couldn't find a loop of that length here. " +
                "Try a different distance, or move closer to the area centre."
            )
    }

    /** Binary min-heap over Double keys mapped to node ids. */
    private class MinHeap {
        private var keys = DoubleArray(1024)
        private var nodes = IntArray(1024)
        var size = 0
            private set

        /**
         * Sift-up: parents are moved down until one has a key no larger than k, so equal keys stop
         * the climb.
         */
        fun push(k: Double, n: Int) {
            if (size == keys.size) {
                // Both arrays double together, keeping keys and nodes index-aligned.
                keys = keys.copyOf(size * 2); nodes = nodes.copyOf(size * 2)
            }
            var i = size++
            while (i > 0) {
                val p = (i - 1) / 2
                if (keys[p] <= k) break
                keys[i] = keys[p]; nodes[i] = nodes[p]; i = p
            }
            keys[i] = k; nodes[i] = n
        }

        /**
         * Callers must check size > 0 first; only the node is returned and its key is discarded.
         */
        fun popNode(): Int {
            val top = nodes[0]
            size--
            if (size > 0) {
                // The last element fills the root's place and sifts down toward the smaller child.
                val k = keys[size]; val n = nodes[size]
                var i = 0
                while (true) {
                    var c = i * 2 + 1
                    if (c >= size) break
                    if (c + 1 < size && keys[c + 1] < keys[c]) c++
                    if (keys[c] >= k) break
                    keys[i] = keys[c]; nodes[i] = nodes[c]; i = c
                }
                keys[i] = k; nodes[i] = n
            }
            return top
        }
    }

    companion object {
        /**
         * Shared by every instance; the annotation gives Java callers a static accessor.
         */
        @JvmStatic
        var debug = false
    }
}
