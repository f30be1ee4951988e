/*
 * A state-update function object that returns a copy of the current RecordingState with one
 * diagnostic entry added. The entry is built from the values fixed at construction, and the input
 * state is left unchanged. Being a private top-level class, it can be used only from within this
 * file.
 */
package com.renvenor.routemeasure.service

import com.renvenor.routemeasure.data.model.MarkDiagnostic
import java.time.Instant

// Appends a MarkDiagnostic for one mark to RecordingState.markDiagnostics.
private class AddMarkDiagnosticUpdate(
    private val markNumber: Int,
    private val coordinateSource: String,
    private val pressTimestamp: Instant,
    private val latitude: Double,
    private val longitude: Double,
    private val prevSampleTimestamp: Instant,
    private val nextSampleTimestamp: Instant,
    private val interpolationTimeDeltaMs: Long?,
    private val serviceLatencyMs: Long?
) : (RecordingState) -> RecordingState {
    /**
     * Each call appends again, so applying the same instance twice records that mark twice.
     */
    override fun invoke(current: RecordingState): RecordingState {
        // Nullable timing values are passed through as given, so an unknown delta or latency stays
        // null.
        val newEntry = MarkDiagnostic(
            markNumber = markNumber,
            coordinateSource = coordinateSource,
            markPressTimestamp = pressTimestamp,
            latitude = latitude,
            longitude = longitude,
            prevSampleTimestamp = prevSampleTimestamp,
            nextSampleTimestamp = nextSampleTimestamp,
            interpolationTimeDeltaMs = interpolationTimeDeltaMs,
            serviceLatencyMs = serviceLatencyMs
        )
        // The plus operator builds a new list with the entry at the end, so the earlier state's
        // list is left as it was.
        return current.copy(markDiagnostics = current.markDiagnostics + newEntry)
    }
}
