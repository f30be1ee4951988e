/*
 * Estimates where the user was when a mark button was pressed, using a buffer of location samples
 * ordered by elapsedRealtimeNanos. resolve finds the closest samples on either side of the press
 * and picks a strategy. It takes the nearest sample when the bracketing gap is too wide. It uses a
 * Gaussian-weighted linear fit when enough samples lie near the press, and linear interpolation
 * otherwise. It uses dead-reckoning from the last earlier sample when no later one exists, and
 * falls back to a raw sample. Each result records its source label and the timestamps of the
 * samples it used. The object is stateless, and an empty buffer throws.
 */
package com.renvenor.routemeasure.data

import com.renvenor.routemeasure.data.MarkInterpolatorConstants.MAX_EXTRAPOLATION_AGE_MS
import com.renvenor.routemeasure.data.MarkInterpolatorConstants.MAX_EXTRAPOLATION_DISTANCE_M
import com.renvenor.routemeasure.data.MarkInterpolatorConstants.MAX_EXTRAPOLATION_SPEED_MPS
import com.renvenor.routemeasure.data.MarkInterpolatorConstants.MAX_INTERPOLATION_GAP_MS
import com.renvenor.routemeasure.data.MarkInterpolatorConstants.WINDOW_MIN_SAMPLES
import com.renvenor.routemeasure.data.MarkInterpolatorConstants.WINDOW_TIME_MS
import com.renvenor.routemeasure.data.MarkInterpolatorConstants.WINDOW_WEIGHT_SIGMA_MS
import com.renvenor.routemeasure.data.model.LocationSample
import com.renvenor.routemeasure.data.model.MarkCoordinateResolution
import java.time.Instant
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

object MarkCoordinateResolver {

    /**
     * Input order does not matter. pressTimestamp is only copied into the result, and all time
     * arithmetic uses elapsed nanoseconds.
     */
    fun resolve(
        pressElapsedNanos: Long,
        pressTimestamp: Instant,
        buffer: List<LocationSample>
    ): MarkCoordinateResolution {
        // Sorting is required because lastOrNull and firstOrNull below rely on time order to find
        // the closest neighbours.
        val sortedBuffer = buffer.sortedBy { sample -> sample.elapsedRealtimeNanos }

        // A sample exactly at the press time counts as both before and after. Their equal times
        // then skip the first branch and send it to the second.
        val lastSampleBefore = sortedBuffer
            .lastOrNull { sample -> sample.elapsedRealtimeNanos <= pressElapsedNanos }

        val firstSampleAfter = sortedBuffer
            .firstOrNull { sample -> sample.elapsedRealtimeNanos >= pressElapsedNanos }

        // Branch order matters: bracketing is tried first, then before-only, then after-only.
        return when {
            // Both a sample before and after exist and they differ in time.
            // Check time gap; if too large, fall back to nearest-neighbour.
            lastSampleBefore != null && firstSampleAfter != null
                && lastSampleBefore.elapsedRealtimeNanos != firstSampleAfter.elapsedRealtimeNanos -> {
                // Integer division truncates to whole milliseconds. For example, samples at 1.0 s
                // and 3.5 s give a 2500 ms gap, which is compared with MAX_INTERPOLATION_GAP_MS.
                val bracketingGapMs = (firstSampleAfter.elapsedRealtimeNanos - lastSampleBefore.elapsedRealtimeNanos) / 1_000_000L
                if (bracketingGapMs > MAX_INTERPOLATION_GAP_MS) {
                    nearest(lastSampleBefore, firstSampleAfter, pressElapsedNanos, pressTimestamp)
                } else {
                    // Use windowed regression when enough samples lie within 2 s of the press
                    val windowSamples = sortedBuffer.filter { sample ->
                        val gapMs = abs((sample.elapsedRealtimeNanos - pressElapsedNanos) / 1_000_000L)
                        // The window takes samples on both sides, not just the bracketing pair,
                        // and each offset is truncated to whole milliseconds before comparison.
                        gapMs <= WINDOW_TIME_MS
                    }
                    // The bracketing pair is still passed on, but only for the result's timestamps
                    // and time delta.
                    if (windowSamples.size >= WINDOW_MIN_SAMPLES) {
                        windowedInterpolation(lastSampleBefore, firstSampleAfter, pressElapsedNanos, pressTimestamp, windowSamples)
                    } else {
                        interpolate(lastSampleBefore, firstSampleAfter, pressElapsedNanos, pressTimestamp)
                    }
                }
            }

            // A sample before the press exists (possibly the same one as after).
            // Try velocity extrapolation if conditions are met, else use the sample itself.
            lastSampleBefore != null -> {
                // Covers both a press after the newest sample and a sample exactly at the press,
                // where age is 0 and extrapolation adds no distance.
                fromSampleOrExtrapolate(lastSampleBefore, pressElapsedNanos, pressTimestamp, before = true)
            }

            // Only a sample after the press exists; use it directly.
            firstSampleAfter != null -> {
                // No backward projection is attempted, so a press before every buffered sample
                // takes the earliest sample's coordinates.
                fromSample(firstSampleAfter, pressTimestamp, "ACCEPTED_SAMPLE", afterSample = true)
            }

            // No samples at all.
            else -> throw IllegalArgumentException("No samples available for MARK coordinate resolution")
        }
    }

    private fun interpolate(
        prev: LocationSample,
        next: LocationSample,
        pressElapsedNanos: Long,
        pressTimestamp: Instant
    ): MarkCoordinateResolution {
        val elapsedBeforeNanos = prev.elapsedRealtimeNanos
        val elapsedAfterNanos = next.elapsedRealtimeNanos
        // Guards against division by zero. Example: prev at 10 s, next at 12 s and press at 10.5 s
        // give fraction 0.25.
        val fraction = if (elapsedAfterNanos == elapsedBeforeNanos) {
            0.0
        } else {
            (pressElapsedNanos - elapsedBeforeNanos).toDouble() / (elapsedAfterNanos - elapsedBeforeNanos)
        }

        // interpolationTimeDeltaMs holds the span between the two samples, not the distance from
        // the press to either one.
        return MarkCoordinateResolution(
            latitude = lerp(prev.latitude, next.latitude, fraction),
            longitude = lerp(prev.longitude, next.longitude, fraction),
            coordinateSource = "INTERPOLATED",
            markPressTimestamp = pressTimestamp,
            prevSampleTimestamp = prev.timestamp,
            nextSampleTimestamp = next.timestamp,
            interpolationTimeDeltaMs = (elapsedAfterNanos - elapsedBeforeNanos) / 1_000_000L
        )
    }

    private fun fromSampleOrExtrapolate(
        sample: LocationSample,
        pressElapsedNanos: Long,
        pressTimestamp: Instant,
        before: Boolean
    ): MarkCoordinateResolution {
        // Age is truncated to whole milliseconds before any threshold or distance uses it.
        val ageMs = if (before) {
            (pressElapsedNanos - sample.elapsedRealtimeNanos) / 1_000_000L
        } else {
            (sample.elapsedRealtimeNanos - pressElapsedNanos) / 1_000_000L
        }
        val speedMps = sample.speedMetersPerSecond
        val bearingDeg = sample.bearingDegrees

        // Extrapolation needs a recent sample with both speed and bearing and a plausible speed.
        // Any missing value falls back to the sample's own position.
        if (ageMs <= MAX_EXTRAPOLATION_AGE_MS && speedMps != null && bearingDeg != null && speedMps <= MAX_EXTRAPOLATION_SPEED_MPS) {
            val ageSeconds = ageMs / 1000.0
            // Example: 10 m/s with an 800 ms age projects 8 m, and the result never exceeds
            // MAX_EXTRAPOLATION_DISTANCE_M.
            val projectedDistance = minOf(speedMps * ageSeconds, MAX_EXTRAPOLATION_DISTANCE_M)
            val (lat, lon) = destination(
                sample.latitude, sample.longitude, projectedDistance, bearingDeg.toDouble()
            )
            // Here interpolationTimeDeltaMs holds the sample's age, not a bracketing span.
            return MarkCoordinateResolution(
                latitude = lat,
                longitude = lon,
                coordinateSource = "EXTRAPOLATED",
                markPressTimestamp = pressTimestamp,
                prevSampleTimestamp = if (before) sample.timestamp else null,
                nextSampleTimestamp = if (!before) sample.timestamp else null,
                interpolationTimeDeltaMs = ageMs
            )
        }

        return fromSample(sample, pressTimestamp, "ACCEPTED_SAMPLE", afterSample = !before)
    }

    private fun fromSample(
        sample: LocationSample,
        pressTimestamp: Instant,
        source: String,
        afterSample: Boolean
    ): MarkCoordinateResolution {
        // A null time delta marks a position taken without blending, and afterSample decides which
        // timestamp field is filled.
        return MarkCoordinateResolution(
            latitude = sample.latitude,
            longitude = sample.longitude,
            coordinateSource = source,
            markPressTimestamp = pressTimestamp,
            prevSampleTimestamp = if (afterSample) null else sample.timestamp,
            nextSampleTimestamp = if (afterSample) sample.timestamp else null,
            interpolationTimeDeltaMs = null
        )
    }

    private fun nearest(
        prev: LocationSample,
        next: LocationSample,
        pressElapsedNanos: Long,
        pressTimestamp: Instant
    ): MarkCoordinateResolution {
        val deltaBefore = pressElapsedNanos - prev.elapsedRealtimeNanos
        val deltaAfter = next.elapsedRealtimeNanos - pressElapsedNanos
        // Ties go to the earlier sample. For example, a press 3 s after prev and 3 s before next
        // uses prev.
        return if (deltaBefore <= deltaAfter) {
            fromSample(prev, pressTimestamp, "ACCEPTED_SAMPLE", afterSample = false)
        } else {
            fromSample(next, pressTimestamp, "ACCEPTED_SAMPLE", afterSample = true)
        }
    }

    private fun lerp(a: Double, b: Double, fraction: Double): Double {
        // Fraction 0 gives a and fraction 1 gives b. Values outside 0 to 1 would extrapolate along
        // the line.
        return a + (b - a) * fraction
    }

    private fun windowedInterpolation(
        prev: LocationSample,
        next: LocationSample,
        pressElapsedNanos: Long,
        pressTimestamp: Instant,
        window: List<LocationSample>
    ): MarkCoordinateResolution {
        // Time offsets in milliseconds relative to press time
        val dts = window.map { s -> (s.elapsedRealtimeNanos - pressElapsedNanos) / 1_000_000.0 }
        // Gaussian weights: center at t=0, sigma=500ms
        val sigma = WINDOW_WEIGHT_SIGMA_MS
        // A sample one sigma from the press gets weight exp(-0.5) ≈ 0.61, and one two sigmas away
        // gets about 0.14. Nearer samples therefore dominate the fit.
        val weights = dts.map { dt -> exp(-(dt * dt) / (2 * sigma * sigma)) }

        val lats = window.map { s -> s.latitude }
        val lons = window.map { s -> s.longitude }

        // Weighted least-squares regression evaluated at t=0
        val lat = weightedRegression(lats, dts, weights)
        // Latitude and longitude are each fitted separately as a straight line over time.
        val lon = weightedRegression(lons, dts, weights)

        // The timestamps and time delta come from the bracketing pair, not from the window used
        // for the fit.
        return MarkCoordinateResolution(
            latitude = lat,
            longitude = lon,
            coordinateSource = "INTERPOLATED",
            markPressTimestamp = pressTimestamp,
            prevSampleTimestamp = prev.timestamp,
            nextSampleTimestamp = next.timestamp,
            interpolationTimeDeltaMs = (next.elapsedRealtimeNanos - prev.elapsedRealtimeNanos) / 1_000_000L
        )
    }

    /**
     * Weighted least-squares line through value against press-relative time, returning its value
     * at t = 0, which is the press. Example: equal weights, values 10 and 12 at -1000 and +1000 ms
     * give tBar 0, vBar 11 and slope 0.001, so the result is 11.
     */
    private fun weightedRegression(values: List<Double>, times: List<Double>, weights: List<Double>): Double {
        require(values.size == times.size && values.size == weights.size)
        val sumW = weights.sum()
        // Avoids dividing by zero when every weight is zero, falling back to the plain mean.
        if (sumW == 0.0) return values.average()
        val tBar = weights.zip(times).sumOf { (w, t) -> w * t } / sumW
        val vBar = weights.zip(values).sumOf { (w, v) -> w * v } / sumW
        val ss = weights.zip(times).sumOf { (w, t) -> w * (t - tBar) * (t - tBar) }
        // When all times coincide no slope exists, so the weighted mean is returned.
        if (ss == 0.0) return vBar
        val sTv = weights.zip(times.zip(values)).sumOf { (w, tv) -> val (t, v) = tv; w * (t - tBar) * (v - vBar) }
        val slope = sTv / ss
        return vBar + slope * (0.0 - tBar) // evaluate at t=0
    }

    /**
     * Standard spherical destination formula, using the same 6,371 km radius as GpsFilter, with
     * bearing in degrees clockwise from north. For example, bearing 0 and 111 m move about 0.001°
     * north.
     */
    private fun destination(lat: Double, lon: Double, distanceMeters: Double, bearingDeg: Double): Pair<Double, Double> {
        val r = 6371000.0
        val phi1 = Math.toRadians(lat)
        val lambda1 = Math.toRadians(lon)
        val theta = Math.toRadians(bearingDeg)
        val delta = distanceMeters / r

        val lat2 = Math.toDegrees(asin(sin(phi1) * cos(delta) + cos(phi1) * sin(delta) * cos(theta)))
        // Needs the new latitude, converted back to radians, so it must run after lat2 is
        // computed.
        val lon2 = Math.toDegrees(lambda1 + atan2(sin(theta) * sin(delta) * cos(phi1), cos(delta) - sin(phi1) * sin(Math.toRadians(lat2))))

        return Pair(lat2, lon2)
    }
}
