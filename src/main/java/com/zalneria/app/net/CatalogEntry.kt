/*
 * Holds one catalog listing; title turns "north-america.map" into "North america" and "europe/"
 * into "Europe".
 */
package com.zalneria.app.net

import com.zalneria.app.data.BBox

// One entry of a download catalog: a file or a folder.
data class CatalogEntry(
    val name: String,
    val url: String,
    val sizeText: String,
    val isDir: Boolean,
    val bbox: BBox? = null,
) {
    val title: String get() = name.removeSuffix(".map").removeSuffix("/").replace('-', ' ')
        .replaceFirstChar { it.uppercase() }
}
