/*
 * Runs the view model's debug simulations and threshold steppers under Robolectric, then checks
 * what lands in the diagnostics list and in the shared GpsFilter thresholds. Shared state is reset
 * before each test.
 */
package com.renvenor.routemeasure

import com.renvenor.routemeasure.data.FilterResult
import com.renvenor.routemeasure.data.GpsFilter
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's public debug calls and the diagnostics threshold steps. */
@RunWith(RobolectricTestRunner::class)
class ViewModelDebugTest {
    private lateinit var viewModel: RouteMeasureViewModel

    @Before
    fun setUp() {
        // Reset runs before the view model is built, so each instance starts from the same shared
        // state.
        TestSupport.reset()
        viewModel = RouteMeasureViewModel(TestSupport.app)
    }

    /**
     * Throws if the newest entry is accepted or the list is empty.
     */
    private fun lastReason() = (viewModel.diagnostics.value.last().result as FilterResult.Rejected).reason

    @Test
    fun simulationsFeedDiagnosticsAndClearEmptiesThem() {
        viewModel.simulateRoute()
        // Route samples appear only after time advances; all 30 must be accepted and marked as
        // mock.
        TestSupport.idleFor(2_000)
        val route = viewModel.diagnostics.value
        assertEquals(30, route.size)
        assertTrue(route.all { it.result is FilterResult.Accepted && it.sample.isMock })
        viewModel.simulateStationary()
        assertEquals("Movement 0.0 m", lastReason())
        viewModel.simulateImpossibleJump()
        assertEquals("Speed 1000.0 m/s", lastReason())
        viewModel.clearDiagnostics()
        assertTrue(viewModel.diagnostics.value.isEmpty())
    }

    @Test
    fun thresholdStepsStopAtTheirFloors() {
        // Twenty downward steps hit the 1.0 floor; one step up then gives 2.0.
        repeat(20) { viewModel.adjustGpsAccuracyThreshold(-1f) }
        assertEquals(1.0, GpsFilter.acceptedAccuracyThresholdMeters, 0.0)
        viewModel.adjustGpsAccuracyThreshold(1f)
        assertEquals(2.0, GpsFilter.acceptedAccuracyThresholdMeters, 0.0)
        // Three downward steps stop at the 0.0 floor.
        repeat(3) { viewModel.adjustGpsMinimumMovement(-1f) }
        assertEquals(0.0, GpsFilter.minMovementMeters, 0.0)
    }
}
