/*
 * Draws the road graph's edges as straight lines on the map canvas, choosing one of six reusable
 * paints per edge. Each draw() sets stroke widths from zoom and the display scale, then walks the
 * graph nodes in a padded box and converts both ends of every edge to pixels relative to the
 * view's top-left point. Below minZoom nothing is drawn, and below majorOnlyBelow only major edges
 * are drawn.
 */
package com.zalneria.app.map

import android.graphics.Paint
import com.zalneria.app.data.BBox
import com.zalneria.app.routing.HwClass
import com.zalneria.app.routing.RoadGraph
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.Layer

// Draws the road graph's edges as a Mapsforge layer, styled by highway class.
class RoadLayer(
    private val graph: RoadGraph,
    private val minZoom: Int = 11,
    private val majorOnlyBelow: Int = 13,
    private val majorOnly: Boolean = false,
) : Layer() {
    // Switches the major/minor/path/cycle stroke colours between the day and night palettes.
    var night: Boolean = false
        set(v) {
            field = v
            // Only these four paints change with the palette; motorway and trunk keep one colour.
            // The initial colours match the day palette, so the default false needs no setter
            // call.
            major.color = if (v) 0xFF8FA3BF.toInt() else 0xFF9E9E9E.toInt()
            minor.color = if (v) 0xFF4E5D73.toInt() else 0xFFBDBDBD.toInt()
            path.color  = if (v) 0xFFB08C7A.toInt() else 0xFF8D6E63.toInt()
            cycle.color = if (v) 0xFF64B5F6.toInt() else 0xFF42A5F5.toInt()
        }

    private val motorway = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF8F00.toInt(); strokeCap = Paint.Cap.ROUND }
    private val trunk = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFC107.toInt(); strokeCap = Paint.Cap.ROUND }
    private val major = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF9E9E9E.toInt(); strokeCap = Paint.Cap.ROUND }
    private val minor = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFBDBDBD.toInt(); strokeCap = Paint.Cap.ROUND }
    private val path = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF8D6E63.toInt(); strokeCap = Paint.Cap.ROUND }
    private val cycle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF42A5F5.toInt(); strokeCap = Paint.Cap.ROUND }

    override fun draw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point, rotation: Rotation) {
        if (zoomLevel < minZoom) return
        val cv: android.graphics.Canvas = AndroidGraphicFactory.getCanvas(canvas)
        val mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.tileSize)
        // The query box is widened by 0.01 degrees per side, so nodes just off screen still draw
        // their edges into the view. This matters because each edge is drawn only from one
        // endpoint, which may lie outside.
        val pad = 0.01
        val bb = BBox(boundingBox.minLatitude - pad, boundingBox.minLongitude - pad,
                      boundingBox.maxLatitude + pad, boundingBox.maxLongitude + pad)
        val f = displayModel.scaleFactor
        // Widths are in dp-like units times scaleFactor, e.g. at zoom 12 with scaleFactor 2 a
        // motorway is 4 × 2 = 8 px wide.
        motorway.strokeWidth = (if (zoomLevel >= 13) 7f else if (zoomLevel >= 10) 4f else 3f) * f
        trunk.strokeWidth = (if (zoomLevel >= 13) 6f else if (zoomLevel >= 10) 3.5f else 2.5f) * f
        major.strokeWidth = (if (zoomLevel >= 15) 5f else 2.5f) * f
        // Minor roads: thin below zoom 15, wider from zoom 15 on.
        minor.strokeWidth = (if (zoomLevel < 15) 1.5f else 3f) * f
        path.strokeWidth = 1.5f * f
        cycle.strokeWidth = 2f * f
        // Only major roads when configured so or when zoomed out below majorOnlyBelow.
        val onlyMajor = majorOnly || zoomLevel < majorOnlyBelow
        // The larger threshold is passed only when majorOnly is set, not when major-only follows
        // from zoom.
        val maxCells = if (majorOnly) 600_000L else 40_000L
        graph.forEachNodeIn(bb, maxCells) { a ->
            // Mercator pixels are absolute for the whole world at this zoom, so subtracting
            // topLeftPoint gives canvas coordinates.
            val ax = MercatorProjection.longitudeToPixelX(graph.lon(a), mapSize) - topLeftPoint.x
            val ay = MercatorProjection.latitudeToPixelY(graph.lat(a), mapSize) - topLeftPoint.y
            // Edges of node a occupy indices first[a] until first[a + 1] in target and cls, so
            // first has one more entry than there are nodes.
            var ei = graph.first[a]
            val e1 = graph.first[a + 1]
            while (ei < e1) {
                val b = graph.target[ei]
                // draw each undirected edge once (from its lower-indexed endpoint)
                if (b >= a) {
                    val ec = graph.cls[ei].toInt()
                    if (!onlyMajor || HwClass.isMajor(ec)) {
                        // The checks run in order, so MOTORWAY and TRUNK get their own paints
                        // before the major test. CYCLEWAY is tested before the path test.
                        val paint = when {
                            ec == HwClass.MOTORWAY -> motorway
                            ec == HwClass.TRUNK -> trunk
                            HwClass.isMajor(ec) -> major
                            ec == HwClass.CYCLEWAY -> cycle
                            HwClass.isPath(ec) -> path
                            else -> minor
                        }
                        val bx = MercatorProjection.longitudeToPixelX(graph.lon(b), mapSize) - topLeftPoint.x
                        val by = MercatorProjection.latitudeToPixelY(graph.lat(b), mapSize) - topLeftPoint.y
                        cv.drawLine(ax.toFloat(), ay.toFloat(), bx.toFloat(), by.toFloat(), paint)
                    }
                }
                ei++
            }
        }
    }
}
