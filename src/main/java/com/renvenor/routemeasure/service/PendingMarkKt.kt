@file:JvmName("PendingMarkKt")

package com.renvenor.routemeasure.service

import com.renvenor.routemeasure.data.model.PointType
import com.renvenor.routemeasure.data.model.RoutePoint

/**
 * Inverse of toPlaceholderRoutePoint; null for non-mark or already resolved points.
 */
internal fun RoutePoint.toPendingMark(sessionId: Long): PendingMark? {
    if (type != PointType.MARK || !isPending) return null
    // Missing markNumber becomes 0 and missing press nanos become Long.MAX_VALUE, the unknown
    // marker.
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
