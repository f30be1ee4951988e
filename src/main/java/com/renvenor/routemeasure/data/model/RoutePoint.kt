package com.renvenor.routemeasure.data.model

import java.time.Instant

/**
 * One recorded route point; segmentMiles is the distance from the previous point and totalMiles
 * the running sum, both in miles. markNumber is set only for MARK points, and the interpolation
 * fields stay null unless coordinates came from bracketing samples.
 */
data class RoutePoint(
    val id: Long,
    val type: PointType,
    val markNumber: Int? = null,
    val timestamp: Instant,
    val latitude: Double,
    val longitude: Double,
    val segmentMiles: Double,
    val totalMiles: Double,
    /** Where this point's coordinates came from, e.g. "ACCEPTED_SAMPLE". */
    val coordinateSource: String = "ACCEPTED_SAMPLE",
    val markPressTimestamp: Instant? = null,
    /** elapsedRealtimeNanos at the moment of the mark press. */
    val markPressElapsedRealtimeNanos: Long? = null,
    /** Timestamp of the GPS sample immediately before the mark time. */
    val prevSampleTimestamp: Instant? = null,
    /** Timestamp of the GPS sample immediately after the mark time. */
    val nextSampleTimestamp: Instant? = null,
    /** Milliseconds between the prev and next samples. */
    val interpolationTimeDeltaMs: Long? = null,
    val isPending: Boolean = false
)
