/*
 * Immutable snapshot of a recording session's progress, GPS status, mark settings and diagnostics,
 * replaced as a whole rather than mutated in place.
 */
package com.renvenor.routemeasure.service

import com.renvenor.routemeasure.data.model.MarkDiagnostic
import com.renvenor.routemeasure.viewmodel.GpsStatus

/**
 * Defaults describe the idle state: not recording, no session, zero distances and speed, GPS still
 * searching.
 */
data class RecordingState(
    val isRecording: Boolean = false,
    val sessionId: Long? = null,
    val totalDistance: Double = 0.0,
    val segmentDistance: Double = 0.0,
    val gpsStatus: GpsStatus = GpsStatus.Searching,
    val isMarkEnabled: Boolean = false,
    val keepScreenOn: Boolean = true,
    val markDiagnostics: List<MarkDiagnostic> = emptyList(),
    val currentSpeedMetersPerSecond: Double = 0.0
)
