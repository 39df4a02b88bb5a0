/*
 * Keeps one shared subscription to platform location updates and publishes the latest fix as a
 * StateFlow. The first start() with permission seeds the flow with the newest last-known fix and
 * subscribes GPS and network updates on the main looper. Each start() must be paired with one
 * stop(), and only the final stop() removes the shared listener.
 */
package com.zalneria.app.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Ref-counted: location updates run while at least one user has started them;
// the last stop() removes the listener.
class LocationProvider(context: Context) {
    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location

    private var users = 0
    // Whether the listener is registered; a start() that failed for lack of permission leaves it
    // unregistered, so a later start() registers it.
    private var listening = false
    private val listener = LocationListener { _location.value = it }

    fun start() {
        // Every call counts, so each stop() pairs with its start(); only a call that finds the
        // listener unregistered registers it.
        users++
        if (listening) return
        try {
            val providers = lm.getProviders(true)
            // runCatching skips any provider whose lookup throws, and the fix with the largest
            // time wins.
            val last = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
            // Seeding never overwrites a fix already in the flow.
            if (last != null && _location.value == null) _location.value = last
            if (LocationManager.GPS_PROVIDER in providers)
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 0f, listener, Looper.getMainLooper())
            if (LocationManager.NETWORK_PROVIDER in providers)
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000L, 0f, listener, Looper.getMainLooper())
            listening = true
        } catch (e: SecurityException) {
            // On a permission failure the listener stays unregistered, so a later start() retries;
            // this start still counts until its stop().
        }
    }

    fun stop() {
        if (users == 0) return
        if (--users <= 0) { lm.removeUpdates(listener); listening = false }
    }
}
