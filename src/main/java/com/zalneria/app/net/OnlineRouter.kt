/*
 * Plans routes by asking public OSRM servers over HTTP rather than the local road graph. plan
 * builds a round trip by placing waypoints on a circle next to the start and routing start,
 * waypoints, start. It repeats up to four times, rescaling the circle by how far the returned
 * distance missed the target. via routes fixed points in order. Both go through request, which
 * tries each server for the activity in turn and turns the first good GeoJSON answer into a
 * PlannedRoute.
 */
package com.zalneria.app.net

import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import com.zalneria.app.routing.PlannedRoute
import com.zalneria.app.routing.PlanningException
import java.io.IOException
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONObject

/**
 * Route through a public OSRM server instead of the local road graph.
 * Loops are built by routing through waypoints placed on a circle, so the route is
 * genuine snapped roads that close back on themselves.
 */
object OnlineRouter {

    private const val TIMEOUT_MS = 10_000
    private const val MAX_REQUESTS = 4

    private fun servers(activity: ActivityType): List<String> = when (activity) {
        ActivityType.WALKING, ActivityType.JOGGING ->
            listOf("https://routing.openstreetmap.de/routed-foot/route/v1/driving/")
        ActivityType.CYCLING ->
            listOf("https://routing.openstreetmap.de/routed-bike/route/v1/driving/")
        ActivityType.LONG_DRIVE_BIKE, ActivityType.LONG_DRIVE_CAR -> listOf(
            "https://routing.openstreetmap.de/routed-car/route/v1/driving/",
            "https://router.project-osrm.org/route/v1/driving/",
        )
    }

    fun plan(start: LatLon, targetM: Double, activity: ActivityType,
             random: Random = Random.Default): PlannedRoute {
        // Shorter loops use fewer waypoints: a 2 km target gets 2, 10 km gets 3 and 80 km gets 4.
        val wp = when { targetM < 3_000 -> 2; targetM > 60_000 -> 4; else -> 3 }
        val bearing = random.nextDouble(0.0, 360.0)
        val side = if (random.nextBoolean()) 1 else -1
        var inflation = 1.3
        var best: PlannedRoute? = null
        var bestErr = Double.MAX_VALUE
        var lastError: Exception? = null

        repeat(MAX_REQUESTS) {
            // Waypoints sit on a circle whose size is scaled by the current inflation estimate.
            val n = wp + 1
            // With n polygon vertices the straight-line perimeter is 2·n·r·sin(π/n), so this makes
            // it targetM / inflation; for 10 km with 3 waypoints and inflation 1.3, the radius is
            // about 1360 m.
            val radius = targetM / (2 * inflation * n * sin(PI / n))
            val center = Geo.destination(start, bearing, radius)
            // The start lies roughly at bearing fold from the circle centre, so it acts as vertex
            // 0 and the waypoints follow at equal angles, turning one way or the other by side.
            val fold = (bearing + 180) % 360
            val out = (1..wp).map { i ->
                Geo.destination(center, fold + i * side * 360.0 / n, radius)
            }
            val r = try {
                request(listOf(start) + out + start, activity)
            } catch (e: Exception) {
                lastError = e
                // A failed request still uses up one of the attempts.
                return@repeat
            }
            val err = abs(r.distanceM / targetM - 1.0)
            if (err < bestErr) {
                best = r.copy(targetM = targetM); bestErr = err
            }
            // Within 12% of the target, the best loop is returned at once.
            if (err <= 0.12) return best!!
            // Learns the ratio of road distance to straight-line distance: a 13 km answer for a 10
            // km target at inflation 1.3 gives 1.69, kept within 0.8 to 3.0.
            inflation = (inflation * r.distanceM / targetM).coerceIn(0.8, 3.0)
        }
        // Otherwise the closest loop is accepted only if it is within 50% of the target.
        best?.takeIf { bestErr < 0.5 }?.let { return it }
        throw PlanningException(lastError?.let { "Online routing failed (${it.message?.take(80)})." }
            ?: "Couldn't find a loop of that length here. Try a different distance.")
    }

    /** Routes through the given points in order. */
    fun via(points: List<LatLon>, activity: ActivityType): PlannedRoute {
        val r = request(points, activity)
        return r.copy(targetM = r.distanceM)
    }

    /** Asks each server in turn; the first usable answer wins. */
    private fun request(points: List<LatLon>, activity: ActivityType): PlannedRoute {
        // Coordinates go lon,lat with a dot decimal, as OSRM expects.
        val coords = points.joinToString(";") {
            "%.6f,%.6f".format(Locale.US, it.lon, it.lat)
        }
        var lastError: Exception? = null

        for (server in servers(activity)) {
            try {
                val url = "$server$coords?overview=full&geometries=geojson&continue_straight=false"
                val conn = Http.open(url, timeoutMs = TIMEOUT_MS)
                val text = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                val json = JSONObject(text)
                // Any answer whose code is not Ok becomes an exception, so the next server is
                // tried.
                if (json.optString("code") != "Ok") {
                    throw IOException("OSRM: ${json.optString("code")} ${json.optString("message")}")
                }
                val route = json.getJSONArray("routes").getJSONObject(0)
                val geom = route.getJSONObject("geometry").getJSONArray("coordinates")
                val shape = ArrayList<LatLon>(geom.length())
                for (i in 0 until geom.length()) {
                    val c = geom.getJSONArray(i)
                    // GeoJSON positions are [lon, lat].
                    shape.add(LatLon(c.getDouble(1), c.getDouble(0)))
                }
                return PlannedRoute(
                    shape, route.getDouble("distance"), activity, 0.0, online = true,
                )
            } catch (e: Exception) { lastError = e }
        }
        throw lastError ?: IOException("No routing server")
    }
}
