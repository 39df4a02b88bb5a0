/*
 * Builds the app's root Compose UI: a Scaffold whose top and bottom bars depend on the current
 * route, wrapped around a NavHost with the plan, dashboard, areas and track/{id} destinations. A
 * single AppViewModel serves every destination: each screen gets the view model and collects the
 * flows it needs itself. Location availability comes in as a parameter. A
 * LaunchedEffect keeps the user off the plan tab while location is missing and brings them back to
 * it once location is granted. A reports dialog opens either from the top bar or on its own at
 * first composition.
 */
package com.zalneria.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.zalneria.app.diagnostics.Diagnostics
import com.zalneria.app.ui.AppViewModel
import com.zalneria.app.ui.AreaManagerScreen
import com.zalneria.app.ui.DashboardScreen
import com.zalneria.app.ui.ReportsDialog
import com.zalneria.app.ui.RouteBuilderScreen
import com.zalneria.app.ui.TrackScreen
import com.zalneria.app.ui.theme.OutdoorTheme
import com.zalneria.app.ui.theme.ThemeMode
import com.zalneria.app.ui.theme.ThemeToggleButton

/**
 * The launcher activity: the theme from the stored choice around AppRoot, with the location
 * permission read again on every resume and after each request.
 */
class MainActivity : ComponentActivity() {
    private var locationOk by mutableStateOf(false)
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        locationOk = hasLocation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locationOk = hasLocation()
        val themeSettings = (application as PlannerApp).themeSettings
        setContent {
            val mode by themeSettings.mode.collectAsState()
            val dark = if (mode == ThemeMode.SYSTEM) isSystemInDarkTheme() else mode == ThemeMode.DARK
            OutdoorTheme(dark) {
                AppRoot(locationOk) {
                    askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        locationOk = hasLocation()
    }

    private fun hasLocation() = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
}

private data class Tab(val route: String, val label: String, val icon: ImageVector)

@Composable
private fun LogoWordmark() {
    Text(stringResource(R.string.app_name), fontWeight = FontWeight.SemiBold)
}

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
            // Popping up to the graph leaves dashboard alone on the stack, so Back leaves the app
            // instead of returning to plan, which would come straight back here.
            nav.navigate("dashboard") { popUpTo(nav.graph.id); launchSingleTop = true }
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
                        ThemeToggleButton(mode = themeMode, onClick = { vm.cycleTheme() })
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
                                    // Each switch pops back to the bottom tab (plan, or dashboard
                                    // while location is missing), saving the state that
                                    // restoreState brings back, so the stack stays short.
                                    // launchSingleTop avoids duplicate entries for the same tab.
                                    nav.navigate(t.route) {
                                        popUpTo(if (locationOk) "plan" else "dashboard") { saveState = true }
                                        launchSingleTop = true; restoreState = true
                                    }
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
                // A finished recording opens its track.
                RouteBuilderScreen(
                    vm = vm,
                    onOpenTrack = { nav.navigate("track/$it") },
                )
            }
            composable("dashboard") {
                DashboardScreen(
                    vm = vm,
                    onOpenTrack = { nav.navigate("track/$it") },
                    onOpenOfflineMaps = { nav.navigate("areas") },
                    onBuildPlanner = {
                        if (!nav.popBackStack("plan", inclusive = false)) nav.navigate("plan")
                    },
                )
            }
            composable("areas") {
                AreaManagerScreen(vm = vm)
            }
            // The id is declared as a Long, so the track/$it navigations above must pass a value
            // that parses as one.
            composable(
                route = "track/{id}",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { backStackEntry ->
                val id = backStackEntry.arguments?.getLong("id") ?: return@composable
                TrackScreen(
                    trackId = id,
                    vm = vm,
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
                        vm.trackDb.deleteTrack(it)
                        if (!nav.popBackStack("plan", inclusive = false)) {
                            // onDelete first deletes the track through the track store and
                            // then leaves the screen with the same pop-or-navigate fallback as
                            // onBack, so the deleted track's screen does not remain on the back
                            // stack.
                            nav.navigate("plan") {
                                popUpTo(nav.graph.startDestinationId) { saveState = true }
                                launchSingleTop = true; restoreState = true
                            }
                        }
                    },
                )
            }
        }
    }
}
