/*
 * Renders the live recording screen from the view model's state flows and sends button presses
 * back to it as calls. Each flow is collected as Compose state, so any new distance, GPS status,
 * speed, unit or mark-enabled value recomposes the screen. BoxWithConstraints measures the padded
 * space and chooses a single-column or a two-column layout. Both layouts are built from the same
 * private pieces: distance blocks, the GPS and speed lines, and the button column. Undo and finish
 * each open a confirm dialog held in local remembered flags. A finish press is recorded with the
 * view model before its dialog opens and is cleared again when the user backs out.
 */
package com.renvenor.routemeasure.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvenor.routemeasure.data.UnitConverter
import com.renvenor.routemeasure.data.model.MeasurementUnit
import com.renvenor.routemeasure.viewmodel.GpsStatus
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Shows the live recording: total and since-mark distances, GPS state and speed, with MARK, UNDO
 * and FINISH. Undo and finish each go through a YES/NO dialog. onFinish receives the id returned
 * by finish().
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActiveRecordingScreen(
    viewModel: RouteMeasureViewModel,
    onFinish: (Long) -> Unit
) {
    // Each collectAsState subscribes while this composable is in the composition, so the reads
    // below always use the latest value and any change triggers recomposition.
    val total by viewModel.totalDistance.collectAsState()
    val segment by viewModel.segmentDistance.collectAsState()
    val gpsStatus by viewModel.gpsStatus.collectAsState()
    val currentSpeed by viewModel.currentSpeed.collectAsState()
    val measurementUnit by viewModel.measurementUnit.collectAsState()
    val isMarkEnabled by viewModel.isMarkEnabled.collectAsState()
    // The dialog flags live in remember, so they survive recomposition but reset to false if the
    // screen leaves the composition.
    var showUndoDialog by remember { mutableStateOf(false) }
    var showFinishDialog by remember { mutableStateOf(false) }

    val snackbarHostState = remember { SnackbarHostState() }
    // This scope is tied to the composition, so coroutines launched from onMark are cancelled when
    // the screen leaves, which can cut a showing snackbar short.
    val scope = rememberCoroutineScope()

    if (showUndoDialog) {
        // YES closes the dialog and then undoes. NO and a tap outside only close it, so the marks
        // stay as they are.
        AlertDialog(
            onDismissRequest = { showUndoDialog = false },
            title = {},
            text = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        showUndoDialog = false
                        viewModel.undoLastMark()
                    }
                ) {
                    Text("YES")
                }
            },
            dismissButton = {
                TextButton(onClick = { showUndoDialog = false }) {
                    Text("NO")
                }
            }
        )
    }

    if (showFinishDialog) {
        // Both ways of backing out, NO and dismissing the dialog by tapping outside or pressing
        // back, call clearFinishPress to pair with the recordFinishPress made when FINISH was
        // tapped. YES does not clear it and calls finish() instead.
        AlertDialog(
            onDismissRequest = {
                viewModel.clearFinishPress()
                showFinishDialog = false
            },
            title = {},
            text = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        showFinishDialog = false
                        // finish() may return null; onFinish then never runs and the screen stays
                        // put with the dialog closed.
                        viewModel.finish()?.let { onFinish(it) }
                    }
                ) {
                    Text("YES")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        viewModel.clearFinishPress()
                        showFinishDialog = false
                    }
                ) {
                    Text("NO")
                }
            }
        )
    }

    // Scaffold supplies the top bar and the snackbar slot. innerPadding keeps the content clear of
    // the bar before the extra 16 dp margin is applied.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Recording") })
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { innerPadding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            // Pick text sizes and the side-by-side layout from the available space
            val compact = isCompact(maxHeight)
            // For example, an 800 by 400 dp padded box is both wide and compact, which gives two
            // columns with the smaller text and a 64 dp MARK button. A 400 by 800 dp box is
            // neither.
            val wide = isWide(maxWidth)

            // The snackbar appears only for an accepted mark; a refused mark() shows no
            // feedback.
            val onMark: () -> Unit = {
                if (viewModel.mark()) {
                    // mark() runs synchronously on the click and only the snackbar is launched,
                    // because showSnackbar suspends until the message is dismissed or times out.
                    scope.launch {
                        // Reads lastMarkName after mark() has returned true, inside the
                        // launched coroutine; a null name shows no snackbar, and the mark itself
                        // stays.
                        val msg = viewModel.lastMarkName.value ?: return@launch
                        // SnackbarHostState shows one message at a time, so rapid marks queue
                        // their messages and each one waits its turn.
                        snackbarHostState.showSnackbar(
                            message = "$msg marked",
                            duration = SnackbarDuration.Short
                        )
                    }
                }
            }

            // Tapping UNDO only opens the dialog; nothing changes in the view model until YES is
            // pressed.
            val onUndo: () -> Unit = {
                showUndoDialog = true
            }

            // Inside the box, this local lambda shadows the screen's onFinish parameter, and the
            // parameter is invoked only from the finish dialog above. The press is recorded before
            // the dialog flag is set.
            val onFinish: () -> Unit = {
                viewModel.recordFinishPress()
                showFinishDialog = true
            }

            // Both layouts take the same arguments, so any new state shown on screen must be
            // passed to each branch.
            if (wide) {
                WideRecordingLayout(
                    total = total,
                    segment = segment,
                    gpsStatus = gpsStatus,
                    currentSpeed = currentSpeed,
                    unit = measurementUnit,
                    isCompact = compact,
                    isMarkEnabled = isMarkEnabled,
                    onMark = onMark,
                    onUndo = onUndo,
                    onFinish = onFinish
                )
            } else {
                CompactRecordingLayout(
                    total = total,
                    segment = segment,
                    gpsStatus = gpsStatus,
                    currentSpeed = currentSpeed,
                    unit = measurementUnit,
                    isCompact = compact,
                    isMarkEnabled = isMarkEnabled,
                    onMark = onMark,
                    onUndo = onUndo,
                    onFinish = onFinish
                )
            }
        }
    }
}

/** A box under 500 dp high asks either layout for its compact variant. */
private fun isCompact(maxHeight: Dp): Boolean = maxHeight < 500.dp

/** Wider than tall is landscape; a square box takes the single-column layout. */
private fun BoxWithConstraintsScope.isWide(maxWidth: Dp): Boolean = maxWidth > maxHeight

/**
 * Stacks the two distances, the status lines and the buttons in one column. SpaceEvenly spreads
 * these four children over the full height with equal gaps.
 */
@Composable
private fun CompactRecordingLayout(
    total: Double,
    segment: Double,
    gpsStatus: GpsStatus,
    currentSpeed: Double,
    unit: MeasurementUnit,
    isCompact: Boolean,
    isMarkEnabled: Boolean,
    onMark: () -> Unit,
    onUndo: () -> Unit,
    onFinish: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceEvenly
    ) {
        DistanceDisplay(
            value = total,
            label = "TOTAL",
            unit = unit,
            compact = isCompact,
            modifier = Modifier.fillMaxWidth()
        )
        DistanceDisplay(
            value = segment,
            label = "SINCE MARK",
            unit = unit,
            compact = isCompact,
            modifier = Modifier.fillMaxWidth()
        )
        // The inner column keeps GPS status and speed together as a single child of the outer
        // SpaceEvenly arrangement, so no gap opens between them.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            GpsStatusText(status = gpsStatus, unit = unit, compact = isCompact)
            SpeedText(speed = currentSpeed, unit = unit, compact = isCompact)
        }
        ActionButtons(
            isCompact = isCompact,
            isMarkEnabled = isMarkEnabled,
            onMark = onMark,
            onUndo = onUndo,
            onFinish = onFinish
        )
    }
}

/**
 * Splits the box into two columns of equal weight with 24 dp between them, with the readings on
 * the left and the buttons on the right. For example, an 800 dp width gives each column (800 − 24)
 * / 2 = 388 dp.
 */
@Composable
private fun WideRecordingLayout(
    total: Double,
    segment: Double,
    gpsStatus: GpsStatus,
    currentSpeed: Double,
    unit: MeasurementUnit,
    isCompact: Boolean,
    isMarkEnabled: Boolean,
    onMark: () -> Unit,
    onUndo: () -> Unit,
    onFinish: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceEvenly
        ) {
            DistanceDisplay(
                value = total,
                label = "TOTAL",
                unit = unit,
                compact = isCompact,
                modifier = Modifier.fillMaxWidth()
            )
            DistanceDisplay(
                value = segment,
                label = "SINCE MARK",
                unit = unit,
                compact = isCompact,
                modifier = Modifier.fillMaxWidth()
            )
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                GpsStatusText(status = gpsStatus, unit = unit, compact = isCompact)
                SpeedText(speed = currentSpeed, unit = unit, compact = isCompact)
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceEvenly
        ) {
            ActionButtons(
                isCompact = isCompact,
                isMarkEnabled = isMarkEnabled,
                onMark = onMark,
                onUndo = onUndo,
                onFinish = onFinish
            )
        }
    }
}

/**
 * Only MARK depends on a flag. UNDO and FINISH are always enabled here, and their dialogs and the
 * view model decide what happens next. MARK is the tallest control: 96 dp, or 64 dp in compact
 * mode.
 */
@Composable
private fun ActionButtons(
    isCompact: Boolean,
    isMarkEnabled: Boolean,
    onMark: () -> Unit,
    onUndo: () -> Unit,
    onFinish: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        val markButtonHeight = if (isCompact) 64.dp else 96.dp
        // Setting contentDescription on each button gives screen readers a spoken phrase in place
        // of the upper-case button text.
        Button(
            onClick = onMark,
            modifier = Modifier
                .fillMaxWidth()
                .height(markButtonHeight)
                .semantics { contentDescription = "Mark checkpoint" },
            enabled = isMarkEnabled
        ) {
            Text(
                text = "MARK",
                style = if (isCompact) {
                    MaterialTheme.typography.headlineMedium
                } else {
                    MaterialTheme.typography.headlineLarge
                }
            )
        }
        // Gaps shrink in compact mode: 36 dp instead of 48 dp after MARK here, and 20 dp instead
        // of 24 dp after UNDO below.
        Spacer(modifier = Modifier.height(if (isCompact) 36.dp else 48.dp))
        TextButton(
            onClick = onUndo,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Undo last mark" }
        ) {
            Text(
                text = "UNDO LAST MARK",
                style = if (isCompact) {
                    MaterialTheme.typography.titleMedium
                } else {
                    MaterialTheme.typography.titleLarge
                }
            )
        }
        Spacer(modifier = Modifier.height(if (isCompact) 20.dp else 24.dp))
        OutlinedButton(
            onClick = onFinish,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Finish recording" }
        ) {
            Text(
                text = "FINISH",
                style = if (isCompact) {
                    MaterialTheme.typography.titleMedium
                } else {
                    MaterialTheme.typography.titleLarge
                }
            )
        }
    }
}

/**
 * Shows one distance as three stacked lines: the number, the unit name and the label.
 */
@Composable
private fun DistanceDisplay(
    value: Double,
    label: String,
    unit: MeasurementUnit,
    compact: Boolean = false,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Formatting with Locale.US keeps the decimal separator a dot on any device, always with
        // three decimals. For example, a converted value of 12.3456 shows as 12.346 and 0.0 shows
        // as 0.000.
        Text(
            text = String.format(Locale.US, "%.3f", UnitConverter.distance(value, unit)),
            style = if (compact) {
                MaterialTheme.typography.displaySmall
            } else {
                MaterialTheme.typography.displayLarge
            },
            textAlign = TextAlign.Center
        )
        // The unit text comes from the same MeasurementUnit as the number above it, so the two
        // cannot disagree.
        Text(
            text = UnitConverter.distanceUnit(unit),
            style = if (compact) {
                MaterialTheme.typography.titleSmall
            } else {
                MaterialTheme.typography.titleMedium
            },
            textAlign = TextAlign.Center
        )
        // In compact mode the label uses titleSmall, the same style as the unit line, instead of
        // labelLarge.
        Text(
            text = label,
            style = if (compact) {
                MaterialTheme.typography.titleSmall
            } else {
                MaterialTheme.typography.labelLarge
            },
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun GpsStatusText(status: GpsStatus, unit: MeasurementUnit, compact: Boolean = false) {
    // This when is an expression over the GpsStatus subtypes with no else branch, so adding a
    // subtype stops the code from compiling until a branch is added here. Accuracy is formatted in
    // the chosen unit only in the Fixed case.
    val text = when (status) {
        is GpsStatus.Searching -> "Waiting for GPS…"
        is GpsStatus.Fixed -> "GPS ${UnitConverter.formatAccuracy(status.accuracyMeters, unit)}"
        is GpsStatus.PermissionDenied -> "Location permission denied"
        is GpsStatus.LocationDisabled -> "GPS disabled"
    }
    Text(
        text = text,
        style = if (compact) {
            MaterialTheme.typography.titleSmall
        } else {
            MaterialTheme.typography.titleMedium
        }
    )
}

@Composable
private fun SpeedText(speed: Double, unit: MeasurementUnit, compact: Boolean = false) {
    // Speed goes straight to UnitConverter.formatSpeed with the current unit. The muted
    // onSurfaceVariant colour gives it less emphasis than the distances.
    Text(
        text = "Speed: ${UnitConverter.formatSpeed(speed, unit)}",
        style = if (compact) {
            MaterialTheme.typography.bodyMedium
        } else {
            MaterialTheme.typography.titleSmall
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
