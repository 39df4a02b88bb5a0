/*
 * Repeats an area's road download over the area's own bounding box rather than a radius, keeping
 * its progress, connection and cancel state apart from the driving download.
 */
package com.zalneria.app.ui

import kotlinx.coroutines.flow.update

/**
 * Retries the road-network download for [area] into [file] via
 * [RoadNetworkDownloader], wiring its progress into [AppViewModel._roadRetry],
 * its connection into [AppViewModel.retryConn], and its cancellation flag into
 * [AppViewModel.retryCancelled] so the UI can cancel an in-flight retry. Returns
 * the resulting [RoadGraph], or a failure. IO-only — the download makes network calls.
 */
internal fun retryRoadsArea(
    area: com.zalneria.app.data.Area,
    file: java.io.File,
    model: AppViewModel,
): Result<com.zalneria.app.routing.RoadGraph> = runCatching {
    // No highway filter is passed, so the downloader's default filter applies; progress is merged
    // into the retry map under area.id.
    com.zalneria.app.net.RoadNetworkDownloader.download(
        area.bbox, file,
        onProgress = { p -> model._roadRetry.update { it + (area.id to p) } },
        onConnection = { model.retryConn = it },
        isCancelled = { model.retryCancelled },
    )
}
