/*
 * Turns the status, reason code and byte counts of one download manager request into progress
 * figures and a readable status line for the map screen. The percent, fraction and ETA are null
 * while the total size is unknown, which the default totalBytes of -1 stands for. The reason code
 * is read only for paused and failed requests, where it picks the explanation shown after the
 * dash.
 */
package com.zalneria.app.ui

import android.app.DownloadManager

/** One download request as the map screen sees it (live from the download manager). */
data class MapDownloadInfo(
    val status: Int,
    val reason: Int = 0,
    val doneBytes: Long = 0,
    val totalBytes: Long = -1,
    val bytesPerSec: Double = 0.0,
) {
    /**
     * Whole percent, truncated by integer division: 250 of 1000 bytes gives 25.
     */
    val percent: Int? get() = if (totalBytes > 0) ((doneBytes * 100) / totalBytes).toInt() else null
    /**
     * Clamped to 0..1 so a byte count above the total still draws a full bar.
     */
    val fraction: Float? get() = if (totalBytes > 0) (doneBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else null
    /**
     * Needs a speed above 1 byte per second; 750 bytes left at 50 bytes/s gives 15.
     */
    val etaSec: Long? get() = if (totalBytes > 0 && bytesPerSec > 1.0) ((totalBytes - doneBytes) / bytesPerSec).toLong() else null
    val isFailed: Boolean get() = status == DownloadManager.STATUS_FAILED
    val isCancelled: Boolean get() = status == STATUS_CANCELLED

    /** Human status line — explains *why* it is waiting, so it never looks silently stuck. */
    val statusText: String get() = when (status) {
        DownloadManager.STATUS_SUCCESSFUL -> "Detailed map ready ✓"
        DownloadManager.STATUS_PENDING -> "Pending"
        DownloadManager.STATUS_RUNNING -> "Running"
        DownloadManager.STATUS_PAUSED -> "Paused – " + when (reason) {
            DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "waiting for Wi-Fi (file too big for mobile data)"
            DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "waiting for network"
            DownloadManager.PAUSED_WAITING_TO_RETRY -> "network error, retrying soon"
            else -> "waiting for Wi-Fi/network"
        }
        DownloadManager.STATUS_FAILED -> "Failed – " + when (reason) {
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "not enough storage space"
            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "storage not available"
            DownloadManager.ERROR_FILE_ERROR -> "could not write the file"
            DownloadManager.ERROR_HTTP_DATA_ERROR -> "connection broke off"
            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "too many redirects"
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "unexpected server reply"
            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "file already exists"
            DownloadManager.ERROR_CANNOT_RESUME -> "could not resume the download"
            in 400..599 -> "server error (HTTP $reason)"
            else -> "unknown error ($reason)"
        }
        STATUS_CANCELLED -> "Cancelled"
        else -> "Unknown"
    }

    companion object {
        /** Status code for a download cancelled by the user. */
        const val STATUS_CANCELLED = -100
    }
}
