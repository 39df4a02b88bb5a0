/*
 * Stages of a road-pack download, each with its display label.
 */
package com.zalneria.app.net

enum class RoadStage(val label: String) {
    ASKING("Asking OpenStreetMap server"),
    DOWNLOADING("Downloading roads"),
    BUILDING("Building road network"),
    SAVING("Saving"),
}
