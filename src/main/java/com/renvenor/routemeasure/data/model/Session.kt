/*
 * Immutable record of one measuring session: start and finish times, total distance, route points
 * and finished flag.
 */
package com.renvenor.routemeasure.data.model

import java.time.Instant

data class Session(
    val id: Long,
    val startTime: Instant,
    val finishTime: Instant? = null,
    val totalDistance: Double = 0.0,
    val points: List<RoutePoint> = emptyList(),
    val isFinished: Boolean = false
)
