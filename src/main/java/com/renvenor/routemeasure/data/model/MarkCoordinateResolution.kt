package com.renvenor.routemeasure.data.model

import java.time.Instant

/**
 * Where a MARK or FINISH press was placed, with the names RoutePoint and MarkDiagnostic use.
 */
data class MarkCoordinateResolution(
    val latitude: Double,
    val longitude: Double,
    val coordinateSource: String,
    val markPressTimestamp: Instant?,
    val prevSampleTimestamp: Instant?,
    val nextSampleTimestamp: Instant?,
    val interpolationTimeDeltaMs: Long?
)
