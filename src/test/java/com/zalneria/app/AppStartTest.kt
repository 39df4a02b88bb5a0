/*
 * Runs MainActivity under Robolectric with a stub HTTP server, started once for the class on a
 * free port, whose address goes into the planner.http.base property before any activity starts.
 * The first test follows the location prompt for Plan & Go, both declined and granted, and checks
 * the back stack. The second cycles the theme button and checks that the choice is stored and
 * survives recreation. The third feeds a handled error and an uncaught exception to Diagnostics,
 * then drives the report screen's share, save and delete actions.
 */
package com.zalneria.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zalneria.app.diagnostics.Diagnostics
import com.zalneria.app.ui.theme.ThemeMode
import com.zalneria.app.ui.theme.ThemeSettings
import com.zalneria.stubs.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Start, theme and reports, through MainActivity as the launcher starts it, with the stub server
 * answering the app's hosts: `mvn -B test -Dtest=AppStartTest` starts the app in its host.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        private lateinit var stub: StubServer

        // Port 0 lets the stub take any free port; the property is read back from stub.port() so
        // the app reaches this stub.
        @JvmStatic @BeforeClass fun startStub() {
            stub = StubServer.start(0)
            System.setProperty("planner.http.base", "http://127.0.0.1:${stub.port()}")
        }

        @JvmStatic @AfterClass fun stopStub() = stub.stop()
    }

    /**
     * The Tab role filter keeps only the tab itself. filterToOne fails if no tab, or more than
     * one, has that exact text.
     */
    private fun planTab() = rule.onAllNodesWithText("Plan & Go")
        .filterToOne(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    @Test
    fun opensOnDashboardAndAsksForLocationBeforePlanAndGo() {
        rule.onNodeWithText("Outdoor Planner").assertExists()
        // Without the location permission the tab asks first; "Not now" closes the prompt and
        // leaves the dashboard showing.
        planTab().performClick()
        rule.onNodeWithText("Use Plan & Go?").assertExists()
        rule.onNodeWithText("Not now").performClick()
        rule.onNodeWithText("Use Plan & Go?").assertDoesNotExist()
        rule.onNodeWithText("Outdoor Planner").assertExists()
        // Without location the dashboard is alone on the stack: Back leaves the app.
        assertFalse(rule.activity.onBackPressedDispatcher.hasEnabledCallbacks())

        // The prompt appears again on the second tap, and Continue goes on to the system
        // permission request.
        planTab().performClick()
        rule.onNodeWithText("Continue").performClick()
        val activity = rule.activity
        // The shadow records the request rather than showing a system dialog, so the test checks
        // it and grants it by hand.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // The grant goes to the shadow application so later permission checks pass, and the result
        // is then delivered to the activity directly.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        rule.waitForIdle()
        // Plan & Go has no top bar: the app's title is gone and the planner shows.
        rule.onNodeWithText("Use Plan & Go?").assertDoesNotExist()
        rule.onNodeWithText("Outdoor Planner").assertDoesNotExist()
    }

    @Test
    fun themeToggleCyclesAndIsKept() {
        // The first click finds the Dark label, so the test expects the app to start in DARK. Each
        // step checks both the label on screen and the stored mode, read through a new
        // ThemeSettings.
        val app = ApplicationProvider.getApplicationContext<PlannerApp>()
        for ((shown, next) in listOf(ThemeMode.DARK to ThemeMode.LIGHT, ThemeMode.LIGHT to ThemeMode.SYSTEM, ThemeMode.SYSTEM to ThemeMode.DARK)) {
            rule.onNodeWithContentDescription("Theme: ${shown.label}. Tap to change").performClick()
            rule.onNodeWithContentDescription("Theme: ${next.label}. Tap to change").assertExists()
            assertEquals(next, ThemeSettings(app).mode.value)
        }
        // After the loop the mode is DARK again; one more tap gives LIGHT, which must still show
        // after the activity is recreated.
        rule.onNodeWithContentDescription("Theme: Dark. Tap to change").performClick()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("Theme: Light. Tap to change").assertExists()
    }

    @Test
    fun crashOpensReportsThatShareSaveAndDelete() {
        val app = ApplicationProvider.getApplicationContext<PlannerApp>()
        // One handled error, then the default handler is called directly with an exception, so a
        // crash is recorded without a thread actually dying. Recreating shows the report screen
        // with both counts.
        Diagnostics.error("test", "handled")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
        rule.activityRule.scenario.recreate()

        rule.onNodeWithText("Outdoor Planner closed unexpectedly").assertExists()
        rule.onNodeWithText("Saved: 1 crash, 1 error.").assertExists()

        rule.onNodeWithText("Share…").performClick()
        // Share starts a chooser through the application context; the wrapped send intent carries
        // the report as a stream URI from the app's file provider authority.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The String-key form of getParcelableExtra is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.zalneria.app.files", uri.authority)
        // Exactly one report file is left in cacheDir/reports, and it holds the crash message.
        assertTrue(File(app.cacheDir, "reports").listFiles()!!.single().readText().contains("boom"))

        rule.onNodeWithText("Save to files…").performClick()
        val activity = rule.activity
        // Save asks for a document to be created. The test answers with a file URI in filesDir,
        // and the saved text must contain the crash section with its count of 1.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        val target = File(app.filesDir, "saved-report.txt")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertTrue(target.readText().contains("=== Crashes (1) ==="))

        // Deleting the reports resets both counts shown on the screen to zero.
        rule.onNodeWithText("Delete reports").performClick()
        rule.onNodeWithText("Saved: 0 crashes, 0 errors.").assertExists()
    }
}
