/*
 * Carries diagnostics for one numbered mark: its coordinate source, press time, latitude and
 * longitude, the sample timestamps on either side, their gap in milliseconds and an optional
 * service latency.
 */
package com.renvenor.routemeasure.data.model

import java.time.Instant

data class MarkDiagnostic(
    val markNumber: Int,
    val coordinateSource: String, // e.g. "ACCEPTED_SAMPLE"
    val markPressTimestamp: Instant?,
    val latitude: Double,
    val longitude: Double,
    val prevSampleTimestamp: Instant?,
    val nextSampleTimestamp: Instant?,
    val interpolationTimeDeltaMs: Long?,
    val serviceLatencyMs: Long? = null
)
