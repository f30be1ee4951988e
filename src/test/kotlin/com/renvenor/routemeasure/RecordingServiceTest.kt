/*
 * Runs recordings end to end: the view model sends intents, ServiceRunner hands them to one
 * RecordingService, and TestSupport feeds fixes through the shadow LocationManager. Results are
 * read two ways: from the state RecordingStateHolder publishes and from the rows
 * RouteMeasureRepository stores. Because the service and Room work off the main thread, every step
 * that sends an intent is followed by pump and a waitFor on the state or the stored rows before
 * anything is asserted. Distances are checked in miles, at 1609.344 m to the mile.
 */
package com.renvenor.routemeasure

import android.app.NotificationManager
import com.renvenor.routemeasure.data.model.PointType
import com.renvenor.routemeasure.data.model.RoutePoint
import com.renvenor.routemeasure.data.model.Session
import com.renvenor.routemeasure.data.repository.RouteMeasureRepository
import com.renvenor.routemeasure.service.RecordingStateHolder
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** The recording jobs as the app drives them: view-model intents to RecordingService, fixes from GPS. */
@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    /**
     * Must be pumped after each view-model call that starts the service; tearDown destroys
     * whatever it is running.
     */
    private val service = TestSupport.ServiceRunner()
    private lateinit var viewModel: RouteMeasureViewModel
    private lateinit var repository: RouteMeasureRepository
    /**
     * Reads the latest published state on each access.
     */
    private val state get() = RecordingStateHolder.state.value

    @Before
    fun setUp() {
        TestSupport.reset()
        viewModel = RouteMeasureViewModel(TestSupport.app)
        repository = RouteMeasureRepository(TestSupport.app)
    }

    @After
    fun tearDown() = service.destroy()

    /**
     * Once a finished recording has cleared sessionId, this falls back to the first session
     * getSessions returns.
     */
    private fun points() = runBlocking { repository.getPoints(state.sessionId ?: lastSessionId()) }

    private fun lastSessionId() = runBlocking { repository.getSessions().first().id }

    /** Starts a recording at the start point and walks [metersNorth] in 10 m steps. */
    private fun startAndWalk(metersNorth: Int) {
        TestSupport.feedFix()
        viewModel.startRecording()
        service.pump()
        // Both conditions must hold before the walk, so no step is fed before the listeners are
        // registered.
        TestSupport.waitFor("recording") { state.isRecording && TestSupport.locationListeners() == 2 }
        // For 20 m this feeds fixes at 10 m and 20 m, each waiting until it is stored.
        for (step in 1..metersNorth / 10) TestSupport.feedRecordedFix(step * 10.0)
        // For 20 m the bound is 19 / 1609.344 ≈ 0.0118 mi, a metre short of the walk to allow for
        // rounding.
        TestSupport.waitFor("distance") { state.totalDistance > (metersNorth - 1) / 1609.344 }
    }

    /** The resolved mark is stored before the new total is published: wait for both. */
    private fun waitResolved() = TestSupport.waitFor("resolved mark") {
        // Pending points must be gone, and the published total must match the stored session
        // total.
        points().none { it.isPending } &&
            state.totalDistance == runBlocking { repository.getSession(state.sessionId!!)!!.totalDistance }
    }

    private fun markAt(metersNorth: Double) {
        assertTrue(viewModel.mark())
        service.pump()
        // The press is stored as a pending point before any fix resolves it.
        TestSupport.waitFor("pending mark") { points().any { it.isPending } }
        // This fix, one second after the press, gives the resolver a sample on each side of it.
        TestSupport.feedFix(northMeters = metersNorth)
        waitResolved()
    }

    @Test
    fun startGoesForegroundAndStoresSessionWithStartPoint() {
        startAndWalk(20)
        val running = service.pump()!!
        val notification = shadowOf(running).lastForegroundNotification
        assertNotNull(notification)
        val sessionId = state.sessionId!!
        // The stored total can lag the published one, so the test waits for it before reading the
        // session.
        TestSupport.waitFor("stored total") { runBlocking { repository.getSession(sessionId)!!.totalDistance } > 0.012 }
        val session = runBlocking { repository.getSession(sessionId)!! }
        assertEquals(listOf(PointType.START), session.points.map { it.type })
        // 20 m is 0.01243 mi.
        assertEquals(0.0124, state.totalDistance, 0.0002)
        // With no mark yet, the segment runs from the start point and equals the total.
        assertEquals(state.totalDistance, state.segmentDistance, 1e-9)
        val manager = TestSupport.app.getSystemService(NotificationManager::class.java)
        // The recording's notification is read by id 1 and must show the running total.
        val text = shadowOf(shadowOf(manager).getNotification(1)).contentText.toString()
        assertTrue(text, text.contains("0.012"))
    }

    @Test
    fun markStoresPendingPointThenResolvesItAndRestartsSegment() {
        startAndWalk(20)
        // The press lands 500 ms after the 20 m fix; the next fix comes 1500 ms after that fix.
        TestSupport.idleFor(500)
        assertTrue(viewModel.mark())
        service.pump()
        TestSupport.waitFor("pending mark, segment restarted") { points().any { it.isPending } && state.segmentDistance == 0.0 }
        assertEquals("Mark 1", viewModel.lastMarkName.value)
        TestSupport.feedFix(northMeters = 30.0)
        waitResolved()
        assertEquals(1, state.markDiagnostics.single().markNumber)
        val mark = points().single { it.type == PointType.MARK }
        assertEquals(1, mark.markNumber)
        // The mark keeps the 20 m total walked at the press, not the interpolated position.
        assertEquals(0.0124, mark.totalMiles, 0.0002)
        assertEquals("INTERPOLATED", mark.coordinateSource)
        // The interpolated latitude lies between the 20 m and 30 m fixes.
        assertTrue(mark.latitude > 35.0 + 20 / 111_195.0 && mark.latitude < 35.0 + 30 / 111_195.0)
        // The segment restarted at the mark and then gained the full 10 m step to 30 m.
        assertEquals(10 / 1609.344, state.segmentDistance, 0.0002)
    }

    @Test
    fun undoRemovesLastMarkAndGivesItsDistanceBack() {
        startAndWalk(20)
        markAt(30.0)
        viewModel.undoLastMark()
        service.pump()
        TestSupport.waitFor("undo") { points().none { it.type == PointType.MARK } }
        // Undo gives the mark's segment back, so the segment again covers the whole 30 m (0.0186
        // mi).
        TestSupport.waitFor("segment") { state.segmentDistance > 0.018 }
        assertEquals(state.totalDistance, state.segmentDistance, 1e-9)
        markAt(40.0)
        // The undone number is used again.
        assertEquals(1, points().single { it.type == PointType.MARK }.markNumber)
    }

    @Test
    fun finishStoresFinishPointAndStopsService() {
        startAndWalk(20)
        markAt(30.0)
        viewModel.recordFinishPress()
        // Falls back to the published sessionId when finish returns null.
        val sessionId = viewModel.finish() ?: state.sessionId
        service.pump()
        TestSupport.waitFor("finish") { !state.isRecording }
        val session = runBlocking { repository.getSession(sessionId!!)!! }
        assertTrue(session.isFinished)
        assertNotNull(session.finishTime)
        assertEquals(listOf(PointType.START, PointType.MARK, PointType.FINISH), session.points.map { it.type })
        // The session total is taken from the finish point's total.
        assertEquals(session.points.last().totalMiles, session.totalDistance, 1e-9)
        assertTrue(shadowOf(service.controller!!.get()).isStoppedBySelf)
    }

    @Test
    fun resumeRestoresTotalSegmentAndMarkNumberAndGoesOnCounting() {
        startAndWalk(20)
        markAt(30.0)
        val sessionId = state.sessionId!!
        val total = state.totalDistance
        service.destroy()
        // Clears the published state by hand, as if the recording had gone away.
        RecordingStateHolder.update { it.copy(isRecording = false, sessionId = null) }
        // a later session holds the next point id
        val laterId = points().maxOf { it.id } + 1
        // route_points uses id alone as its primary key, so points added after the resume must
        // take ids above this one.
        runBlocking { repository.createSession(Session(0, Instant.now(), points = listOf(RoutePoint(laterId, PointType.START, null, Instant.now(), 35.0, -80.0, 0.0, 0.0)))) }

        viewModel.resumeRecording(sessionId)
        service.pump()
        TestSupport.waitFor("resumed") { state.isRecording }
        assertEquals(sessionId, state.sessionId)
        assertEquals(total, state.totalDistance, 1e-9)
        // The segment since the mark at 30 m, 10 m, is rebuilt from the stored points.
        assertEquals(10 / 1609.344, state.segmentDistance, 0.0002)
        TestSupport.feedRecordedFix(50.0) // the first fix after resume adds no distance
        TestSupport.feedRecordedFix(60.0)
        // Only the 50 m to 60 m step counts: 10 m is about 0.0062 mi, above the 0.005 margin.
        TestSupport.waitFor("counting") { state.totalDistance > total + 0.005 }
        markAt(70.0)
        // Numbering goes on from the restored mark 1.
        assertEquals(listOf(1, 2), points().mapNotNull { it.markNumber })
    }
}
