/*
 * Keeps the metadata of downloaded areas and which area is active. The list is read once from
 * areas.json into a StateFlow, and the active id comes from SharedPreferences into a second
 * StateFlow. upsert and delete write the file before they publish the new list, so observers only
 * see lists that are already saved.
 */
package com.zalneria.app.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

// Persists the list of downloaded areas (metadata) + the active selection.
// Graph/map binaries live on disk; this store only holds small JSON metadata.
class AreaStore(private val context: Context) {

    private val file = File(context.filesDir, "areas.json")
    private val prefs = context.getSharedPreferences("planner", Context.MODE_PRIVATE)

    private val _areas = MutableStateFlow(load())
    val areas: StateFlow<List<Area>> = _areas

    private val _activeId = MutableStateFlow(prefs.getString(KEY_ACTIVE, null))
    val activeId: StateFlow<String?> = _activeId

    val areasDir: File get() = File(context.filesDir, "areas").apply { mkdirs() }

    /**
     * This falls back to the first area when no id is set or the id is gone, so with areas [A, B]
     * and active id "C" it returns A. It is null only when the list is empty.
     */
    fun active(): Area? = _areas.value.firstOrNull { it.id == _activeId.value }
        ?: _areas.value.firstOrNull()

    fun setActive(id: String) {
        prefs.edit().putString(KEY_ACTIVE, id).apply()
        _activeId.value = id
    }

    @Synchronized
    fun upsert(area: Area) {
        // The old entry with the same id is dropped and the new one is appended, so an updated
        // area moves to the end of the list.
        val list = _areas.value.filter { it.id != area.id } + area
        save(list); _areas.value = list
    }

    @Synchronized
    fun delete(area: Area) {
        File(area.graphFile).delete()
        area.driveGraphFile?.let { File(it).delete() }
        // Shared-map check below runs against the list without this area, so its own entry never
        // counts as a sharer.
        val remaining = _areas.value.filter { it.id != area.id }
        // Only delete the map file if no other area shares it.
        area.mapFile?.let { mf ->
            if (remaining.none { it.mapFile == mf }) File(mf).delete()
        }
        save(remaining); _areas.value = remaining
        // After deleting the active area, the first remaining area becomes active; with none left,
        // both the preference and the flow are cleared.
        if (_activeId.value == area.id) {
            val next = remaining.firstOrNull()
            if (next != null) setActive(next.id) else { prefs.edit().remove(KEY_ACTIVE).apply(); _activeId.value = null }
        }
    }

    /**
     * Any read or parse error gives an empty list, so one bad entry hides every area.
     */
    private fun load(): List<Area> {
        return try {
            if (!file.exists()) emptyList()
            else {
                val arr = JSONArray(file.readText())
                (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun save(list: List<Area>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        // Writing to a .tmp file and then renaming it means an interrupted write leaves the
        // temporary file, not areas.json, half written.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(arr.toString()); tmp.renameTo(file)
    }

    private fun toJson(a: Area): JSONObject = JSONObject().apply {
        put("id", a.id); put("name", a.name); put("country", a.country)
        put("lat", a.center.lat); put("lon", a.center.lon)
        put("s", a.bbox.south); put("w", a.bbox.west); put("n", a.bbox.north); put("e", a.bbox.east)
        put("graph", a.graphFile)
        // Null fields are left out here, and fromJson uses has() to turn a missing key back into
        // null, so the two key sets must stay the same.
        a.mapFile?.let { put("map", it) }
        a.mapUrl?.let { put("mapUrl", it) }
        a.mapDownloadId?.let { put("mapDl", it) }
        put("created", a.createdAt)
        a.driveGraphFile?.let { put("driveGraph", it) }
        a.driveRadiusKm?.let { put("driveKm", it) }
    }

    /**
     * Only country and created are optional; any other missing key throws, which load turns into
     * an empty list.
     */
    private fun fromJson(o: JSONObject) = Area(
        id = o.getString("id"), name = o.getString("name"), country = o.optString("country"),
        center = LatLon(o.getDouble("lat"), o.getDouble("lon")),
        bbox = BBox(o.getDouble("s"), o.getDouble("w"), o.getDouble("n"), o.getDouble("e")),
        graphFile = o.getString("graph"),
        mapFile = if (o.has("map")) o.getString("map") else null,
        mapUrl = if (o.has("mapUrl")) o.getString("mapUrl") else null,
        mapDownloadId = if (o.has("mapDl")) o.getLong("mapDl") else null,
        createdAt = o.optLong("created"),
        driveGraphFile = if (o.has("driveGraph")) o.getString("driveGraph") else null,
        driveRadiusKm = if (o.has("driveKm")) o.getInt("driveKm") else null,
    )

    companion object { private const val KEY_ACTIVE = "active_area" }
}
