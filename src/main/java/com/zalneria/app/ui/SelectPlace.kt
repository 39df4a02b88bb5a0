/*
 * Finds the offline map files for a chosen place: the country's files from the map catalog, their
 * coverage boxes, and the ones that cover the place, best match first.
 */
package com.zalneria.app.ui

import com.zalneria.app.net.CatalogEntry
import com.zalneria.app.net.MapCatalog
import com.zalneria.app.net.Place
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Loads the map-file catalog for [place] into the setup state: the lookup's status lines show as
 * catalogStatus while it runs; the result fills catalog and suggested and ends catalogLoading. A
 * failure keeps the roads-only choice and says why. A result that arrives after another place was
 * selected is dropped.
 */
internal suspend fun selectPlace(place: Place, model: AppViewModel) {
    fun status(text: String) = model._setup.update { if (it.selected == place) it.copy(catalogStatus = text) else it }
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val files = MapCatalog.findForCountry(place.country, ::status)
            status("Reading the coverage of ${files.size} map files…")
            val catalog = MapCatalog.withBBoxes(files)
            catalog to MapCatalog.suggest(catalog, place.center, listOf(place.city) + place.regions + place.country)
        }
    }
    model._setup.update { s ->
        if (s.selected != place) return@update s
        val (catalog, suggested) = result.getOrDefault(emptyList<CatalogEntry>() to emptyList())
        s.copy(
            catalogLoading = false,
            catalog = catalog,
            suggested = suggested,
            catalogStatus = result.exceptionOrNull()?.let { "Couldn't load the map list (${it.message}). Roads only." }
                ?: if (catalog.isEmpty()) "No map files found for ${place.country}. Roads only." else null,
        )
    }
}
