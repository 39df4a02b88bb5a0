/*
 * Builds the app's root Compose UI: a Scaffold whose top and bottom bars depend on the current
 * route, wrapped around a NavHost with the plan, dashboard, areas and track/{id} destinations. A
 * single AppViewModel serves every destination. Each destination collects the flows it needs and
 * passes its callbacks into that view model. Location availability comes in as a parameter. A
 * LaunchedEffect keeps the user off the plan tab while location is missing and brings them back to
 * it once location is granted. A reports dialog opens either from the top bar or on its own at
 * first composition.
 */
package com.zalneria.app

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.zalneria.app.diagnostics.Diagnostics
import com.zalneria.app.ui.AppViewModel
import com.zalneria.app.ui.ReportsDialog

/**
 * Root composable that takes location availability from its caller. It asks for location only
 * through onEnableLocation and notices the grant only when locationOk changes on a later
 * recomposition.
 */
@Composable
private fun AppRoot(locationOk: Boolean, onEnableLocation: () -> Unit) {
    // Every destination below receives this same instance, so state set on one tab, such as the
    // selected area, is seen on the others.
    val vm: AppViewModel = viewModel()
    val nav = rememberNavController()
    val areas by vm.areaStore.areas.collectAsState()
    // The back stack entry is observed as state, so route changes recompose the bars and restart
    // the LaunchedEffect, which is keyed on route.
    val entry by nav.currentBackStackEntryAsState()
    // This holds the destination's route pattern, not the filled-in path, so a track screen
    // reports "track/{id}" and never a concrete id.
    val route = entry?.destination?.route

    val tabs = listOf(
        Tab("plan", "Plan & Go", Icons.Filled.Map),
        Tab("dashboard", "Dashboard", Icons.Filled.BarChart),
        Tab("areas", "Offline maps", Icons.Filled.Download),
    )

    // Reports dialog — also pops up automatically when a previous crash exists.
    var showReports by remember { mutableStateOf(false) }
    // The remember initializer runs only on first composition, so the unseen-crash check happens
    // once and is not repeated on later recompositions.
    var autoPromptedCrash by remember { mutableStateOf(Diagnostics.hasUnseenCrash()) }
    if (showReports || autoPromptedCrash) {
        // The dismiss callback clears both flags, because the dialog stays visible while either
        // one is true.
        ReportsDialog(autoPromptedCrash) { showReports = false; autoPromptedCrash = false }
    }

    // Location flow: run without it (open on Dashboard); with a confirmation popup before
    // requesting it, and return to Plan & Go once it's granted.
    var askLocation by remember { mutableStateOf(false) }
    // Starts true when location is missing at launch. If location is later granted without the
    // dialog being dismissed, the effect below then moves the user to plan.
    var wantPlan by remember { mutableStateOf(!locationOk) }
    // Restarts whenever locationOk or route changes, so both checks run again after every
    // navigation and every permission change.
    LaunchedEffect(locationOk, route) {
        if (!locationOk && route == "plan") {
            // The start destination is plan, so without location the first composition lands here.
            // Popping up to plan non-inclusively leaves plan on the stack under dashboard, with
            // its state saved.
            nav.navigate("dashboard") { popUpTo("plan") { saveState = true }; launchSingleTop = true }
        }
        if (locationOk && wantPlan) {
            // Clearing wantPlan first keeps later restarts of this effect, caused by route
            // changes, from navigating to plan again.
            wantPlan = false; askLocation = false
            // popBackStack returns false when plan is not on the back stack. Only then is a fresh
            // plan entry pushed, which avoids stacking a second copy.
            if (!nav.popBackStack("plan", inclusive = false)) nav.navigate("plan")
        }
    }
    // The dialog is gated on !locationOk as well, so it disappears as soon as location becomes
    // available, even though Continue never clears askLocation.
    if (askLocation && !locationOk) {
        // Continue only sets wantPlan and requests location. The actual move to plan happens in
        // the LaunchedEffect once locationOk turns true. Both dismiss paths clear wantPlan so that
        // a later grant does not redirect the user.
        AlertDialog(
            onDismissRequest = { askLocation = false; wantPlan = false },
            icon = { Icon(Icons.Filled.NearMe, null) },
            title = { Text("Use Plan & Go?", fontWeight = FontWeight.SemiBold) },
            text = { Text("Plan & Go uses your location to find nearby trails and to track your route over a basemap. Allow location access to continue.") },
            confirmButton = { TextButton(onClick = { wantPlan = true; onEnableLocation() }) { Text("Continue") } },
            dismissButton = { TextButton(onClick = { askLocation = false; wantPlan = false }) { Text("Not now") } },
        )
    }

    // Matches the "track/{id}" pattern. The bottom bar is hidden on track screens and shown on
    // every other route, including null.
    val isTrack = route?.startsWith("track") == true
    val themeMode by vm.themeMode.collectAsState()
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            if (route == "dashboard" || route == "areas") {
                // Only dashboard and areas get a top bar. Plan, track and a null route have none.
                TopAppBar(
                    title = { LogoWordmark() },
                    actions = {
                        IconButton(onClick = { showReports = true }) {
                            Icon(Icons.Filled.BugReport, contentDescription = "Error reports")
                        }
                        ThemeToggle(mode = themeMode, onChange = { vm.setThemeMode(it) })
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background,
                        titleContentColor = MaterialTheme.colorScheme.onBackground,
                    ),
                )
            }
        },
        bottomBar = {
            if (!isTrack) {
                NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
                    // A tab counts as selected only when the route matches exactly, so no tab is
                    // highlighted while a track screen is open.
                    tabs.forEach { t ->
                        NavigationBarItem(
                            selected = route == t.route,
                            onClick = {
                                // Plan & Go needs location: ask first when it isn't available.
                                if (t.route == "plan" && !locationOk) {
                                    // Without location, tapping Plan & Go only opens the
                                    // confirmation dialog and does not navigate.
                                    askLocation = true
                                } else {
                                    // launchSingleTop avoids duplicate entries for the same tab.
                                    // restoreState brings back state saved by the saveState pops
                                    // used elsewhere in this function.
                                    nav.navigate(t.route) { launchSingleTop = true; restoreState = true }
                                }
                            },
                            icon = { Icon(t.icon, null) },
                            label = {
                                Text(
                                    t.label,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                )
                            },
                            alwaysShowLabel = false,
                        )
                    }
                }
            }
        },
    ) { inner ->
        NavHost(
            navController = nav,
            startDestination = "plan",
            modifier = Modifier.padding(inner).consumeWindowInsets(inner).imePadding(),
        ) {
            composable("plan") {
                // A track is opened only when selectArea returns a non-null value. That value, not
                // areaId, becomes the track route's id.
                RouteBuilderScreen(
                    vm = vm,
                    onCloseAllAreas = { vm.closeAllAreas() },
                    onOpenArea = { areaId -> vm.selectArea(areaId)?.let { nav.navigate("track/$it") } },
                    onOpenExpedition = { nav.navigate("track/$it") },
                )
            }
            composable("dashboard") {
                // The cast yields null when the context is not an Activity. The ad callback then
                // does nothing.
                val activity = LocalContext.current as? android.app.Activity
                val ready by vm.offlineCatalogReady.collectAsState()
                // The setup banner is shown exactly while the offline catalog is not ready.
                DashboardScreen(
                    vm = vm,
                    onOpenOfflineMaps = { nav.navigate("areas") },
                    onBuildPlanner = {
                        if (!nav.popBackStack("plan", inclusive = false)) nav.navigate("plan")
                    },
                    onWatchAd = { activity?.let { vm.showProofAd(it) } },
                    showSetupBanner = !ready,
                    onSetupDismiss = { vm.skipSetup() },
                    onDownloadContours = { vm.downloadCatalog() },
                )
            }
            composable("areas") {
                // As on the dashboard, downloads and area ads need an Activity and are silently
                // skipped when none is available.
                val activity = LocalContext.current as? android.app.Activity
                val selected by vm.selected.collectAsState()
                val catalog by vm.offlineCatalog.collectAsState()
                val phase by vm.phase.collectAsState()
                val ready by vm.offlineCatalogReady.collectAsState()
                // A null selection from the screen is ignored rather than passed on to selectArea.
                // Only the id of the current selection is handed down.
                AreaManagerScreen(
                    areas = areas,
                    selectedId = selected?.id,
                    groups = vm.assetSummary,
                    onSelect = { id -> id?.let { vm.selectArea(it) } },
                    onDownload = { regionId, all ->
                        activity?.let { vm.downloadRegion(it, regionId, all) }
                    },
                    onDelete = { vm.deleteArea(it) },
                    onAutoDetect = { vm.triggerAutoDetect() },
                    phase = phase,
                    catalog = catalog,
                    onWatchAd = { regionId, all ->
                        activity?.let { vm.showAreaAd(it, regionId, all) }
                    },
                    onBuildCatalog = { vm.downloadCatalog() },
                    catalogReady = ready,
                )
            }
            // The id is declared as a Long, so the track/$it navigations above must pass a value
            // that parses as one.
            composable(
                route = "track/{id}",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { backStackEntry ->
                val id = backStackEntry.arguments?.getLong("id") ?: return@composable
                // These flows are collected only while a track screen is composed, so its map data
                // recomposes the screen without affecting the other tabs. aidPoints,
                // neighboringRegions, hotspotAlerts and providers are passed below as they are,
                // without collecting.
                val selected by vm.selected.collectAsState()
                val highlighted by vm.highlightedTrailId.collectAsState()
                val trails by vm.trails.collectAsState()
                val hotspots by vm.hotspots.collectAsState()
                val danger by vm.dangerPoints.collectAsState()
                val facilities by vm.facilities.collectAsState()
                val terrain by vm.terrain.collectAsState()
                val amenities by vm.amenities.collectAsState()
                val alerts by vm.weatherAlerts.collectAsState()
                val traffic by vm.traffic.collectAsState()
                val track by vm.currentTrack.collectAsState()
                val planning by vm.planning.collectAsState()
                val planTaskResult by vm.planTaskResult.collectAsState()
                val catalog by vm.offlineCatalog.collectAsState()
                val consented by vm.traceHeatmapConsent.collectAsState()
                val focusServer by vm.focusServerId.collectAsState()
                val focusTarget by vm.focusTarget.collectAsState()
                TrackScreen(
                    trackId = id,
                    trackStore = vm.trackStore,
                    onBack = {
                        if (!nav.popBackStack("plan", inclusive = false)) {
                            // Fallback when plan is not on the back stack: push plan after popping
                            // to the graph's start destination with saveState, so the stack does
                            // not grow with each track visit.
                            nav.navigate("plan") {
                                popUpTo(nav.graph.startDestinationId) { saveState = true }
                                launchSingleTop = true; restoreState = true
                            }
                        }
                    },
                    onDelete = {
                        vm.deleteExpedition(it)
                        if (!nav.popBackStack("plan", inclusive = false)) {
                            // onDelete first deletes the expedition through the view model and
                            // then leaves the screen with the same pop-or-navigate fallback as
                            // onBack, so the deleted track's screen does not remain on the back
                            // stack.
                            nav.navigate("plan") {
                                popUpTo(nav.graph.startDestinationId) { saveState = true }
                                launchSingleTop = true; restoreState = true
                            }
                        }
                    },
                    onRename = { vm.renameExpedition(id, it) },
                    onSetVisibility = { vis -> vm.updateVisibility(id, vis) },
                    selectedArea = selected,
                    catalog = catalog,
                    hotspots = hotspots,
                    trails = trails,
                    dangerPoints = danger,
                    facilities = facilities,
                    aidPoints = vm.aidPoints,
                    neighboringRegions = vm.neighboringRegions,
                    highlightedTrailId = highlighted,
                    hotspotAlerts = vm.hotspotAlerts,
                    terrain = terrain,
                    amenities = amenities,
                    providers = vm.providers,
                    alerts = alerts,
                    traffic = traffic,
                    currentTrack = track,
                    planning = planning,
                    onFetchTrails = { bbox -> vm.fetchTrails(bbox) },
                    onShowHotspots = { hours -> vm.fetchHotspots(hours) },
                    onFetchAlerts = { bbox -> vm.fetchWeatherAlerts(bbox) },
                    onFetchTerrain = { bbox -> vm.fetchTerrain(bbox) },
                    onFetchAmenities = { bbox -> vm.fetchAmenities(bbox) },
                    onProviderToggle = { key, enabled -> vm.setProviderEnabled(key, enabled) },
                    onFetchTraffic = { bbox -> vm.fetchTraffic(bbox) },
                    onVisibilityChange = { vm.setVisibilityCondition(it) },
                    onStartHike = { poi -> vm.startHike(poi) },
                    onPlanHike = { from, to -> vm.planHike(from, to) },
                    planTaskResult = planTaskResult,
                    onStartFromTrail = { lat, lng -> vm.startHikeFromTrail(lat, lng) },
                    onSelectTrailFromMap = { vm.selectTrailFromMap(it) },
                    onSelectHotspotFromMap = { vm.selectHotspotFromMap(it) },
                    consented = consented,
                    onTraceHeatmapConsent = { vm.setTraceHeatmapConsent(it) },
                    focusTarget = focusTarget,
                    focusServerId = focusServer,
                )
            }
        }
    }
}
