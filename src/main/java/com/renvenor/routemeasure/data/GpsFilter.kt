/*
 * Decides whether each new location sample counts toward a measured route. It checks the sample's
 * accuracy first, then accepts a first sample outright, then checks movement and implied speed
 * against the previous accepted sample. The caller supplies that previous sample, because the
 * filter keeps no history. Its only state is two shared, volatile thresholds that every call reads
 * afresh. A separate start-readiness check uses a looser fixed accuracy limit, and the
 * great-circle distance helper is also exposed to other code.
 */
package com.renvenor.routemeasure.data

import com.renvenor.routemeasure.data.GpsFilterConstants.ACCEPTED_ACCURACY_THRESHOLD_METERS
import com.renvenor.routemeasure.data.GpsFilterConstants.MAX_SPEED_METERS_PER_SECOND
import com.renvenor.routemeasure.data.GpsFilterConstants.METERS_TO_MILES
import com.renvenor.routemeasure.data.GpsFilterConstants.MIN_MOVEMENT_METERS
import com.renvenor.routemeasure.data.GpsFilterConstants.START_ACCURACY_THRESHOLD_METERS
import com.renvenor.routemeasure.data.model.LocationSample
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GpsFilter {
    /** Starts at the constant; GPS diagnostics adjusts it for the app and the recording service. */
    @Volatile
    var acceptedAccuracyThresholdMeters = ACCEPTED_ACCURACY_THRESHOLD_METERS

    /** Starts at the constant; adjusted the same way as the accuracy threshold. */
    @Volatile
    var minMovementMeters = MIN_MOVEMENT_METERS

    /**
     * Returns at the first failed check, in the order accuracy, movement, speed. For example, a
     * candidate 100 m from the previous accepted sample and 1 s later gives 100 m/s, which exceeds
     * 60 m/s and is rejected.
     */
    fun evaluate(
        previousAccepted: LocationSample?,
        candidate: LocationSample
    ): FilterResult {
        // Accuracy rejection
        val accuracy = candidate.accuracyMeters
        // NaN must be caught here, because `NaN > threshold` is false and NaN would otherwise pass
        // the threshold test below.
        if (accuracy == null || accuracy.isInfinite() || accuracy.isNaN()) {
            return FilterResult.Rejected("No accuracy")
        }
        // Accuracy equal to the threshold passes. Because the threshold is read on every call, a
        // change from diagnostics applies from the next sample.
        if (accuracy > acceptedAccuracyThresholdMeters) {
            return FilterResult.Rejected("Accuracy ${formatMeters(accuracy.toDouble())} m")
        }

        // First sample is always accepted (no prior reference)
        if (previousAccepted == null) {
            // With no reference point there is no distance to add, so the first good sample only
            // establishes the starting position.
            return FilterResult.Accepted(
                deltaMiles = 0.0,
                speedMetersPerSecond = 0.0
            )
        }

        // Distance from previous accepted sample
        val distanceMeters = haversineMeters(
            lat1 = previousAccepted.latitude,
            lon1 = previousAccepted.longitude,
            lat2 = candidate.latitude,
            lon2 = candidate.longitude
        )

        // Minimum movement rejection
        if (distanceMeters < minMovementMeters) {
            // Position jitter smaller than minMovementMeters is dropped instead of being added to
            // the route.
            return FilterResult.Rejected("Movement ${formatMeters(distanceMeters)} m")
        }

        // Speed rejection
        val elapsedSeconds = (candidate.elapsedRealtimeNanos - previousAccepted.elapsedRealtimeNanos) / 1_000_000_000.0
        // Equal or out-of-order timestamps give zero or negative elapsed time. Speed then becomes
        // 0, so such samples can never fail the speed check.
        val speedMetersPerSecond = if (elapsedSeconds > 0.0) {
            distanceMeters / elapsedSeconds
        } else {
            0.0
        }

        // Uses the fixed constant, not an adjustable field. For example, 120 m covered in 1.5 s is
        // 80 m/s and is rejected.
        if (speedMetersPerSecond > MAX_SPEED_METERS_PER_SECOND) {
            return FilterResult.Rejected("Speed ${formatMeters(speedMetersPerSecond)} m/s")
        }

        // Convert meters to miles and return accepted
        val deltaMiles = distanceMeters * METERS_TO_MILES
        // Example: 100 m × 0.000621371192 ≈ 0.0621 miles added to the route.
        return FilterResult.Accepted(
            deltaMiles = deltaMiles,
            speedMetersPerSecond = speedMetersPerSecond
        )
    }

    /**
     * Uses the fixed 30 m start limit rather than the adjustable accepted threshold. A 20 m fix is
     * therefore ready for start but would be rejected by evaluate at the default 15 m.
     */
    fun isReadyForStart(sample: LocationSample): Boolean {
        val accuracy = sample.accuracyMeters
        return accuracy != null
            && !accuracy.isInfinite()
            && !accuracy.isNaN()
            && accuracy <= START_ACCURACY_THRESHOLD_METERS
    }

    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        return haversineMeters(lat1, lon1, lat2, lon2)
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6,371 km. For example, 0.001° of
     * latitude comes out at about 111 m.
     */
    private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusMeters = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).pow(2)
        // The atan2 form stays numerically stable for the very short distances between consecutive
        // fixes.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusMeters * c
    }

    private fun formatMeters(value: Double): String {
        // String.format uses the default locale, so the decimal separator in reasons can be a
        // comma.
        return String.format("%.1f", value)
    }
}
