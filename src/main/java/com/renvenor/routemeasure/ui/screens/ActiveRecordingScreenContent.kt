package com.renvenor.routemeasure.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import com.renvenor.routemeasure.data.model.MeasurementUnit
import com.renvenor.routemeasure.viewmodel.GpsStatus
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the BoxWithConstraints content lambda, held as a class so the screen's State and
 * MutableState holders are read inside it and their changes recompose only this block.
 */
@OptIn(ComposeCompilerApi::class)
internal class ActiveRecordingScreenContent(
    private val totalDelegate: State<Double>,
    private val segmentDelegate: State<Double>,
    private val gpsStatusDelegate: State<GpsStatus>,
    private val currentSpeedDelegate: State<Double>,
    private val measurementUnitDelegate: State<MeasurementUnit>,
    private val isMarkEnabledDelegate: State<Boolean>,
    private val viewModel: RouteMeasureViewModel,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val showUndoDialogDelegate: MutableState<Boolean>,
    private val showFinishDialogDelegate: MutableState<Boolean>,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(
        boxScope: BoxWithConstraintsScope,
        composer: Composer,
        changed: Int
    ) {
        var changed = changed
        sourceInformation(composer, "C:ActiveRecordingScreen.kt#yy3so4")
        // Low bits 0b1110 hold the change state of boxScope. When the caller left them unknown
        // (0), compare against the slot table: 0b0100 marks it changed, 0b0010 unchanged.
        if (changed and 0b1110 == 0) {
            changed = changed or if (composer.changed(boxScope)) 0b0100 else 0b0010
        }
        // Skip when the scope is unchanged and the composer allows skipping.
        if (changed and 0b101_1011 != 0b001_0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1_383_887_917,
                    changed,
                    -1,
                    "com.renvenor.routemeasure.ui.screens.ActiveRecordingScreen.<anonymous>.<anonymous> (ActiveRecordingScreen.kt:123)"
                )
            }
            val compactWidth = boxScope.maxWidth
            val compactHeight = boxScope.maxHeight
            // A square box (width equal to height) counts as portrait and takes the compact
            // layout.
            val isLandscape = compactWidth > compactHeight
            // Heights under 500 dp ask either layout for its compact variant, independent of
            // orientation.
            val isCompactHeight = compactHeight < 500.dp
            if (isLandscape) {
                // Each branch opens its own replaceable group with a distinct key, so switching
                // orientation replaces the slot contents instead of matching one layout's
                // remembered state against the other's.
                composer.startReplaceableGroup(673_188_846)
                sourceInformation(composer, "138@5451L25,126@4907L745")
                // State values are read here, inside the lambda body, so a change to any of them
                // invalidates this scope alone.
                WideRecordingLayout(
                    totalDistanceMeters = totalDelegate.value,
                    segmentDistanceMeters = segmentDelegate.value,
                    status = gpsStatusDelegate.value,
                    currentSpeedMetersPerSecond = currentSpeedDelegate.value,
                    currentUnit = measurementUnitDelegate.value,
                    isCompact = isCompactHeight,
                    isMarkEnabled = isMarkEnabledDelegate.value,
                    onMark = UndoAction(
                        viewModel = viewModel,
                        scope = scope,
                        snackbarHostState = snackbarHostState
                    ),
                    onUndoTap = rememberShowUndoDialog(composer, -1_225_192_988),
                    onFinish = FinishAction(
                        viewModel = viewModel,
                        showFinishDialog = showFinishDialogDelegate
                    ),
                    composer = composer,
                    changed = 100_663_296
                )
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(673_965_675)
                sourceInformation(composer, "157@6237L25,145@5690L748")
                CompactRecordingLayout(
                    totalDistanceMeters = totalDelegate.value,
                    segmentDistanceMeters = segmentDelegate.value,
                    status = gpsStatusDelegate.value,
                    currentSpeedMetersPerSecond = currentSpeedDelegate.value,
                    currentUnit = measurementUnitDelegate.value,
                    isCompact = isCompactHeight,
                    isMarkEnabled = isMarkEnabledDelegate.value,
                    onMark = UndoAction(
                        viewModel = viewModel,
                        scope = scope,
                        snackbarHostState = snackbarHostState
                    ),
                    onUndoTap = rememberShowUndoDialog(composer, -1_225_167_836),
                    onFinish = FinishAction(
                        viewModel = viewModel,
                        showFinishDialog = showFinishDialogDelegate
                    ),
                    composer = composer,
                    changed = 100_663_296
                )
                composer.endReplaceableGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing was read or emitted, so the composer must be moved past this group to keep
            // the slot table aligned.
            composer.skipToGroupEnd()
        }
    }

    // Cached across recompositions so the layout always gets the same callback instance.
    @Suppress("UNCHECKED_CAST")
    private fun rememberShowUndoDialog(composer: Composer, key: Int): () -> Unit {
        composer.startReplaceableGroup(key)
        sourceInformation(composer, "CC(remember):ActiveRecordingScreen.kt#9igjgp")
        var onUndoTap = composer.rememberedValue()
        // Composer.Empty marks a slot with no stored value, so on first composition the lambda is
        // created and stored.
        if (onUndoTap === Composer.Empty) {
            onUndoTap = { showUndoDialogDelegate.value = true }
            composer.updateRememberedValue(onUndoTap)
        }
        composer.endReplaceableGroup()
        return onUndoTap as () -> Unit
    }
}
