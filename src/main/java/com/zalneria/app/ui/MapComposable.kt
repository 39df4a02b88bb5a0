/*
 * Ties an offline map controller to the composition lifecycle and shows its map view inside
 * Compose. The controller is created once per cache name and destroyed on disposal. The map view's
 * night mode follows the app's dark theme.
 */
package com.zalneria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.zalneria.app.map.MapController
import com.zalneria.app.ui.theme.LocalDarkTheme

/** Owns an offline [MapController] tied to the composition lifecycle. */
@Composable
fun rememberMapController(cacheName: String): MapController {
    val ctx = LocalContext.current
    // Keyed on cacheName, so a new name builds a new controller.
    val controller = remember(cacheName) { MapController(ctx, cacheName) }
    // Destroys the controller when it leaves composition or is replaced by a new one.
    DisposableEffect(controller) { onDispose { controller.destroy() } }
    return controller
}

/** Renders an offline [controller]'s MapView and follows the app dark/light UI theme. */
@Composable
fun OfflineMap(controller: MapController, modifier: Modifier = Modifier) {
    val dark = LocalDarkTheme.current
    // Follow the app's dark/light theme; re-apply whenever it flips.
    LaunchedEffect(controller, dark) { controller.setNightMode(dark) }
    // The factory returns the controller's existing MapView, and clipToBounds keeps the map drawn
    // within its bounds. Keyed on the controller, so a new controller's view replaces the old one.
    key(controller) { AndroidView(factory = { controller.mapView }, modifier = modifier.clipToBounds()) }
}
