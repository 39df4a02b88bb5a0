package com.zalneria.app

import androidx.lifecycle.ViewModelProvider

/**
 * The app as the tests start it (robolectric.properties). Robolectric builds a new Application for
 * every test in one JVM, while lifecycle caches its AndroidViewModelFactory with the first one; the
 * cache is dropped so each test's view model gets that test's application. The JVM's default
 * crash handler (none) is set back too: Diagnostics.init wraps the one it finds, and each earlier
 * test's handler would write the crash again.
 */
class TestPlannerApp : PlannerApp() {
    override fun onCreate() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        Thread.setDefaultUncaughtExceptionHandler(null)
        super.onCreate()
    }
}
