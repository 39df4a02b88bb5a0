/*
 * Wraps a Mapsforge MapView and keeps its layer stack in order. Base layers (the drive road graph,
 * the online download layer, and the offline map-file renderer or road graph) are inserted at
 * index 0, so they stay beneath the route, track and done polylines added in init. Position,
 * marker and planning circles and the tap layer are appended on top. Each setter compares its
 * argument with the stored current value and only rebuilds layers when it changed. Night mode is
 * one flag pushed to every base layer, which then draws through NIGHT_MATRIX. setDriveGraph reads
 * the map file stored by setBaseMap, so the base map should be set first.
 */
package com.zalneria.app.map

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import com.zalneria.app.data.LatLon
import com.zalneria.app.net.Http
import com.zalneria.app.routing.RoadGraph
import java.io.File
import java.net.URL
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Cap
import org.mapsforge.core.graphics.GraphicFactory
import org.mapsforge.core.graphics.Join
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Dimension
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation
import org.mapsforge.core.util.LatLongUtils
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.Layers
import org.mapsforge.map.layer.cache.TileCache
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik
import org.mapsforge.map.layer.download.tilesource.TileSource
import org.mapsforge.map.layer.overlay.FixedPixelCircle
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.model.MapViewPosition
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes

/**
 * Mapsforge map controller:
 *  - offline base map (.map file), or a vector road graph when no map file is loaded
 *  - online map on demand (OSM Mapnik) with a persistent disk cache for the viewed tiles
 *  - route/track/done-so-far, position, edit markers
 *  - map rotation -> heading-up (setHeadingUp / rotationDeg)
 *  - follow center, bbox-fit (fit), centerPoint()
 */
class MapController(context: Context, cacheName: String) {

    val mapView = MapView(context)
    private val gf = AndroidGraphicFactory.INSTANCE
    /**
     * Holds tiles rendered from the offline map file, under the id passed as cacheName.
     */
    private val tileCache: TileCache
    /**
     * Holds downloaded online tiles, kept apart from the rendered ones by its own cache id.
     */
    private val onlineCache: TileCache

    /**
     * Path of the map file that setBaseMap last accepted; null when none exists or it can't be
     * opened. setDriveGraph also checks it.
     */
    private var currentMapFile: String? = null
    /**
     * Graph currently shown by roadLayer, compared by identity to detect changes.
     */
    private var currentGraph: RoadGraph? = null
    private var tileLayer: NightTileRendererLayer? = null
    private var onlineLayer: NightTileDownloadLayer? = null
    private var roadLayer: RoadLayer? = null
    private var driveLayer: RoadLayer? = null
    private var currentDriveGraph: RoadGraph? = null

    private val routeLine = Polyline(stroke(0xFF00E5FF.toInt(), 7f), gf)
    private val trackLine = Polyline(stroke(0xFFFF5C8A.toInt(), 5f), gf)
    private val doneLine = Polyline(stroke(0xFFFF9100.toInt(), 7f), gf)
    /**
     * Both circles are created on first use and removed again when set to null.
     */
    private var myPos: FixedPixelCircle? = null
    private var marker: FixedPixelCircle? = null
    private val drawMarkers = ArrayList<FixedPixelCircle>()
    /**
     * Night state that every newly built base layer copies on creation.
     */
    private var night = false

    /** Called for taps on the map.
     *  Returns true = consume the tap. */
    var onMapTap: ((LatLon) -> Boolean)? = null
        set(v) {
            // The tap layer is added only once; the `!in` check avoids a duplicate when
            // setDrawPoints already added it.
            field = v
            if (v != null && tapLayer !in layers) layers.add(tapLayer)
        }
    /** Called when the user moves a finger on the map. */
    var onUserGesture: (() -> Unit)? = null

    /**
     * Draws nothing and exists only to forward map taps to onMapTap.
     */
    private val tapLayer = object : Layer() {
        override fun onTap(tapLatLong: LatLong?, layerXY: Point?,
                           tapXY: Point?): Boolean {
            // Without a tap position the tap is not consumed, so other layers can still handle it.
            val p = tapLatLong ?: return false
            return onMapTap?.invoke(LatLon(p.latitude, p.longitude)) ?: false
        }
        override fun draw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas,
                          topLeftPoint: Point, rotation: Rotation) {}
    }

    init {
        mapView.setClickable(true)
        // Report finger moves on the map to onUserGesture.
        mapView.setOnTouchListener { _, ev ->
            if (ev.actionMasked == android.view.MotionEvent.ACTION_MOVE) onUserGesture?.invoke()
            // Returning false lets MapView still process the event for panning, zooming and
            // rotating.
            false
        }
        mapView.mapScaleBar.isVisible = true
        mapView.setBuiltInZoomControls(false)
        mapView.getTouchGestureHandler().setRotationEnabled(true)
        // map background where no tiles are drawn
        mapView.model.displayModel.backgroundColor = 0xFFF2EFE9.toInt()

        tileCache = AndroidUtil.createTileCache(
            context, cacheName, mapView.model.displayModel.tileSize, 1f,
            mapView.model.frameBufferModel.overdrawFactor, true
        )
        // The final true argument on both caches makes them persist on disk.
        onlineCache = AndroidUtil.createTileCache(
            context, "$cacheName-online", mapView.model.displayModel.tileSize, 1f,
            mapView.model.frameBufferModel.overdrawFactor, true
        )

        // These are added before any base layer, so base layers inserted at index 0 end up beneath
        // them. Within this group the done line draws over the track, and the track over the
        // route.
        layers.add(routeLine)
        layers.add(trackLine)
        layers.add(doneLine)

        mapView.setZoomLevelMin(5)
        mapView.setZoomLevelMax(20)
    }

    private val layers: Layers get() = mapView.layerManager.layers

    private fun stroke(color: Int, width: Float): Paint = gf.createPaint().apply {
        setColor(color)
        // Widths are scaled by the display scale factor, so a line keeps the same physical
        // thickness on denser screens.
        strokeWidth = width * mapView.model.displayModel.scaleFactor
        setStyle(Style.STROKE)
        setStrokeCap(Cap.ROUND)
        setStrokeJoin(Join.ROUND)
    }

    private fun fill(color: Int): Paint = gf.createPaint().apply {
        setColor(color)
        setStyle(Style.FILL)
    }

    /** Swap the offline base map + road graph (null = offline map removed).
     *  The road graph is only drawn while no map file is loaded. */
    fun setBaseMap(mapFile: String?, graph: RoadGraph?) {
        // A path whose file no longer exists counts as null, so the old tile layer is removed.
        val path = mapFile?.takeIf { File(it).exists() }
        if (path != currentMapFile) {
            // The old layer is destroyed rather than only removed, because a new layer is built
            // for any later path.
            tileLayer?.let { layers.remove(it); it.onDestroy() }
            tileLayer = null
            currentMapFile = path
            // If opening the file or building the layer throws, tileLayer stays null and
            // currentMapFile is cleared, so the road graph shows and a later call tries again.
            if (path != null) runCatching {
                val layer = NightTileRendererLayer(
                    tileCache, MapFile(File(path)), mapView.model.mapViewPosition, gf
                )
                layer.night = night
                layer.setXmlRenderTheme(MapsforgeThemes.DEFAULT)
                // Index 0 places the rendered map beneath every layer already present.
                layers.add(0, layer)
                tileLayer = layer
            }.onFailure { currentMapFile = null }
        }
        // The road graph is shown only while no map file is loaded.
        val g = if (currentMapFile == null) graph else null
        // This is an identity comparison, so a new graph object is rebuilt into a new layer even
        // when its content is equal.
        if (g !== currentGraph) {
            roadLayer?.let(layers::remove)
            roadLayer = null
            if (g != null) {
                val rl = RoadLayer(g)
                rl.night = night
                layers.add(if (tileLayer != null) 1 else 0, rl)
                roadLayer = rl
            }
            currentGraph = g
        }
    }

    /** Drive road layer at the bottom of the stack. */
    fun setDriveGraph(drive: RoadGraph?) {
        // Hidden while an offline map file is loaded.
        val g = if (currentMapFile != null) null else drive
        // Same identity rule as in setBaseMap: passing the graph already shown does nothing.
        if (g === currentDriveGraph) return
        driveLayer?.let(layers::remove)
        driveLayer = null
        if (g != null) {
            val rl = RoadLayer(g, minZoom = 9, majorOnly = true)
            rl.night = night
            // At index 0 it sits beneath the base layers added earlier. Any layer inserted at 0
            // afterwards goes beneath it.
            layers.add(0, rl)
            driveLayer = rl
        }
        currentDriveGraph = g
        mapView.layerManager.redrawLayers()
    }

    /** Online map + tile caching on/off. */
    fun setOnlineMap(enabled: Boolean) {
        // Returns early when the requested state already holds, e.g. enabled = true while a
        // download layer exists.
        if (enabled == (onlineLayer != null)) return
        if (enabled) {
            // While planner.http.base is set, Mapnik's tiles come from where Http sends its host,
            // "$base/tile.openstreetmap.org/"; unset, from the shared Mapnik tile source instance.
            // The user agent is set on the source, so every request from it carries
            // Http.USER_AGENT.
            val tiles = URL(Http.rewrite("https://tile.openstreetmap.org/"))
            val mapnik = (if (tiles.host == "tile.openstreetmap.org") OpenStreetMapMapnik.INSTANCE
                else OnlineTileSource(arrayOf(tiles.host), if (tiles.port < 0) tiles.defaultPort else tiles.port)
                    .setProtocol(tiles.protocol).setBaseUrl(tiles.path).setName("Mapnik"))
                .apply { setUserAgent(Http.USER_AGENT) }
            val layer = NightTileDownloadLayer(
                onlineCache, mapView.model.mapViewPosition, mapnik, gf
            )
            layer.night = night
            layers.add(0, layer)
            // A TileDownloadLayer fetches tiles only after onResume, so it is resumed right after
            // being added.
            layer.onResume()
            onlineLayer = layer
        } else {
            onlineLayer?.let {
                // Downloads are paused before the layer leaves the stack, and its download threads
                // end with it.
                it.onPause()
                layers.remove(it)
                it.onDestroy()
            }
            onlineLayer = null
        }
    }

    fun setNightMode(on: Boolean) {
        if (on == night) return
        night = on
        // The background fills areas without tiles, so it has to switch together with the layer
        // filters.
        mapView.model.displayModel.backgroundColor =
            if (on) 0xFF0A0E14.toInt() else 0xFFF2EFE9.toInt()
        tileLayer?.night = on
        onlineLayer?.night = on
        roadLayer?.night = on
        driveLayer?.night = on
        // Redraws the whole stack so the new filter state shows immediately, without waiting for a
        // map move.
        mapView.layerManager.redrawLayers()
    }

    fun setRoute(points: List<LatLon>?) = setLine(routeLine, points)
    fun setTrack(points: List<LatLon>?) = setLine(trackLine, points)
    fun setDone(points: List<LatLon>?) = setLine(doneLine, points)

    private fun setLine(line: Polyline, points: List<LatLon>?) {
        // Null clears the line by giving it an empty point list.
        line.setPoints((points ?: emptyList()).map { LatLong(it.lat, it.lon) })
        line.requestRedraw()
    }

    fun setMyPosition(p: LatLon?) {
        myPos = updateCircle(myPos, p, 9f, 0xFF00B8D4.toInt())
    }

    fun setMarker(p: LatLon?) {
        marker = updateCircle(marker, p, 10f, 0xFFFF9100.toInt())
    }

    /**
     * Reuses the existing circle when a point is given. Null removes the circle and returns null,
     * so the caller's field resets and the next point creates a fresh one.
     */
    private fun updateCircle(existing: FixedPixelCircle?, p: LatLon?, radius: Float, color: Int): FixedPixelCircle? {
        if (p == null) {
            existing?.let(layers::remove)
            return null
        }
        val ll = LatLong(p.lat, p.lon)
        if (existing != null) {
            existing.setLatLong(ll)
            existing.requestRedraw()
            return existing
        }
        // The fill colour comes from the caller, the white outline is shared, and radius is in
        // screen pixels.
        val c = FixedPixelCircle(ll, radius, fill(color), stroke(0xFFFFFFFF.toInt(), 2.5f))
        layers.add(c)
        return c
    }

    /** Current map rotation in degrees (0 when unrotated). */
    val rotationDeg: Float
        get() = mapView.mapRotation?.degrees ?: 0f

    /**
     * Heading-up: rotates the map by -[headingDeg] around the view center,
     * so the direction of travel points up.
     */
    fun setHeadingUp(headingDeg: Float) {
        val w = mapView.width; val h = mapView.height
        // Before the view is laid out its size is 0 and no pivot exists, so the call does nothing.
        if (w == 0 || h == 0) return
        // The pivot is the view centre, e.g. (540, 960) for a 1080×1920 view.
        mapView.rotate(Rotation(-headingDeg, w / 2f, h / 2f))
        mapView.layerManager.redrawLayers()
    }

    /** Centers the map on [p], optionally at [zoom]. */
    fun center(p: LatLon, zoom: Int? = null) {
        mapView.setCenter(LatLong(p.lat, p.lon))
        // The zoom is applied after centring. The view still limits it to 5..20 as set in init.
        zoom?.let { mapView.setZoomLevel(it.toByte()) }
    }

    /** Planning mode: point markers (index 0 = start/big). */
    fun setDrawPoints(points: List<LatLon>) {
        // Every call rebuilds all planning circles from scratch, so the list passed in is the
        // complete set.
        drawMarkers.forEach(layers::remove)
        drawMarkers.clear()
        points.forEachIndexed { i, p ->
            val c = FixedPixelCircle(
                LatLong(p.lat, p.lon), if (i == 0) 10f else 8f,
                fill(0xFF7C4DFF.toInt()), stroke(0xFFFFFFFF.toInt(), 2.5f)
            )
            layers.add(c)
            // Circles are also kept in drawMarkers so the next call can remove exactly these.
            drawMarkers.add(c)
        }
        if (tapLayer !in layers) layers.add(tapLayer)   // taps reach onMapTap
        mapView.layerManager.redrawLayers()
    }

    /** Move the map center only — the user's zoom stays untouched (live follow). */
    fun follow(p: LatLon) { mapView.model.mapViewPosition.center = LatLong(p.lat, p.lon) }
    /** One zoom level in/out. */
    fun zoomIn() { mapView.model.mapViewPosition.zoomIn() }
    fun zoomOut() { mapView.model.mapViewPosition.zoomOut() }

    /**
     * Frame all [points] in the area between the insets,
     * zoom clamped to 5..18.
     */
    fun fit(points: List<LatLon>, topInsetPx: Int = 0, bottomInsetPx: Int = 0) {
        // With no points nothing happens. A single point is centred at zoom 15.
        if (points.size < 2) { points.firstOrNull()?.let { center(it, 15) }; return }
        val box = BoundingBox(points.map { LatLong(it.lat, it.lon) })
        val dim = mapView.model.mapViewDimension.dimension
        // Before layout no view size exists, so it falls back to the box centre at zoom 14.
        if (dim == null) { mapView.setCenter(box.centerPoint); mapView.setZoomLevel(14); return }
        // Visible height between the insets, at least a third of the view height;
        // the center is only shifted when the insets were applied in full.
        val free = (dim.height - topInsetPx - bottomInsetPx).coerceAtLeast(dim.height / 3)
        val bias = if (free == dim.height - topInsetPx - bottomInsetPx)
            (bottomInsetPx - topInsetPx) / 2.0 else 0.0   // pixels, + = center moves south
        val region = Dimension(dim.width, free)
        val tileSize = mapView.model.displayModel.tileSize
        // The zoom fits the box into the full width and the free height.
        val zoom = LatLongUtils.zoomForBounds(region, box, tileSize).coerceIn(5, 18)
        val mapSize = MercatorProjection.getMapSize(zoom.toByte(), tileSize)
        // The centre is shifted in Mercator pixel space at the chosen zoom, so the bias is in
        // screen pixels.
        val cy = MercatorProjection.latitudeToPixelY(box.centerPoint.latitude, mapSize) + bias
        mapView.setCenter(
            LatLong(
                MercatorProjection.pixelYToLatitude(cy.coerceIn(0.0, mapSize.toDouble()), mapSize),
                box.centerPoint.longitude
            )
        )
        mapView.setZoomLevel(zoom.toByte())
    }

    /** Current map center. */
    fun centerPoint(): LatLon {
        val c = mapView.model.mapViewPosition.center
        return LatLon(c.latitude, c.longitude)
    }

    fun destroy() {
        // Downloads are paused before destroyAll tears down the view and its layers.
        onlineLayer?.onPause()   // pauses tile downloads
        mapView.destroyAll()
    }

    /** Redraw a single layer. */
    private fun Layer.redraw() { requestRedraw() }

    /**
     * Tile renderer layer that draws the map through [NIGHT_MATRIX]
     * while [night] is on.
     */
    private class NightTileRendererLayer(
        cache: TileCache,
        store: MapFile,
        pos: MapViewPosition,
        gf: GraphicFactory
    ) : TileRendererLayer(cache, store, pos, gf) {

        /**
         * Read on every draw call; MapController sets it and then triggers a redraw.
         */
        var night = false
        private val nightPaint = android.graphics.Paint().apply {
            colorFilter = ColorMatrixColorFilter(NIGHT_MATRIX)
        }

        override fun draw(
            boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas,
            topLeftPoint: Point, rotation: Rotation
        ) {
            // In day mode it draws directly, with no offscreen layer.
            if (!night) { super.draw(boundingBox, zoomLevel, canvas, topLeftPoint, rotation); return }
            val ac = AndroidGraphicFactory.getCanvas(canvas)
            // saveLayer sends all tile drawing to an offscreen buffer that is composited through
            // the colour filter on restore.
            val saved = ac.saveLayer(null, nightPaint)
            // finally restores the canvas even if drawing throws, so later layers are not drawn
            // filtered.
            try { super.draw(boundingBox, zoomLevel, canvas, topLeftPoint, rotation) }
            finally { ac.restoreToCount(saved) }
        }
    }

    /** Online map layer with night color filter (see NightTileRendererLayer). */
    private class NightTileDownloadLayer(
        cache: TileCache, pos: MapViewPosition,
        src: TileSource, gf: GraphicFactory
    ) : TileDownloadLayer(cache, pos, src, gf) {

        /**
         * Same role as in NightTileRendererLayer: set by MapController and read on every draw.
         */
        var night = false
        private val nightPaint = android.graphics.Paint().apply {
            colorFilter = ColorMatrixColorFilter(NIGHT_MATRIX)
        }

        override fun draw(
            boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas,
            topLeftPoint: Point, rotation: Rotation
        ) {
            // As in NightTileRendererLayer: filtering happens only in night mode.
            if (!night) { super.draw(boundingBox, zoomLevel, canvas, topLeftPoint, rotation); return }
            val ac = AndroidGraphicFactory.getCanvas(canvas)
            // Wraps the downloaded tiles in a filtered offscreen layer, like the renderer layer
            // does.
            val saved = ac.saveLayer(null, nightPaint)
            try { super.draw(boundingBox, zoomLevel, canvas, topLeftPoint, rotation) }
            finally { ac.restoreToCount(saved) }
        }
    }

    companion object {
        /** Inverse RGB followed by a 180° hue rotation: light tiles → dark look, hues kept. */
        val NIGHT_MATRIX: ColorMatrix = ColorMatrix().apply {
            set(floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f
            ))
            // hue rotation by 180°, applied after the inversion
            val tweak = ColorMatrix(floatArrayOf(
                -0.574f, 1.43f, 0.144f, 0f, 0f,
                0.426f, 0.43f, 0.144f, 0f, 0f,
                0.426f, 1.43f, -0.856f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            ))
            // postConcat applies tweak after the inversion, so each pixel is inverted first and
            // then rotated in hue.
            postConcat(tweak)
        }
    }
}
