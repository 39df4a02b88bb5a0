/*
 * Stores recordings in SQLite as a summary row in tracks, holding an optional planned route as
 * text, plus GPS fixes in points keyed by track_id. A recording calls startTrack to get an id,
 * then calls addPoint and updateProgress repeatedly, and finishTrack sets end_time. Rows whose
 * end_time is null count as unfinished and stay out of tracks() until finishTrack or
 * finalizeDangling closes them. The version counter lets observers reload after structural
 * changes.
 */
package com.zalneria.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Lokales Speichern von aufgezeichneten Tracks (SQLite). */
class TrackDb(context: Context) :
    SQLiteOpenHelper(context, "planner.db", null, 1) {

    /**
     * Change counter exposed as version. Only startTrack, a finishTrack that keeps its track, and
     * deleteTrack bump it; addPoint and updateProgress do not, so per-fix writes never notify
     * observers.
     */
    private val _changes = MutableStateFlow(0)
    val version: StateFlow<Int> = _changes

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE tracks(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                activity TEXT NOT NULL,
                start_time INTEGER NOT NULL,
                end_time INTEGER,
                distance_m REAL NOT NULL DEFAULT 0,
                moving_ms INTEGER NOT NULL DEFAULT 0,
                planned_route TEXT)"""
        )
        // Points have no key linking them to tracks beyond the track_id value, so they must be
        // removed explicitly, as deleteTrack does.
        db.execSQL(
            """CREATE TABLE points(
                track_id INTEGER NOT NULL,
                time INTEGER NOT NULL,
                lat REAL NOT NULL,
                lon REAL NOT NULL,
                alt REAL NOT NULL,
                speed REAL NOT NULL,
                segment INTEGER NOT NULL)"""
        )
        // Matches the lookup in points(), which filters by track_id and sorts by time.
        db.execSQL("CREATE INDEX idx_points_track ON points(track_id, time)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private fun changed() {
        _changes.value += 1
    }

    fun startTrack(activity: ActivityType, startTime: Long, planned: List<LatLon>?): Long {
        val v = ContentValues().apply {
            put("activity", activity.name)
            put("start_time", startTime)
            // A null route is stored as SQL NULL, which track() reads back as a null plannedRoute.
            put("planned_route", planned?.let { encode(it) })
        }
        // insert returns the new row id, or -1 on failure; callers pass this id as trackId to
        // every later write.
        val id = writableDatabase.insert("tracks", null, v)
        changed()
        return id
    }

    fun addPoint(trackId: Long, p: TrackPoint) {
        val v = ContentValues().apply {
            put("track_id", trackId)
            put("time", p.time)
            put("lat", p.lat)
            put("lon", p.lon)
            put("alt", p.alt)
            put("speed", p.speed.toDouble())
            put("segment", p.segment)
        }
        writableDatabase.insert("points", null, v)
    }

    fun updateProgress(trackId: Long, distanceM: Double, movingMs: Long) {
        val v = ContentValues().apply {
            put("distance_m", distanceM)
            put("moving_ms", movingMs)
        }
        writableDatabase.update("tracks", v, "id=?", arrayOf(trackId.toString()))
    }

    fun finishTrack(trackId: Long, endTime: Long, distanceM: Double, movingMs: Long) {
        // Tracks mit weniger als zwei Punkten verwerfen,
        // statt einen Datensatz ohne GPS-Daten abzulegen.
        if (points(trackId).size < 2) {
            deleteTrack(trackId)
            return
        }
        val v = ContentValues().apply {
            put("end_time", endTime)
            put("distance_m", distanceM)
            put("moving_ms", movingMs)
        }
        // Setting end_time is what makes the track appear in tracks().
        writableDatabase.update("tracks", v, "id=?", arrayOf(trackId.toString()))
        changed()
    }

    /**
     * Schließt Tracks ab, die nie abgeschlossen wurden. Tracks mit weniger als
     * zwei Punkten werden, wie in [finishTrack], komplett verworfen.
     *
     * @param exceptId Track, der gerade noch regulär aufgezeichnet wird und NICHT
     *   abgeschlossen werden soll.
     */
    fun finalizeDangling(exceptId: Long?) {
        val open = mutableListOf<Triple<Long, Double, Long>>() // id, distance, moving
        readableDatabase.rawQuery(
            "SELECT id, distance_m, moving_ms FROM tracks WHERE end_time IS NULL",
            null
        ).use { c -> while (c.moveToNext()) open.add(Triple(c.getLong(0), c.getDouble(1), c.getLong(2))) }
        for ((id, dist, moving) in open) {
            // The track still being recorded keeps its null end_time so recording can continue;
            // every other open track gets closed.
            if (exceptId != null && id == exceptId) continue
            // The latest fix is the last element because points() orders by time.
            val lastTime = points(id).lastOrNull()?.time ?: System.currentTimeMillis()
            finishTrack(id, lastTime, dist, moving)
        }
    }

    fun deleteTrack(id: Long) {
        // Removes the fixes and then the summary row and bumps version; an unknown id deletes
        // nothing but still bumps it.
        writableDatabase.delete("points", "track_id=?", arrayOf(id.toString()))
        writableDatabase.delete("tracks", "id=?", arrayOf(id.toString()))
        changed()
    }

    /**
     * Returns finished tracks only, newest start first. end_time is read with getLong directly
     * because the WHERE clause excludes NULL, and plannedRoute is always null here; track(id)
     * loads it.
     */
    fun tracks(): List<Track> {
        val out = mutableListOf<Track>()
        readableDatabase.rawQuery(
            "SELECT id, activity, start_time, end_time, distance_m, moving_ms " +
                "FROM tracks WHERE end_time IS NOT NULL ORDER BY start_time DESC", null
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    Track(
                        id = c.getLong(0),
                        activity = ActivityType.from(c.getString(1)),
                        startTime = c.getLong(2),
                        endTime = c.getLong(3),
                        distanceM = c.getDouble(4),
                        movingMs = c.getLong(5),
                        plannedRoute = null
                    )
                )
            }
        }
        return out
    }

    /**
     * Returns a track whether finished or not, with a nullable end time and decoded route, or null
     * when the id does not exist.
     */
    fun track(id: Long): Track? {
        readableDatabase.rawQuery(
            "SELECT id, activity, start_time, end_time, distance_m, moving_ms, planned_route " +
                "FROM tracks WHERE id=?", arrayOf(id.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                return Track(
                    id = c.getLong(0),
                    activity = ActivityType.from(c.getString(1)),
                    startTime = c.getLong(2),
                    endTime = if (c.isNull(3)) null else c.getLong(3),
                    distanceM = c.getDouble(4),
                    movingMs = c.getLong(5),
                    plannedRoute = if (c.isNull(6)) null else decode(c.getString(6))
                )
            }
        }
        return null
    }

    /**
     * Returns fixes in time order, or an empty list for an unknown id; finishTrack uses this for
     * its point count and finalizeDangling for the last timestamp.
     */
    fun points(trackId: Long): List<TrackPoint> {
        val out = mutableListOf<TrackPoint>()
        readableDatabase.rawQuery(
            "SELECT time, lat, lon, alt, speed, segment FROM points " +
                "WHERE track_id=? ORDER BY time", arrayOf(trackId.toString())
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    TrackPoint(
                        time = c.getLong(0),
                        lat = c.getDouble(1),
                        lon = c.getDouble(2),
                        alt = c.getDouble(3),
                        speed = c.getFloat(4),
                        segment = c.getInt(5)
                    )
                )
            }
        }
        return out
    }

    companion object {
        /**
         * Writes six decimals per coordinate, joining the two values with ',' and the pairs with
         * ';'. Locale.US forces '.' as the decimal mark so it cannot clash with the separators;
         * for example (47.5, 11.25) becomes 47.500000,11.250000.
         */
        fun encode(points: List<LatLon>): String =
            points.joinToString(";") { "%.6f,%.6f".format(Locale.US, it.lat, it.lon) }

        fun decode(s: String): List<LatLon> =
            s.split(';').mapNotNull { pair ->
                val p = pair.split(',')
                if (p.size == 2) LatLon(p[0].toDouble(), p[1].toDouble()) else null
            }
    }
}
