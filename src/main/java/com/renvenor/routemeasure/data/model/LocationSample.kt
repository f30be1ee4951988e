package com.renvenor.routemeasure.data.model

import java.time.Instant

/**
 * One GPS fix. Without an elapsed-realtime reading, elapsedRealtimeNanos is taken from the
 * timestamp, as LocationSampleEntity does; a simulated fix is a mock fix.
 */
data class LocationSample(
    val timestamp: Instant,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float? = null,
    val speedMetersPerSecond: Float? = null,
    val bearingDegrees: Float? = null,
    val elapsedRealtimeNanos: Long = timestamp.toEpochMilli() * 1_000_000L,
    val isMock: Boolean = false
)
