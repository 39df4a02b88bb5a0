/*
 * The Application: holds the services the view model and the recording share, and on create sets
 * up crash reporting, Mapsforge's graphics and the closing of recordings left open.
 */
package com.zalneria.app

import android.app.Application
import com.zalneria.app.data.AreaStore
import com.zalneria.app.data.TrackDb
import com.zalneria.app.diagnostics.Diagnostics
import com.zalneria.app.location.LocationProvider
import com.zalneria.app.ui.theme.ThemeSettings
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

open class PlannerApp : Application() {
    val areaStore by lazy { AreaStore(this) }
    val trackDb by lazy { TrackDb(this) }
    val locationProvider by lazy { LocationProvider(this) }
    val themeSettings by lazy { ThemeSettings(this) }
    val recorder by lazy { Recorder(this) }

    override fun onCreate() {
        super.onCreate()
        Diagnostics.init(this)
        AndroidGraphicFactory.createInstance(this)
        // Recordings left open by an earlier process are closed, except the one still recorded.
        trackDb.finalizeDangling(recorder.trackId)
    }
}
