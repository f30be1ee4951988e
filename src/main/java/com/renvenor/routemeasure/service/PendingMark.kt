/*
 * Converts between an in-memory mark that is still waiting for coordinates and its RoutePoint
 * form. toPlaceholderRoutePoint produces a pending MARK point that uses the fallback coordinates
 * and tags the mark with its session. toPendingMark rebuilds a mark from such a point and returns
 * null for any other point.
 */
package com.renvenor.routemeasure.service

import com.renvenor.routemeasure.data.model.PointType
import com.renvenor.routemeasure.data.model.RoutePoint
import java.time.Instant

data class PendingMark(
    val id: Long,
    val markNumber: Int,
    val pressInstant: Instant,
    // Elapsed-realtime nanos at the press; Long.MAX_VALUE when unknown.
    val pressElapsedNanos: Long,
    val segmentMiles: Double,
    val totalMiles: Double,
    val fallbackLatitude: Double,
    val fallbackLongitude: Double,
    val serviceLatencyMs: Long? = null,
    var sessionId: Long? = null
) {
    /**
     * Besides building the point, it assigns sessionId on this instance, so the mark itself
     * records which session it was placed in.
     */
    fun toPlaceholderRoutePoint(sessionId: Long): RoutePoint {
        this.sessionId = sessionId
        return RoutePoint(
            id = id,
            type = PointType.MARK,
            markNumber = markNumber,
            timestamp = pressInstant,
            latitude = fallbackLatitude,
            longitude = fallbackLongitude,
            segmentMiles = segmentMiles,
            totalMiles = totalMiles,
            coordinateSource = "PENDING",
            markPressTimestamp = pressInstant,
            markPressElapsedRealtimeNanos = pressElapsedNanos,
            isPending = true
        )
    }
}

internal fun RoutePoint.toPendingMark(sessionId: Long): PendingMark? {
    // Only pending MARK points convert.
    if (type != PointType.MARK || !isPending) return null
    // Missing press fields fall back: the mark number to 0, the press time to the point timestamp,
    // and the elapsed nanos to Long.MAX_VALUE (unknown). The placeholder carries no service
    // latency, so latency comes back null.
    return PendingMark(
        id = id,
        markNumber = markNumber ?: 0,
        pressInstant = markPressTimestamp ?: timestamp,
        pressElapsedNanos = markPressElapsedRealtimeNanos ?: Long.MAX_VALUE,
        segmentMiles = segmentMiles,
        totalMiles = totalMiles,
        fallbackLatitude = latitude,
        fallbackLongitude = longitude,
        serviceLatencyMs = null,
        sessionId = sessionId
    )
}
