package com.zalneria.app.net

/** Road-pack download progress. */
data class RoadProgress(
    val stage: RoadStage,
    /** When the current stage began. */
    val stageStartedAt: Long = System.currentTimeMillis(),
    val bytes: Long = 0,
    val bytesPerSec: Double = 0.0,
    val segments: Int = 0,
    /** Which server the current stage is asking. */
    val server: String = "",
    /** Optional note from the current server. */
    val note: String? = null,
)
