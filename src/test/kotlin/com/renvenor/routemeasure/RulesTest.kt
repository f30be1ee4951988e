/*
 * Checks the pure rules on hand-built LocationSample values, with no Android host involved.
 * GpsFilter is fed pairs of a previous and a new sample, and each result is unwrapped as Accepted
 * or as the reason given for a rejection. MarkCoordinateResolver is given a press time and a list
 * of samples, and the test checks which coordinate source it picks and the position it returns.
 * Samples lie on a line north of the origin at 111,195 m per degree, so expected latitudes follow
 * directly from metres and times. UnitConverter is checked for the strings it formats in each
 * unit.
 */
package com.renvenor.routemeasure

import com.renvenor.routemeasure.data.FilterResult
import com.renvenor.routemeasure.data.GpsFilter
import com.renvenor.routemeasure.data.GpsFilterConstants.METERS_TO_MILES
import com.renvenor.routemeasure.data.MarkCoordinateResolver
import com.renvenor.routemeasure.data.UnitConverter
import com.renvenor.routemeasure.data.model.LocationSample
import com.renvenor.routemeasure.data.model.MeasurementUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

/** The rules the recording rests on: the GPS filter, the mark placement and the unit display. */
class RulesTest {
    /**
     * Turns metres north into degrees of latitude, both for building fixes and for expected
     * results.
     */
    private val metersPerDegree = 111_195.0

    /** A fix [north] metres north of the origin at [ms] milliseconds on both clocks. */
    private fun fix(north: Double, ms: Long, accuracy: Float? = 5f, speed: Float? = null, bearing: Float? = null) =
        LocationSample(Instant.ofEpochMilli(ms), 35.0 + north / metersPerDegree, -80.0, accuracy, speed, bearing)

    /**
     * Throws ClassCastException if the result was accepted, which fails the test.
     */
    private fun reason(result: FilterResult) = (result as FilterResult.Rejected).reason

    @Test
    fun filterChecksAccuracyThenFirstSampleThenMovementThenSpeed() {
        assertEquals("No accuracy", reason(GpsFilter.evaluate(null, fix(0.0, 0, accuracy = null))))
        // 15.5 m is rejected and 15 m is accepted, so the limit lies between them.
        assertEquals("Accuracy 15.5 m", reason(GpsFilter.evaluate(null, fix(0.0, 0, accuracy = 15.5f))))
        // A first sample has nothing to measure against, so its distance and speed are both zero.
        assertEquals(FilterResult.Accepted(0.0, 0.0), GpsFilter.evaluate(null, fix(0.0, 0, accuracy = 15f)))

        val first = fix(0.0, 0)
        // Accuracy is checked before movement, even on a later sample.
        assertEquals("Accuracy 40.0 m", reason(GpsFilter.evaluate(first, fix(1.0, 1_000, accuracy = 40f))))
        // A 1 m move is too small to count.
        assertEquals("Movement 1.0 m", reason(GpsFilter.evaluate(first, fix(1.0, 1_000))))
        // 100 m in one second is rejected for speed.
        assertEquals("Speed 100.0 m/s", reason(GpsFilter.evaluate(first, fix(100.0, 1_000))))
        // 10 m over 2 s: accepted, at 5 m/s.
        val walked = GpsFilter.evaluate(first, fix(10.0, 2_000)) as FilterResult.Accepted
        assertEquals(10 * METERS_TO_MILES, walked.deltaMiles, 1e-6)
        assertEquals(5.0, walked.speedMetersPerSecond, 0.01)
        // no elapsed time gives no speed to reject on
        assertTrue(GpsFilter.evaluate(first, fix(100.0, 0)) is FilterResult.Accepted)
    }

    @Test
    fun markBetweenCloseSamplesIsInterpolated() {
        val press = Instant.ofEpochMilli(1_500)
        // The first argument is the press time in nanoseconds on the same clock (1_500_000_000 ns
        // is 1500 ms). Samples are passed out of time order, yet the 1000 ms and 2000 ms fixes
        // still come back as the earlier and later neighbours.
        val two = MarkCoordinateResolver.resolve(1_500_000_000, press, listOf(fix(20.0, 2_000), fix(10.0, 1_000)))
        assertEquals("INTERPOLATED", two.coordinateSource)
        // 1500 ms is halfway between the fixes at 10 m and 20 m, giving 15 m.
        assertEquals(35.0 + 15 / metersPerDegree, two.latitude, 1e-9)
        assertEquals(Instant.ofEpochMilli(1_000), two.prevSampleTimestamp)
        assertEquals(Instant.ofEpochMilli(2_000), two.nextSampleTimestamp)
        assertEquals(1_000L, two.interpolationTimeDeltaMs)
        assertEquals(press, two.markPressTimestamp)

        // three samples within 2 s: the weighted line through them, exact on straight motion
        val window = MarkCoordinateResolver.resolve(1_250_000_000, press, listOf(fix(0.0, 0), fix(10.0, 1_000), fix(20.0, 2_000)))
        assertEquals("INTERPOLATED", window.coordinateSource)
        // At 1250 ms the line through 0, 10 and 20 m gives 12.5 m.
        assertEquals(35.0 + 12.5 / metersPerDegree, window.latitude, 1e-9)
    }

    @Test
    fun markWithoutCloseBracketUsesASampleOrExtrapolates() {
        val press = Instant.ofEpochMilli(4_000)
        // The samples are 9 s apart, too far to interpolate, so the earlier sample at 0 m is used
        // as it is.
        val gap = MarkCoordinateResolver.resolve(4_000_000_000, press, listOf(fix(0.0, 0), fix(90.0, 9_000)))
        assertEquals("ACCEPTED_SAMPLE", gap.coordinateSource)
        assertEquals(35.0, gap.latitude, 1e-12)
        assertNull(gap.nextSampleTimestamp)

        // One sample 1 s before the press, moving at 10 m/s on bearing 0, is carried 10 m north.
        val moving = MarkCoordinateResolver.resolve(4_000_000_000, press, listOf(fix(0.0, 3_000, speed = 10f, bearing = 0f)))
        assertEquals("EXTRAPOLATED", moving.coordinateSource)
        assertEquals(35.0 + 10 / metersPerDegree, moving.latitude, 1e-7)
        assertEquals(1_000L, moving.interpolationTimeDeltaMs)
        val fast = MarkCoordinateResolver.resolve(4_000_000_000, press, listOf(fix(0.0, 2_000, speed = 30f, bearing = 0f)))
        // 30 m/s over 2 s would give 60 m; the result is 40 m.
        assertEquals(35.0 + 40 / metersPerDegree, fast.latitude, 1e-7)

        // A sample 3 s old is used as it is, without extrapolation.
        val stale = MarkCoordinateResolver.resolve(4_000_000_000, press, listOf(fix(0.0, 1_000, speed = 10f, bearing = 0f)))
        assertEquals("ACCEPTED_SAMPLE", stale.coordinateSource)
        // With only a later sample, that sample is used and recorded as the next one.
        val after = MarkCoordinateResolver.resolve(4_000_000_000, press, listOf(fix(50.0, 6_000)))
        assertEquals("ACCEPTED_SAMPLE", after.coordinateSource)
        assertEquals(Instant.ofEpochMilli(6_000), after.nextSampleTimestamp)
        // An empty sample list is refused with IllegalArgumentException.
        assertTrue(runCatching { MarkCoordinateResolver.resolve(0, press, emptyList()) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun unitsConvertMilesMetresAndSpeeds() {
        // 1 mile shows as 1.609 km.
        assertEquals("1.609 km", UnitConverter.formatDistance(1.0, MeasurementUnit.METRIC))
        assertEquals("1.000 mi", UnitConverter.formatDistance(1.0, MeasurementUnit.IMPERIAL))
        // 2.6 m is 8.5 ft, so it rounds up to 9 ft; in metres it rounds to 3.
        assertEquals("± 9 ft", UnitConverter.formatAccuracy(2.6f, MeasurementUnit.IMPERIAL))
        assertEquals("± 3 m", UnitConverter.formatAccuracy(2.6f, MeasurementUnit.METRIC))
        // 10 m/s is 22.37 mph and 36 km/h.
        assertEquals("22.4 mph", UnitConverter.formatSpeed(10.0, MeasurementUnit.IMPERIAL))
        assertEquals("36.0 km/h", UnitConverter.formatSpeed(10.0, MeasurementUnit.METRIC))
    }
}
