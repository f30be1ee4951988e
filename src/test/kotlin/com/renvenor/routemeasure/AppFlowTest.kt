/*
 * Robolectric tests that launch MainActivity and drive it through Compose semantics. They cover
 * permission handling, recording with marks, undo and finish, review, export and delete, resuming
 * unfinished sessions, units, keep-screen-on and diagnostics. Each test resets shared state
 * through TestSupport.reset, may seed data in launch's before block, then feeds fixes and polls
 * conditions that pump the service runner and idle Compose between checks. tearDown closes the
 * lateinit scenario, so each test must launch before it ends.
 */
package com.renvenor.routemeasure

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.renvenor.routemeasure.data.model.MarkDiagnostic
import com.renvenor.routemeasure.data.model.MeasurementUnit
import com.renvenor.routemeasure.data.model.PointType
import com.renvenor.routemeasure.data.model.RoutePoint
import com.renvenor.routemeasure.data.model.Session
import com.renvenor.routemeasure.data.repository.RouteMeasureRepository
import com.renvenor.routemeasure.data.settings.SettingsStore
import com.renvenor.routemeasure.service.RecordingStateHolder
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Instant

/** The app's jobs from MainActivity, with fixes fed through the shadow LocationManager. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowTest {
    /**
     * An empty rule attaches to whatever activity is running, because ActivityScenario, not the
     * rule, starts MainActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val service = TestSupport.ServiceRunner()
    /**
     * A getter, so each use builds a new repository over the test application.
     */
    private val repository get() = RouteMeasureRepository(TestSupport.app)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun tearDown() {
        service.destroy()
        scenario.close()
    }

    /**
     * The reset runs first so before() seeds against clean state. The activity launches last, so
     * it sees the seeded sessions and recording state at startup.
     */
    private fun launch(grantLocation: Boolean = true, before: () -> Unit = {}) {
        TestSupport.reset(grantLocation)
        before()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits on the main looper, the service and Compose together. */
    private fun waitUntil(what: String, condition: () -> Boolean) = TestSupport.waitFor(what) {
        // Each poll pumps the service and idles Compose before checking, so the condition sees the
        // effects of the latest fix and recomposition.
        service.pump()
        compose.waitForIdle()
        condition()
    }

    private fun waitText(text: String, substring: Boolean = false) = waitUntil(text) {
        // With substring false the text must match exactly, so "MARK" does not match a node
        // reading "MARK 1".
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the node first, so a screen still animating in after navigation is not missed. */
    private fun click(text: String) {
        waitText(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun back() = compose.onNodeWithContentDescription("Back").performClick()

    private fun <T> activity(block: (MainActivity) -> T): T {
        var result: T? = null
        // onActivity runs the block on the main thread before returning. The result is carried out
        // through a local, and !! fails if the block yielded null.
        scenario.onActivity { result = block(it) }
        return result!!
    }

    /**
     * ViewModelProvider on the same activity returns the instance that the activity's viewModels()
     * delegate holds.
     */
    private fun viewModel() = activity { ViewModelProvider(it)[RouteMeasureViewModel::class.java] }

    /**
     * The infix and binds tighter than !=, so this tests only the FLAG_KEEP_SCREEN_ON bit of the
     * window flags.
     */
    private fun keepScreenOnFlag() = activity { it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }

    /**
     * Seeds one START point at 35.0, -80.0 with a stored total of 1.0 mile, which the screens show
     * as "1.000 mi" or "1.609 km". When finished is true, a FINISH point 600 s later is added with
     * segment and total 1.0.
     */
    private fun seedSession(finished: Boolean): Long = runBlocking {
        val start = Instant.parse("2026-05-01T10:00:00Z")
        val points = listOf(RoutePoint(1, PointType.START, null, start, 35.0, -80.0, 0.0, 0.0))
        val id = repository.createSession(Session(0, start, totalDistance = 1.0, points = points))
        if (finished) repository.finishSession(id, RoutePoint(2, PointType.FINISH, null, start.plusSeconds(600), 35.01, -80.0, 1.0, 1.0))
        id
    }

    /** Start Session once GPS is ready, walk 20 m, and wait for the Active screen to show it. */
    private fun startRecording() {
        TestSupport.feedFix()
        click("Start Session")
        waitText("SINCE MARK")
        // Recorded fixes are fed only once the state says recording and two location listeners are
        // registered, so none arrives before the recorder listens.
        waitUntil("state") { RecordingStateHolder.state.value.isRecording && TestSupport.locationListeners() == 2 }
        // The two fixes make the 20 m walk; 20 m is about 0.0124 mi, which the display rounds to
        // "0.012".
        TestSupport.feedRecordedFix(10.0)
        TestSupport.feedRecordedFix(20.0)
    }

    private fun exportedCsv(): List<String> {
        // The wait ends once any file appears under cacheDir/exports. The chooser started after
        // that must wrap a text/csv send intent.
        waitUntil("export") { File(TestSupport.app.cacheDir, "exports").listFiles()?.isNotEmpty() == true }
        val chooser = shadowOf(TestSupport.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        // single() fails unless exactly one export file exists, so each test can export only once.
        return File(TestSupport.app.cacheDir, "exports").listFiles()!!.single().readLines()
    }

    @Test
    fun permissionDeniedThenGrantedStartsUpdates() {
        launch(grantLocation = false)
        waitText("Location permission required")
        click("Enable Location")
        // Robolectric records the last permission request, and its code and permission list are
        // answered by hand below.
        val request = activity { shadowOf(it).lastRequestedPermission }
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Every permission is denied, so a fix fed afterwards must leave the permission prompt
        // showing.
        activity { it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }) }
        TestSupport.feedFix()
        waitText("Location permission required")

        // Granted in the system, the request answers at once.
        shadowOf(TestSupport.app).grantPermissions(*request.requestedPermissions)
        click("Enable Location")
        TestSupport.feedFix(accuracy = 5f)
        // With imperial units, 5 m of accuracy shows as 16 ft (5 / 0.3048 ≈ 16.4).
        waitText("GPS ± 16 ft")
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun recordMarkUndoFinishThenReviewExportAndDelete() {
        launch()
        startRecording()
        // The 20 m walk shows as 0.012, and the window keeps the screen on while recording.
        waitText("0.012")
        assertTrue(keepScreenOnFlag())

        click("MARK")
        waitText("Mark 1 marked")
        // After the mark, exactly one "0.000" reading is on screen, the distance since the new
        // mark.
        waitUntil("state") { compose.onAllNodesWithText("0.000").fetchSemanticsNodes().size == 1 }
        TestSupport.feedRecordedFix(30.0)
        // A lambda, so each poll reads the stored MARK rows of the live session again.
        val marks = { runBlocking { repository.getPoints(RecordingStateHolder.state.value.sessionId!!) }.count { it.type == PointType.MARK } }
        click("UNDO LAST MARK")
        click("NO")
        // Answering NO must start no service, so nothing is sent for the undo.
        assertNull(shadowOf(TestSupport.app).peekNextStartedService())
        click("UNDO LAST MARK")
        click("YES")
        // The test clock is moved by hand, so the snackbar times out without real waiting.
        compose.mainClock.advanceTimeBy(5_000) // the snackbar's short duration
        val viewModel = viewModel()
        // The undo must reach the database, the view model's active session and the screen. The
        // mark pressed next is then numbered 1 again, as the following wait checks.
        waitUntil("undo seen by the view model, snackbar gone") {
            marks() == 0 && viewModel.activeSession.value!!.points.none { it.type == PointType.MARK } &&
                compose.onAllNodesWithText("Mark 1 marked").fetchSemanticsNodes().isEmpty()
        }
        click("MARK")
        waitText("Mark 1 marked")
        TestSupport.feedRecordedFix(40.0)

        click("FINISH")
        click("YES")
        waitText("Session Summary")
        waitText("FINISH")
        assertFalse(keepScreenOnFlag())
        compose.onNodeWithText("START").assertExists()
        // Fixes at 30 and 40 m bring the walk to 40 m ≈ 0.0249 mi, shown as 0.025.
        compose.onNodeWithText("Total: 0.025 mi").assertExists()
        click("MARK 1")
        waitText("Point Detail")
        // MARK 1 was pressed after the 30 m fix: 30 m ≈ 0.0186 mi, shown as 0.019.
        waitText("Segment: 0.019 mi")
        waitText("Coordinate source: ", substring = true)
        back()

        click("Export")
        val csv = exportedCsv()
        assertEquals("point_type,mark_number,timestamp,latitude,longitude,segment_miles,total_miles", csv[0])
        assertEquals(listOf("START", "MARK", "FINISH"), csv.drop(1).map { it.substringBefore(',') })
        // MARK is the first point after START, so its segment and total columns are both 0.019.
        assertTrue(csv[2], csv[2].startsWith("MARK,1,") && csv[2].endsWith(",0.019,0.019"))

        click("Delete")
        waitText("No saved sessions yet.")
        // Delete must remove the session from storage as well as from the list.
        assertTrue(runBlocking { repository.getSessions() }.isEmpty())
        click("Settings")
        click("GPS Diagnostics")
        waitText("MARK diagnostics")
        // The MARK 1 diagnostic still shows after its session was deleted.
        waitText("MARK 1")
    }

    @Test
    fun startScreenOpensSessionsSavedListAndSettings() {
        // The seeded finished session is found on the start screen by its 1.000 mi total.
        launch { seedSession(finished = true) }
        click("1.000 mi")
        waitText("Session Summary")
        back()
        click("View All Sessions")
        waitText("Saved Sessions")
        click("1.000 mi")
        waitText("Session Summary")
        back()
        // Two backs lead from the summary through Saved Sessions to the start screen.
        back()
        click("Settings")
        waitText("Keep screen on")
    }

    @Test
    fun unfinishedSessionAtLaunchCanBeDiscardedOrResumed() {
        // An unfinished session at launch raises the resume prompt, and Discard leaves no saved
        // sessions.
        launch { seedSession(finished = false) }
        waitText("Resume Recording?")
        click("Discard")
        waitText("No saved sessions yet.")
        scenario.close()

        var id = 0L
        // A second launch after a fresh reset. Resume must point the recording state at the seeded
        // id and show its stored 1.000 total.
        launch { id = seedSession(finished = false) }
        waitText("Resume Recording?")
        click("Resume")
        waitText("SINCE MARK")
        waitUntil("state") { RecordingStateHolder.state.value.sessionId == id }
        waitText("1.000")
    }

    @Test
    fun runningRecordingAtLaunchOpensActiveScreen() {
        // The recording state already says recording at launch, so the app opens straight on the
        // Active screen and starts no service.
        launch { RecordingStateHolder.update { it.copy(isRecording = true, sessionId = seedSession(finished = false)) } }
        waitText("SINCE MARK")
        assertNull(shadowOf(TestSupport.app).nextStartedService)
    }

    @Test
    fun metricUnitsShowEverywhereAndStayAfterRestart() {
        launch { seedSession(finished = true) }
        click("Settings")
        click("Metric")
        compose.onNodeWithText("Metric").assertIsSelected()
        back()
        scenario.close()
        // A new scenario must read the stored unit, so the metric choice has to outlive the closed
        // activity.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("1.609 km")
        click("Export")
        // In metric, the last two CSV headers switch from miles to kilometres.
        assertEquals("segment_kilometers,total_kilometers", exportedCsv()[0].split(',').takeLast(2).joinToString(","))
        click("1.609 km")
        waitText("Total: 1.609 km")
        back()
        TestSupport.feedFix(accuracy = 5f)
        // In metric, 5 m of accuracy prints as "5 m" instead of feet.
        waitText("GPS ± 5 m")
    }

    @Test
    fun keepScreenOnFollowsPreferenceOnActiveScreen() {
        launch()
        startRecording()
        assertTrue(keepScreenOnFlag())
        val viewModel = viewModel()
        // The preference is flipped on the view model directly, and waitForIdle lets the Active
        // screen apply the window flag.
        viewModel.toggleKeepScreenOn(false)
        compose.waitForIdle()
        assertFalse(keepScreenOnFlag())
        viewModel.toggleKeepScreenOn(true)
        compose.waitForIdle()
        assertTrue(keepScreenOnFlag())
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun diagnosticsShowVerdictsAndThresholdButtonsChangeTheFilter() {
        launch()
        click("Settings")
        click("GPS Diagnostics")
        waitText("GPS Diagnostics")
        TestSupport.feedFix(accuracy = 5f)
        TestSupport.feedFix(northMeters = 10.0, accuracy = 14.5f)
        // A 10 m step is about 0.0062 mi, shown as "+0.006 mi".
        waitText("ACCEPTED +0.006 mi")
        TestSupport.feedFix(northMeters = 20.0, accuracy = 40f)
        waitText("REJECTED: Accuracy 40.0 m")
        click("Acc -1m")
        TestSupport.feedFix(northMeters = 20.0, accuracy = 14.5f)
        // The same 14.5 m accuracy that passed before is rejected after one "Acc -1m" press.
        waitText("REJECTED: Accuracy 14.5 m")
        click("Move +1m")
        TestSupport.feedFix(northMeters = 12.0, accuracy = 5f)
        // After "Move +1m", a fix at 12 m is 2.0 m from the last accepted fix at 10 m, not from
        // the rejected fix at 20 m, and is rejected.
        waitText("REJECTED: Movement 2.0 m")
    }

    @Test
    fun diagnosticsKeepMarksInViewUnderALongSampleList() {
        // A mark diagnostic is seeded into the recording state before launch; the 15 fixes below
        // must not push it off screen.
        launch { RecordingStateHolder.update { it.copy(markDiagnostics = listOf(MarkDiagnostic(1, "ACCEPTED_SAMPLE", null, 35.0, -80.0, null, null, null))) } }
        click("Settings")
        click("GPS Diagnostics")
        repeat(15) { TestSupport.feedFix(northMeters = it * 10.0) }
        val viewModel = viewModel()
        // The view model must hold all 15 samples before the display check, so the long list is
        // really drawn.
        waitUntil("samples") { viewModel.diagnostics.value.size == 15 }
        compose.onNodeWithText("MARK 1").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp")
    fun activeScreenPutsReadingsBesideButtonsWhenWide() {
        // Metric is stored before launch, so readings show in km.
        launch { SettingsStore(TestSupport.app).setUnit(MeasurementUnit.METRIC) }
        startRecording()
        waitText("km")
        val total = compose.onNodeWithText("TOTAL").fetchSemanticsNode().boundsInRoot
        val mark = compose.onNodeWithText("MARK").fetchSemanticsNode().boundsInRoot
        // In a wide, short window, the MARK button lies wholly to the right of the TOTAL reading.
        assertTrue("$total / $mark", mark.left >= total.right)
    }
}
