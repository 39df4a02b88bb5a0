package com.zalneria.app

import androidx.lifecycle.ViewModelProvider

/**
 * The app as the tests start it (robolectric.properties). Robolectric builds a new Application for
 * every test in one JVM, while lifecycle caches its AndroidViewModelFactory with the first one; the
 * cache is dropped so each test's view model gets that test's application.
 */
class TestPlannerApp : PlannerApp() {
    override fun onCreate() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
