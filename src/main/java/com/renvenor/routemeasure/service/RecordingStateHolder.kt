/*
 * Holds the single shared RecordingState as a read-only StateFlow; writers pass a function from
 * old to new snapshot.
 */
package com.renvenor.routemeasure.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RecordingStateHolder {
    private val _state = MutableStateFlow(RecordingState())
    val state: StateFlow<RecordingState> = _state.asStateFlow()

    fun update(transform: (RecordingState) -> RecordingState) {
        // A transform returning an equal snapshot notifies no collectors.
        _state.value = transform(_state.value)
    }

    /**
     * Generic state update method - alias for update()
     */
    fun set(block: (RecordingState) -> RecordingState) {
        _state.value = block(_state.value)
    }
}
