/*
 * Keeps the app's screen state in StateFlows and coordinates area setup, road-network loading,
 * offline-map downloads and route planning. The init block starts three collectors: active-area
 * changes call loadGraph, position plus area-list changes call followLocation, and position alone
 * drives city detection. A separate polling loop publishes map-download progress. Setup runs
 * search, then select, then download. Download creates an Area, may enqueue a map file, and then
 * fetches or builds road graphs; cancellation works through volatile flags plus a held connection
 * that is disconnected on its own thread. Planning works from a PlannerUi snapshot, tries online
 * routing when allowed and falls back to the offline loopPlanner.
 */
package com.zalneria.app.ui

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalneria.app.PlannerApp
import com.zalneria.app.Recorder
import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.Area
import com.zalneria.app.data.AreaStore
import com.zalneria.app.data.BBox
import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import com.zalneria.app.data.TrackDb
import com.zalneria.app.diagnostics.Diagnostics
import com.zalneria.app.net.CatalogEntry
import com.zalneria.app.net.Http
import com.zalneria.app.net.MapCatalog
import com.zalneria.app.net.Place
import com.zalneria.app.net.RoadProgress
import com.zalneria.app.net.RoadStage
import com.zalneria.app.routing.LoopPlanner
import com.zalneria.app.routing.PlannedRoute
import com.zalneria.app.routing.PlanningException
import com.zalneria.app.routing.RoadGraph
import com.zalneria.app.ui.theme.ThemeMode
import java.io.File
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.mapsforge.map.reader.MapFile

/**
 * The Application passed in must be a PlannerApp, because every shared service below is taken from
 * it.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * This cast throws ClassCastException when the application class is anything other than
     * PlannerApp, so the view model cannot be built in that case.
     */
    private val plannerApp = app as PlannerApp
    val areaStore: AreaStore = plannerApp.areaStore
    val trackDb: TrackDb = plannerApp.trackDb
    val location: StateFlow<Location?> = plannerApp.locationProvider.location
    val themeMode: StateFlow<ThemeMode> = plannerApp.themeSettings.mode
    val recorder: Recorder = plannerApp.recorder

    /**
     * Stays None until the active-area collector in init calls loadGraph.
     */
    private val _graph = MutableStateFlow<GraphState>(GraphState.None)
    val graph: StateFlow<GraphState> = _graph
    private val _planner = MutableStateFlow(PlannerUi())
    val planner: StateFlow<PlannerUi> = _planner
    /**
     * Declared internal so code elsewhere in the module that receives this view model can write
     * setup state, not only read it.
     */
    internal val _setup = MutableStateFlow(SetupUi())
    val setup: StateFlow<SetupUi> = _setup

    // Offline-map downloads (area id -> live progress)
    private val _mapProgress = MutableStateFlow<Map<String, MapDownloadInfo>>(emptyMap())
    val mapProgress: StateFlow<Map<String, MapDownloadInfo>> = _mapProgress
    // Ended map downloads, kept while their area exists
    internal val endedDownloads = ConcurrentHashMap<String, MapDownloadInfo>()
    /**
     * Keyed by DownloadManager id; cancelMapDownload drops the samples of the id it cancels.
     */
    internal val speedSamples = HashMap<Long, ArrayDeque<Pair<Long, Long>>>()

    // Driving-route network (separate drivable graph, loaded on demand)
    internal val _driveGraph = MutableStateFlow<Pair<String, RoadGraph>?>(null)
    val driveGraph: StateFlow<Pair<String, RoadGraph>?> = _driveGraph
    /**
     * Cached together with _driveGraph; every place that drops the drive network resets both.
     */
    internal var drivePlanner: LoopPlanner? = null
    /**
     * Null means no offline network is ready. planOffline then fails with a message, and plan
     * skips its offline fallback.
     */
    internal var loopPlanner: LoopPlanner? = null
    internal val _driveDownloads = MutableStateFlow<Map<String, RoadProgress>>(emptyMap())
    val driveDownloads: StateFlow<Map<String, RoadProgress>> = _driveDownloads

    /**
     * Calls mkdirs on every use, so the folder exists before DownloadManager or MapFile touches
     * it.
     */
    private fun mapsDir(): File = File(getApplication<Application>().getExternalFilesDir(null), "maps")
        .apply { mkdirs() }

    // ---- Map source: online vs offline (installed map) ----
    private val prefs = app.getSharedPreferences("planner", Context.MODE_PRIVATE)
    /**
     * A missing preference yields "" and an unknown name also makes valueOf throw, so runCatching
     * falls back to AUTO in both cases.
     */
    private val _mapSource = MutableStateFlow(
        runCatching { MapSource.valueOf(prefs.getString("map_source", null) ?: "") }
            .getOrDefault(MapSource.AUTO)
    )
    val mapSource: StateFlow<MapSource> = _mapSource
    private val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online
    // The user chose the offline map even though we're online
    private val _offlineAccepted = MutableStateFlow(false)
    val offlineAccepted: StateFlow<Boolean> = _offlineAccepted
    // Bumps once each time connectivity returns
    private val _backOnline = MutableStateFlow(0)
    val backOnline: StateFlow<Int> = _backOnline

    /**
     * apply() writes the preference asynchronously, while the flow updates at once.
     */
    fun setMapSource(m: MapSource) {
        prefs.edit().putString("map_source", m.name).apply()
        _mapSource.value = m
    }
    /**
     * updateOnline clears this again each time connectivity comes back.
     */
    fun acceptOffline() { _offlineAccepted.value = true }

    /**
     * All three callbacks ignore the Network argument and re-query the active network, so the
     * state always reflects the current default network.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = updateOnline()
        override fun onLost(network: Network) = updateOnline()
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = updateOnline()
    }

    /**
     * Only an offline-to-online edge counts. For example, false→true raises backOnline from 0 to 1
     * and withdraws the offline acceptance, while true→true or a loss of connection changes
     * neither.
     */
    private fun updateOnline() {
        val now = isOnline()
        val was = _online.value
        _online.value = now
        if (now && !was) { _backOnline.value = _backOnline.value + 1; _offlineAccepted.value = false }
    }

    /**
     * Online routing needs both AUTO and a live connection; any other MapSource makes plan use the
     * offline network only.
     */
    fun useOnline() = _mapSource.value == MapSource.AUTO && _online.value

    private val _detected = MutableStateFlow(DetectedCity())
    val detected: StateFlow<DetectedCity> = _detected

    // Road networks being built or fetched again (area id -> progress)
    internal val _roadRetry = MutableStateFlow<Map<String, RoadProgress>>(emptyMap())
    val roadRetry: StateFlow<Map<String, RoadProgress>> = _roadRetry
    /**
     * Shared by buildRoadsFromMap and retryRoads; cancelRetryRoads sets it.
     */
    @Volatile internal var retryCancelled = false
    @Volatile internal var retryConn: HttpURLConnection? = null

    // Bounds of each offline map file (null if it can't be read)
    private val mapBounds = HashMap<String, BBox?>()
    /**
     * Position at the last full followLocation pass; null until the first fix, which therefore
     * always runs the whole check.
     */
    private var lastFollowCheck: LatLon? = null
    /**
     * Ensures at most one automatic area creation is in flight.
     */
    private var autoAreaJob: Job? = null

    init {
        viewModelScope.launch {
            // combine emits whenever either the area list or the active id changes, so edits to
            // any area also reach loadGraph. loadGraph returns early when the active area is
            // already Ready.
            combine(areaStore.areas, areaStore.activeId) { a, id -> a to id }
                .collect { (areas, id) ->
                    val active = areas.firstOrNull { it.id == id }
                    loadGraph(active)
                }
        }
        // Runs until viewModelScope is cancelled when the view model is cleared.
        viewModelScope.launch { watchMapDownloads() }
        // Seeds the flag before the callback exists, so the first callback can detect a real
        // offline-to-online change.
        _online.value = isOnline()
        // If registration fails, the online flag keeps its initial value and is not tracked
        // afterwards.
        runCatching {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(networkCallback)
        }
        // Follow the position: select or create the area you're standing in
        viewModelScope.launch {
            // The area list is combined in so followLocation runs again when areas change. A null
            // location leaves the collector early through the elvis return.
            combine(location, areaStore.areas) { loc, a -> loc to a }
                .collect { (loc, _) ->
                    val p = LatLon(loc?.latitude ?: return@collect, loc.longitude)
                    // Because of the 2 km throttle, most of these calls return at once.
                    followLocation(p)
                }
        }
        // Look up the city around the current position
        viewModelScope.launch {
            // Only non-null fixes trigger a lookup.
            location.collect { loc ->
                if (loc != null) maybeDetectCity(LatLon(loc.latitude, loc.longitude))
            }
        }
    }

    fun cycleTheme() = plannerApp.themeSettings.cycle()

    /**
     * The unregister call is wrapped the same way as registration, so a failed earlier
     * registration cannot make cleanup throw.
     */
    override fun onCleared() {
        runCatching {
            val cm = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            cm.unregisterNetworkCallback(networkCallback)
        }
        super.onCleared()
    }

    /**
     * True only when the active network reports INTERNET capability. With no active network the
     * capabilities are null and the result is false.
     */
    fun isOnline(): Boolean =
        (getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager).run { getNetworkCapabilities(activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true }

    // When the tracked position enters an area you haven't downloaded, create that
    // area automatically (named after the place) and select it.
    internal fun followLocation(p: LatLon) {
        // Only act every ~2 km
        lastFollowCheck?.let { if (Geo.distance(it, p) < 2000) return }
        // A fix 1.5 km from this point returns early; a fix 2.1 km away passes and becomes the new
        // reference point.
        lastFollowCheck = p
        val current = areaStore.areas.value
        // With no areas at all there is no map file to borrow, so nothing is created.
        if (current.isEmpty()) return
        // If we're inside an existing area, make sure it's the active one
        val inside = current.filter { it.bbox.contains(p) }
        // When areas overlap, the one whose center is nearest wins. For example, areas with
        // centers 3 km and 8 km away both contain p, and the 3 km area is chosen.
        val match = inside.minByOrNull { Geo.distance(it.center, p) }
        if (match != null) {
            // setActive is called only on a real change, because each change makes the area
            // collector run loadGraph.
            if (areaStore.activeId.value != match.id) areaStore.setActive(match.id)
            return
        }
        // Not in any downloaded area — auto-create one here
        if (autoAreaJob?.isActive == true) return
        // A non-empty map means a road build or retry is running for some area.
        if (_roadRetry.value.isNotEmpty()) return // don't interrupt a road build in progress
        autoAreaJob = viewModelScope.launch {
            // An existing area whose offline map also covers this spot
            val src = withContext(Dispatchers.IO) {
                // Creation needs an existing area whose map file is on disk and whose bounds
                // contain p; otherwise the job ends without creating anything. mapCovers opens
                // files, hence the IO dispatcher.
                current.firstOrNull { it.mapFile != null && File(it.mapFile).exists() && mapCovers(it.mapFile, p) }
            } ?: return@launch
            // The place name is looked up only when online. Offline, the city name falls back to
            // coordinates formatted with Locale.US, e.g. "Near 48.137, 11.575".
            val place = if (isOnline()) withContext(Dispatchers.IO) { reversePlaceOrNull(p) } else null
            // Radius in meters, so the new area covers roughly 12 km around the position.
            val radiusM = 12000.0
            val id = "auto-${System.currentTimeMillis() / 1000}"
            // No road graph exists yet. The setActive call below makes loadGraph see a missing
            // graph next to an existing map file, and loadGraph then calls buildRoadsFromMap.
            // mapDownloadId stays null because the map file is shared.
            val area = Area(
                id = id,
                name = place?.city ?: String.format(Locale.US, "Near %.3f, %.3f", p.lat, p.lon),
                country = place?.country ?: src.country,
                center = p,
                bbox = Geo.bboxAround(p, radiusM),
                graphFile = File(areaStore.areasDir, "$id.graph").absolutePath,
                mapFile = src.mapFile,
                mapUrl = src.mapUrl,
                mapDownloadId = null,
                createdAt = System.currentTimeMillis(),
            )
            areaStore.upsert(area)
            areaStore.setActive(id)
        }
    }

    internal fun mapCovers(mapFile: String, p: LatLon): Boolean = mapBounds.getOrPut(mapFile) {
        // Any exception while opening or reading the file becomes null, and null makes mapCovers
        // return false.
        runCatching {
            val m = MapFile(File(mapFile))
            // The finally block closes the file even when boundingBox throws.
            try {
                m.boundingBox().let { BBox(it.minLatitude, it.minLongitude, it.maxLatitude, it.maxLongitude) }
            } finally {
                m.close()
            }
        }.getOrNull()
    }?.contains(p) == true

    /**
     * Status machine. LOOKING blocks new lookups; FOUND blocks them while the device stays within
     * 5 km of the found place. OFFLINE and FAILED allow a retry on the next fix.
     */
    internal fun maybeDetectCity(here: LatLon) {
        val cur = _detected.value
        // Still good – same place or already looking
        if (cur.status == DetectedCity.Status.LOOKING) return
        // For example, a found place whose center is 3 km away is kept, while one 6 km away
        // triggers a new lookup.
        if (cur.status == DetectedCity.Status.FOUND && cur.place != null && Geo.distance(cur.place.center, here) < 5_000) return
        if (!isOnline()) { _detected.value = DetectedCity(DetectedCity.Status.OFFLINE); return }
        // The previous place is carried over while LOOKING, so useDetectedCity can still use it.
        _detected.value = DetectedCity(DetectedCity.Status.LOOKING, cur.place)
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { reverseGeocodeResult(here) }
            // A failed lookup stores FAILED with no place, so the next non-null fix tries again.
            r.getOrNull()?.let { _detected.value = DetectedCity(DetectedCity.Status.FOUND, it) }
                ?: run { _detected.value = DetectedCity(DetectedCity.Status.FAILED) }
        }
    }

    /**
     * Skips the search step: it fills the setup fields with the detected place, lists it as the
     * only suggestion and selects it.
     */
    fun useDetectedCity() {
        val d = _detected.value.place ?: return
        _setup.update { s -> s.copy(city = d.city, country = d.country, results = listOf(d)) }
        select(d)
    }

    fun startLocation() = plannerApp.locationProvider.start()
    fun stopLocation() = plannerApp.locationProvider.stop()

    /** Loads the active area's long-drive network, if it has one on disk */
    internal suspend fun ensureDriveGraph(): LoopPlanner? {
        val area = areaStore.active() ?: return null
        val file = area.driveGraphFile?.let { File(it) }?.takeIf { it.exists() } ?: return null
        val loaded = _driveGraph.value
        if (loaded != null && loaded.first == area.id) return drivePlanner
        return withContext(Dispatchers.Default) { ensureDriveGraphPlanner(file, this@AppViewModel, area) }
    }

    /**
     * The order matters. First the drive network of another area is dropped, then the no-area case
     * is handled, then a graph is built from the map when needed, and only then is a stored graph
     * loaded.
     */
    internal suspend fun loadGraph(area: Area?) {
        // Drop the drive network when the area changes
        if (_driveGraph.value?.first != area?.id) { _driveGraph.value = null; drivePlanner = null }
        if (area == null) { _graph.value = GraphState.None; loopPlanner = null; return }
        // If we have the offline map but no road network yet, build it from the map
        if (!File(area.graphFile).exists() && area.mapFile != null && File(area.mapFile).exists()) {
            _graph.value = GraphState.Loading; buildRoadsFromMap(area); return
        }
        val current = _graph.value
        // Skips a reload when the area list changes but the active area is already loaded.
        if (current is GraphState.Ready && current.areaId == area.id) return
        _graph.value = GraphState.Loading
        _graph.value = withContext(Dispatchers.Default) { loadGraphState(area, this@AppViewModel) }
    }

    fun setActivity(a: ActivityType) {
        // Switching between drive and non-drive activities resets the targets. Moving to a drive
        // sets 100 km and 120 min; leaving a drive sets 20 km for cycling, 5 km otherwise, and 45
        // min. Within the same family the values are kept. The speed always resets to the
        // activity's default.
        _planner.update { p ->
            p.copy(
                activity = a,
                speedKmh = a.defaultSpeedKmh,
                distanceKm = when {
                    a.isDrive && !p.activity.isDrive -> 100.0
                    !a.isDrive && p.activity.isDrive -> if (a == ActivityType.CYCLING) 20.0 else 5.0
                    else -> p.distanceKm
                },
                minutes = when {
                    a.isDrive && !p.activity.isDrive -> 120
                    !a.isDrive && p.activity.isDrive -> 45
                    else -> p.minutes
                },
                route = null,
                error = null,
            )
        }
        // Preloads the drive network so a later offline plan does not wait for it.
        if (a.isDrive) viewModelScope.launch { ensureDriveGraph() }
        // Re-route the drawn route for the new activity
        if (_planner.value.drawing) routeDrawn()
    }
    fun setMode(m: TargetMode) = _planner.update { it.copy(mode = m, error = null) }
    fun setDistance(km: Double) {
        // Limits are 0.5 to 1000 km for drive activities and 0.5 to 300 km otherwise, judged by
        // the activity current at call time.
        _planner.update { it.copy(distanceKm = km.coerceIn(0.5, if (it.activity.isDrive) 1000.0 else 300.0), error = null) }
    }
    /**
     * Keeps time targets between 5 and 600 minutes.
     */
    fun setMinutes(min: Int) = _planner.update { it.copy(minutes = min.coerceIn(5, 600), error = null) }
    fun setSpeed(kmh: Double) {
        // Limits are 2 to 130 km/h when driving and 2 to 50 km/h otherwise. An existing error is
        // left untouched.
        _planner.update { it.copy(speedKmh = kmh.coerceIn(2.0, if (it.activity.isDrive) 130.0 else 50.0)) }
    }
    fun clearRoute() = _planner.update { it.copy(route = null, error = null, notice = null) }

    /**
     * Holds the latest drawn-route job; routeDrawn cancels the previous one, so only the newest
     * waypoints write a result.
     */
    private var drawJob: Job? = null

    /** Free drawing mode */
    fun startDrawing(start: LatLon?) = _planner.update {
        // A null start leaves the point list empty until the first tap.
        it.copy(route = null, error = null, notice = null, drawing = true, drawPoints = listOfNotNull(start))
    }
    fun addDrawPoint(p: LatLon) {
        _planner.update { it.copy(drawPoints = it.drawPoints + p) }
        routeDrawn()
    }
    fun undoDrawPoint() {
        // Never removes the first point, so undo cannot empty a started drawing.
        _planner.update { it.copy(drawPoints = if (it.drawPoints.size > 1) it.drawPoints.dropLast(1) else it.drawPoints) }
        routeDrawn()
    }
    fun toggleDrawLoop() {
        _planner.update { it.copy(drawLoop = !it.drawLoop) }
        routeDrawn()
    }
    /**
     * Leaves drawing mode but keeps the computed route.
     */
    fun finishDrawing() = _planner.update { it.copy(drawing = false, drawPoints = emptyList()) }
    fun cancelDrawing() {
        // Cancelling stops a pending result from overwriting the cleared state below.
        drawJob?.cancel()
        _planner.update { it.copy(route = null, planning = false, drawing = false, drawPoints = emptyList()) }
    }

    /**
     * Works on one snapshot of PlannerUi. If routing fails, the previous route stays and only the
     * error is shown.
     */
    private fun routeDrawn() {
        val p = _planner.value
        // A closed loop returns to the first point
        val waypoints = if (p.drawLoop && p.drawPoints.size >= 2) p.drawPoints + p.drawPoints.first() else p.drawPoints
        drawJob?.cancel()
        if (waypoints.size < 2) {
            _planner.update { it.copy(route = null, planning = false) }
            return
        }
        _planner.update { it.copy(planning = true, error = null) }
        drawJob = viewModelScope.launch {
            // A cancelled job throws out of withContext, so it never reaches the update below.
            val result = withContext(Dispatchers.IO) { computeRoute(this@AppViewModel, p, waypoints) }
            _planner.update { it.copy(route = result.getOrNull() ?: it.route, planning = false, error = result.exceptionOrNull()?.message) }
        }
    }

    /**
     * In distance mode, 5 km gives 5000 m. In time mode, 12 km/h for 45 min gives 12 × 1000 × 45 /
     * 60 = 9000 m.
     */
    fun targetMeters(p: PlannerUi = _planner.value): Double =
        if (p.mode == TargetMode.DISTANCE) p.distanceKm * 1000
        else p.speedKmh * 1000 * p.minutes / 60.0

    fun plan(start: LatLon) {
        // The snapshot is taken before routing starts, so edits made while routing do not change
        // this run.
        val p = _planner.value
        _planner.update { it.copy(planning = true, error = null, notice = null) }
        viewModelScope.launch {
            var notice: String? = null
            // Online first when allowed, the offline network as fallback
            val result = if (!useOnline()) planOffline(start, p) else {
                val online = withContext(Dispatchers.IO) { planOnline(start, this@AppViewModel, p) }
                if (online.isSuccess || loopPlanner == null) online
                else {
                    val offline = planOffline(start, p)
                    if (offline.isSuccess) notice = "Online routing unavailable – offline route"
                    if (offline.isFailure) online else offline
                }
            }
            result.exceptionOrNull()?.let { Diagnostics.error("plan ${p.activity}", it.message, it) }
            notice?.let { Diagnostics.info("plan", it) }
            _planner.update {
                it.copy(
                    route = result.getOrNull(),
                    planning = false,
                    error = result.exceptionOrNull()?.message,
                    notice = notice,
                )
            }
        }
    }

    /**
     * Why no offline network can plan. The message depends on whether any area exists. With areas
     * but no planner, the network is still being loaded or built.
     */
    internal fun noOfflineNetwork() = PlanningException(
        if (areaStore.areas.value.isEmpty())
            "No internet and no offline map. Download one in Offline maps next time you're online."
        else "The offline road network is still loading.")

    private suspend fun planOffline(start: LatLon, p: PlannerUi): Result<PlannedRoute> {
        val pl = loopPlanner ?: return Result.failure(noOfflineNetwork())
        // The drive network's planner is used only for drive activities; if it is missing, the
        // area's planner plans the drive.
        val driveNet = if (p.activity.isDrive) ensureDriveGraph() else null
        return withContext(Dispatchers.Default) {
            // runCatching turns exceptions thrown by plan into a failed Result for plan.
            runCatching { (driveNet ?: pl).plan(start, targetMeters(p), p.activity) }
        }
    }

    // ---- Setup ----
    private var setupJob: Job? = null

    fun setCity(s: String) = _setup.update { it.copy(city = s, error = null) }
    fun setCountry(s: String) = _setup.update { it.copy(country = s, error = null) }
    fun setRadius(km: Int) = _setup.update { it.copy(radiusKm = km) }
    fun setIncludeDrive(on: Boolean) = _setup.update { it.copy(includeDrive = on) }
    fun setDriveRadius(km: Int) = _setup.update { it.copy(driveRadiusKm = km) }
    fun chooseMap(e: CatalogEntry?) = _setup.update { it.copy(chosenMap = e) }
    fun resetSetup() {
        // Cancels a running download job before resetting the setup fields.
        setupJob?.cancel()
        _setup.value = SetupUi()
    }

    fun search() {
        val s = _setup.value
        // Both fields must be non-blank; the search then uses this snapshot, not later edits.
        if (s.city.isBlank() || s.country.isBlank()) { _setup.update { it.copy(error = "Please enter both a city and a country.") }; return }
        // Clears earlier results so stale suggestions are not shown during the query.
        _setup.update { it.copy(searching = true, error = null, selected = null, results = emptyList()) }
        viewModelScope.launch {
            val results = withContext(Dispatchers.IO) { searchPlaces(s) }
            _setup.update {
                it.copy(
                    searching = false,
                    results = results.getOrNull() ?: emptyList(),
                    error = results.exceptionOrNull()?.let { e -> "Search failed (are you online?): ${e.message}" }
                        ?: if (results.getOrNull().isNullOrEmpty()) "No place found. Check the spelling." else null,
                )
            }
            // A single hit is selected straight away
            results.getOrNull()?.singleOrNull()?.let { select(it) }
        }
    }

    /**
     * Resets every field that depends on a place before selectPlace runs, so nothing from the
     * previous place lingers.
     */
    fun select(place: Place) {
        _setup.update {
            it.copy(
                selected = place, catalogLoading = true, catalog = emptyList(),
                suggested = emptyList(), chosenMap = null,
            )
        }
        viewModelScope.launch { selectPlace(place, this@AppViewModel) }
    }

    @Volatile internal var roadCancelled = false
    @Volatile internal var roadConn: HttpURLConnection? = null

    fun download() {
        val s = _setup.value
        // Does nothing until a place has been selected.
        val place = s.selected ?: return
        // Cleared on each start, so an earlier cancel does not abort this download.
        roadCancelled = false
        setupJob = viewModelScope.launch {
            _setup.update {
                it.copy(
                    downloading = true, error = null,
                    progress = "Starting…",
                    roadProgress = RoadProgress(RoadStage.ASKING),
                    roadPart = if (s.includeDrive) "Local roads (${s.radiusKm} km)" else null,
                )
            }
            // The id is the slug of "city-country", or "area" when the slug is blank, plus a
            // suffix of epoch seconds.
            val id = MapCatalog.slug(place.city + "-" + place.country).ifBlank { "area" }
                .let { "$it-${System.currentTimeMillis() / 1000}" }
            val graphFile = File(areaStore.areasDir, "$id.graph")
            // Converts the radius to meters; for example, 10 km gives a 10000 m box around the
            // place center.
            val bbox = Geo.bboxAround(place.center, s.radiusKm * 1000.0)
            var area = Area(
                id = id, name = place.city, country = place.country, center = place.center,
                bbox = bbox, graphFile = graphFile.absolutePath,
                mapFile = null, mapUrl = s.chosenMap?.url, mapDownloadId = null, createdAt = System.currentTimeMillis(),
            )
            // The result either points at an existing shared map file or carries a new
            // DownloadManager id with mapFile still null.
            s.chosenMap?.let { area = startMapDownload(area, it) }
            // The long-drive network is then built from the map file, so the area keeps the radius
            if (s.chosenMap != null && s.includeDrive) area = area.copy(driveRadiusKm = s.driveRadiusKm)
            // Saving the area and making it active triggers loadGraph through the area collector.
            areaStore.upsert(area)
            areaStore.setActive(area.id)
            // With a map chosen, setup finishes at once. Roads are built now only if the map file
            // is already shared; otherwise they are built once an area update gives the area an
            // existing map file, when loadGraph runs buildRoadsFromMap.
            if (s.chosenMap != null) {
                // Offline-map path: roads come locally from the map file once it is there
                _setup.update { it.copy(downloading = false, progress = null, roadProgress = null, roadPart = null, done = true) }
                if (area.mapFile != null) buildRoadsFromMap(area)
                return@launch
            }
            try {
                // No map file chosen: fetch the roads over the network
                withContext(Dispatchers.IO) { RoadGraphDownloader(bbox, graphFile, this@AppViewModel)() }
                roadConn = null
                // A cancel may let RoadGraphDownloader return normally after the disconnect, so the
                // flag is checked here.
                if (roadCancelled) throw CancellationException("Cancelled")
                // Re-reads the stored area, or falls back to the local one if it is gone, and
                // saves it again now that the road file exists.
                area = areaStore.areas.value.firstOrNull { it.id == id } ?: area
                areaStore.upsert(area)
                if (s.includeDrive) {
                    _setup.update {
                        it.copy(
                            roadProgress = RoadProgress(RoadStage.ASKING),
                            roadPart = "Long-drive roads (${s.driveRadiusKm} km)",
                        )
                    }
                    // A failed drive network is not fatal: the file is removed and an error is
                    // shown, but the local area stays usable.
                    val driveFile = File(areaStore.areasDir, "$id.drive.graph")
                    val driveResult = withContext(Dispatchers.IO) {
                        DriveRoadsDownloader(place, s, driveFile, this@AppViewModel)()
                    }
                    roadConn = null
                    if (driveResult.isSuccess && !roadCancelled) {
                        areaStore.upsert(area.copy(driveGraphFile = driveFile.absolutePath, driveRadiusKm = s.driveRadiusKm))
                    } else {
                        driveFile.delete()
                        if (!roadCancelled) _setup.update {
                            it.copy(error = "Long-drive roads failed (${driveResult.exceptionOrNull()?.message}). The area works for local routes; retry from Maps.")
                        }
                    }
                }
                _setup.update { it.copy(downloading = false, progress = null, roadProgress = null, done = true) }
            } catch (e: Exception) {
                // The catch covers both real errors and cancellation, because the imported
                // CancellationException is the one coroutines throw.
                roadConn = null
                // Remove the partial road file even while being cancelled
                withContext(NonCancellable + Dispatchers.IO) { graphFile.delete() }
                // The message tells a server error apart from a cancel made by flag or by job
                // cancellation.
                if (!roadCancelled && e !is CancellationException) {
                    Diagnostics.error("road download", e.message, e)
                    _setup.update {
                        it.copy(
                            selected = null, downloading = false, progress = null, roadProgress = null,
                            error = "The road servers are busy right now (${e.message?.take(80)}). The map file keeps downloading; tap \"Retry roads\" on the area below in a few minutes.",
                        )
                    }
                } else {
                    _setup.update {
                        it.copy(
                            selected = null, downloading = false, progress = null, roadProgress = null,
                            error = "Road download cancelled. Tap \"Retry roads\" on the area below.",
                        )
                    }
                    // Rethrowing keeps the coroutine's cancellation intact.
                    if (e is CancellationException) throw e
                }
            }
        }
    }

    /** Stops the running road download */
    fun cancelDownload() {
        roadCancelled = true
        // disconnect runs on a new thread so the caller never waits on socket shutdown.
        // runCatching absorbs errors from an already-closed connection.
        roadConn?.let { Thread { runCatching { it.disconnect() } }.start() }
    }

    // ---- Offline maps: Mapsforge downloads in the background ----

    private fun startMapDownload(area: Area, entry: CatalogEntry): Area {
        // The file name is the catalog path after MapCatalog.ROOT, with slashes replaced by
        // underscores; for example, "europe/germany.map" becomes "europe_germany.map".
        val name = entry.url.removePrefix(MapCatalog.ROOT).replace('/', '_')
        val file = File(mapsDir(), name)
        // Another area already has this map file: share it
        val existing = areaStore.areas.value.firstOrNull { it.mapFile == file.absolutePath && file.exists() }
        if (existing != null) return area.copy(mapFile = file.absolutePath)
        // Removes any leftover partial file, so the download starts from an empty target.
        file.delete()
        val dm = getApplication<Application>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = dm.enqueue(
            DownloadManager.Request(Uri.parse(entry.url))
                .setTitle("Offline map: ${entry.title}")
                .setDescription("Outdoor Planner")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setDestinationInExternalFilesDir(getApplication<Application>(), null, "maps/$name")
                .addRequestHeader("User-Agent", Http.USER_AGENT)
        )
        // mapFile stays null here; watchMapDownloads treats an id set without a map file as
        // pending.
        return area.copy(mapUrl = entry.url, mapDownloadId = downloadId)
    }

    /**
     * Loops until viewModelScope is cancelled, rebuilding the progress map from scratch each pass.
     */
    private suspend fun watchMapDownloads() {
        val dm = getApplication<Application>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        while (true) {
            val pending = areaStore.areas.value.filter { it.mapDownloadId != null && it.mapFile == null }
            val progress = LinkedHashMap<String, MapDownloadInfo>()
            for (area in pending) {
                val downloadId = area.mapDownloadId ?: continue
                // Queries run one area at a time on IO, and each adds its entry to the progress
                // map.
                withContext(Dispatchers.IO) { pollMapDownload(dm, downloadId, this@AppViewModel, area, progress) }
            }
            // Forget ended downloads of deleted areas, show the rest
            val ids = areaStore.areas.value.map { it.id }.toSet()
            // retainAll on the key set removes entries of deleted areas from the map itself.
            endedDownloads.keys.retainAll(ids)
            // Ended entries fill in only where no live progress was collected this pass.
            for ((key, info) in endedDownloads) {
                if (!progress.containsKey(key)) progress[key] = info
            }
            _mapProgress.value = progress
            // Poll faster while something is downloading
            delay(if (pending.isEmpty()) 2000L else 1000L)
        }
    }

    fun retryMapDownload(area: Area) {
        val mapUrl = area.mapUrl ?: return
        endedDownloads.remove(area.id)
        // The file name inside startMapDownload is derived from the URL, so a retry targets the
        // same file and deletes any partial copy first.
        val entry = CatalogEntry(mapUrl.substringAfterLast('/'), mapUrl, "", false)
        areaStore.upsert(startMapDownload(area, entry))
    }

    fun cancelMapDownload(area: Area) {
        val downloadId = area.mapDownloadId ?: return
        (getApplication<Application>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(downloadId)
        speedSamples.remove(downloadId)
        endedDownloads[area.id] = MapDownloadInfo(MapDownloadInfo.STATUS_CANCELLED)
        areaStore.upsert(area.copy(mapDownloadId = null))
        // Published at once instead of waiting for the next poll.
        _mapProgress.update { it + (area.id to MapDownloadInfo(MapDownloadInfo.STATUS_CANCELLED)) }
    }

    fun buildRoadsFromMap(area: Area) {
        val mapFile = area.mapFile?.let { File(it) }?.takeIf { it.exists() } ?: return
        // Allows one build per area at a time; a second call for the same area returns at once.
        if (_roadRetry.value.containsKey(area.id)) return
        // Clearing the flag here also resets it for any other build already running.
        retryCancelled = false
        // Marked before the coroutine starts, so a call made before it runs already finds it.
        _roadRetry.update { it + (area.id to RoadProgress(RoadStage.BUILDING, server = "your map file")) }
        viewModelScope.launch {
            val graphFile = File(area.graphFile)
            val localResult = withContext(Dispatchers.Default) {
                LocalRoadsBuilder(graphFile, mapFile, area, this@AppViewModel)()
            }
            // A drive graph already on disk is kept and not rebuilt.
            var driveGraphFile = area.driveGraphFile?.takeIf { File(it).exists() }
            val driveRadiusKm = area.driveRadiusKm
            var driveError: String? = null
            // Build the long-drive network too if the area wants one and lacks it
            if (localResult.isSuccess && !retryCancelled && driveRadiusKm != null && driveGraphFile == null) {
                val driveFile = File(areaStore.areasDir, "${area.id}.drive.graph")
                val driveResult = withContext(Dispatchers.Default) {
                    LongDriveRoadsBuilder(mapFile, area, driveRadiusKm, driveFile, this@AppViewModel)()
                }
                if (driveResult.isSuccess) {
                    driveGraphFile = driveFile.absolutePath
                } else {
                    driveFile.delete()
                    driveError = driveResult.exceptionOrNull()?.message
                }
            }
            // Progress is removed before the checks, so the UI stops showing the build even after
            // a failure or cancel.
            _roadRetry.update { it - area.id }
            // Requests a collection after a large build; the JVM may ignore the request.
            System.gc()
            if (retryCancelled) return@launch
            // If the area was deleted during the build, nothing is stored.
            val current = areaStore.areas.value.firstOrNull { it.id == area.id } ?: return@launch
            if (!localResult.isSuccess) {
                Diagnostics.error("build roads from map", localResult.exceptionOrNull()?.message, localResult.exceptionOrNull())
                _setup.update {
                    it.copy(error = "Couldn't build roads from the map file: ${localResult.exceptionOrNull()?.message?.take(140)}")
                }
                return@launch
            }
            areaStore.upsert(
                current.copy(
                    driveGraphFile = driveGraphFile,
                    driveRadiusKm = if (driveError != null) null else current.driveRadiusKm,
                )
            )
            // Drops the cached networks and forces loadGraph past its Ready check so the new files
            // are loaded.
            _driveGraph.value = null
            drivePlanner = null
            _graph.value = GraphState.None
            loadGraph(areaStore.active())
            driveError?.let { message ->
                Diagnostics.error("build long-drive roads from map", message)
                _setup.update { it.copy(error = "Long-drive roads: ${message.take(140)}") }
            }
        }
    }

    fun retryRoads(area: Area) {
        // With a map file on disk, roads are built locally instead of downloaded.
        if (area.mapFile != null && File(area.mapFile).exists()) {
            buildRoadsFromMap(area)
            return
        }
        // Any running build, for any area, blocks a network retry.
        if (_roadRetry.value.isNotEmpty()) return
        retryCancelled = false
        viewModelScope.launch {
            _roadRetry.update { it + (area.id to RoadProgress(RoadStage.ASKING)) }
            val graphFile = File(area.graphFile)
            // Downloads into the area's existing bbox and graph file path.
            val r = withContext(Dispatchers.IO) { retryRoadsArea(area, graphFile, this@AppViewModel) }
            retryConn = null
            _roadRetry.update { it - area.id }
            // A cancel shows no error; a failure keeps the old error text with the reason.
            if (!r.isSuccess || retryCancelled) {
                if (!retryCancelled) _setup.update {
                    it.copy(error = "Roads still not downloaded: ${r.exceptionOrNull()?.message?.take(80)}. Try again later.")
                }
            } else {
                _setup.update { it.copy(error = null) }
                // Saves the area again, then forces a fresh load of the active area's graph.
                areaStore.areas.value.firstOrNull { it.id == area.id }?.let { areaStore.upsert(it) }
                _graph.value = GraphState.None
                loadGraph(areaStore.active())
            }
        }
    }

    fun cancelRetryRoads() {
        retryCancelled = true
        retryConn?.let { Thread { runCatching { it.disconnect() } }.start() }
    }

    /**
     * Holds the network drive download; only one runs at a time.
     */
    private var driveJob: Job? = null
    @Volatile internal var driveCancelled = false
    @Volatile internal var driveConn: HttpURLConnection? = null

    fun downloadDriveRoads(area: Area, radiusKm: Int) {
        if (area.mapFile != null && File(area.mapFile).exists()) {
            // Rebuild from the map file with the new radius
            val updated = area.copy(driveGraphFile = null, driveRadiusKm = radiusKm)
            areaStore.upsert(updated)
            buildRoadsFromMap(updated)
            return
        }
        // A running network drive download makes further calls do nothing.
        if (driveJob?.isActive == true) return
        driveCancelled = false
        driveJob = viewModelScope.launch {
            _driveDownloads.update { it + (area.id to RoadProgress(RoadStage.ASKING)) }
            val file = File(areaStore.areasDir, "${area.id}.drive.graph")
            val r = withContext(Dispatchers.IO) {
                downloadDriveRoadsArea(area, radiusKm, file, this@AppViewModel)
            }
            driveConn = null
            _driveDownloads.update { it - area.id }
            if (r.isSuccess && !driveCancelled) {
                // If the area was deleted meanwhile, the file stays on disk but no area is
                // updated.
                val current = areaStore.areas.value.firstOrNull { it.id == area.id } ?: return@launch
                areaStore.upsert(current.copy(driveGraphFile = file.absolutePath, driveRadiusKm = radiusKm))
                // Reload the drive network next time it's needed
                if (_driveGraph.value?.first == area.id) {
                    _driveGraph.value = null
                    drivePlanner = null
                }
            } else {
                // Both a failure and a cancel delete the partial file; only a failure shows an
                // error.
                file.delete()
                if (!driveCancelled) _setup.update {
                    it.copy(error = "Long-drive roads failed: ${r.exceptionOrNull()?.message}")
                }
            }
        }
    }

    fun cancelDriveDownload() {
        driveCancelled = true
        driveConn?.let { Thread { runCatching { it.disconnect() } }.start() }
    }

    fun deleteArea(area: Area) {
        // Stops an unfinished map download before the area is deleted. Its endedDownloads entry is
        // pruned by the next watchMapDownloads pass.
        area.mapDownloadId?.let { downloadId ->
            (getApplication<Application>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(downloadId)
        }
        areaStore.delete(area)
    }

    fun setActiveArea(area: Area) {
        // The area collector in init then runs loadGraph for the newly active area.
        areaStore.setActive(area.id)
    }
}
