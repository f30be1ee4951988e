/*
 * Shows a diagnostics screen built from three state flows on RouteMeasureViewModel: processed GPS
 * samples, mark diagnostics and the chosen measurement unit. Each sample and each mark is drawn as
 * a card. Four buttons send ±1 m changes to the accuracy threshold and the minimum movement
 * distance. The screen keeps no state of its own and only shows whatever lists the view model
 * publishes next. DiagnosticRow formats a sample according to its FilterResult case, and
 * MarkDiagnosticRow formats mark timing. Both rows format times with the file-level formatter at
 * the bottom.
 */
package com.renvenor.routemeasure.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvenor.routemeasure.data.FilterResult
import com.renvenor.routemeasure.data.UnitConverter
import com.renvenor.routemeasure.data.model.MarkDiagnostic
import com.renvenor.routemeasure.data.model.MeasurementUnit
import com.renvenor.routemeasure.data.model.ProcessedGpsSample
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GpsDiagnosticsScreen(viewModel: RouteMeasureViewModel, onBack: () -> Unit) {
    // collectAsState subscribes to each flow, so the screen recomposes whenever the view model
    // emits new samples, marks or a new unit.
    val samples by viewModel.diagnostics.collectAsState()
    val markDiagnostics by viewModel.markDiagnostics.collectAsState()
    // The unit is passed into every sample row, so switching it reformats the distances and speeds
    // already on screen.
    val measurementUnit by viewModel.measurementUnit.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("GPS Diagnostics") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each button sends only a one-metre delta, and the screen neither shows the current
            // threshold nor clamps it.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A weight of 1f on both buttons splits the row width evenly between them.
                OutlinedButton(onClick = { viewModel.adjustGpsAccuracyThreshold(-1f) }, modifier = Modifier.weight(1f)) {
                    Text("Acc -1m")
                }
                OutlinedButton(onClick = { viewModel.adjustGpsAccuracyThreshold(1f) }, modifier = Modifier.weight(1f)) {
                    Text("Acc +1m")
                }
            }
            // This row repeats the same ±1 m pattern for the minimum movement distance.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { viewModel.adjustGpsMinimumMovement(-1f) }, modifier = Modifier.weight(1f)) {
                    Text("Move -1m")
                }
                OutlinedButton(onClick = { viewModel.adjustGpsMinimumMovement(1f) }, modifier = Modifier.weight(1f)) {
                    Text("Move +1m")
                }
            }
            Spacer(Modifier.height(8.dp))
            // Both lists share the height left in the Column by weight, so a long sample list
            // cannot push the mark list off screen.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(samples) { entry ->
                    DiagnosticRow(entry, measurementUnit)
                }
            }
            // When there are no marks, the whole mark section, header included, is left out, so
            // the sample list takes all the remaining height.
            if (markDiagnostics.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text("MARK diagnostics", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(markDiagnostics) { diagnostic ->
                        MarkDiagnosticRow(diagnostic)
                    }
                }
            }
        }
    }
}

@Composable
private fun DiagnosticRow(sample: ProcessedGpsSample, unit: MeasurementUnit) {
    val location = sample.sample
    val result = sample.result
    // The when covers both FilterResult cases without an else. An Accepted sample shows the
    // distance it added, formatted from deltaMiles in the current unit, and a Rejected one shows
    // its reason instead.
    val acceptanceText = when (result) {
        is FilterResult.Accepted -> "ACCEPTED +${UnitConverter.formatDistance(result.deltaMiles, unit)}"
        is FilterResult.Rejected -> "REJECTED: ${result.reason}"
    }
    // Only an Accepted result carries a speed, so rejected rows show "-".
    val speed = if (result is FilterResult.Accepted) {
        UnitConverter.formatSpeed(result.speedMetersPerSecond, unit)
    } else {
        "-"
    }
    // Accuracy is optional on the location. Null prints "-", and a value is rounded to one
    // decimal, so 4.26 becomes "4.3".
    val accuracy = location.accuracyMeters?.let { "%.1f".format(it) } ?: "-"
    // The running total carried by this sample is shown in the current unit, so each row shows the
    // total as it stood after that sample.
    val totalText = UnitConverter.formatDistance(sample.totalMiles, unit)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(timeFormatter.format(location.timestamp), style = MaterialTheme.typography.labelMedium)
                // The colour repeats the verdict: the theme's primary colour for accepted samples
                // and its error colour for rejected ones.
                Text(
                    acceptanceText,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (result is FilterResult.Accepted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                )
            }
            // Coordinates are printed with six decimal places of degrees.
            Text("%.6f, %.6f".format(location.latitude, location.longitude), style = MaterialTheme.typography.bodyMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("acc: $accuracy m", style = MaterialTheme.typography.bodySmall)
                Text("speed: $speed", style = MaterialTheme.typography.bodySmall)
                Text("total: $totalText", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun MarkDiagnosticRow(mark: MarkDiagnostic) {
    // A missing service latency or interpolation delta prints "-", and a present value gets an
    // "ms" suffix.
    val latencyText = mark.serviceLatencyMs?.let { "${it}ms" } ?: "-"
    val deltaText = mark.interpolationTimeDeltaMs?.let { "${it}ms" } ?: "-"
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("MARK ${mark.markNumber}", style = MaterialTheme.typography.labelMedium)
                // The coordinate source string is shown exactly as stored on the diagnostic.
                Text(mark.coordinateSource, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
            Text("%.6f, %.6f".format(mark.latitude, mark.longitude), style = MaterialTheme.typography.bodyMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The press timestamp is optional. When present, it uses the same formatter as the
                // sample rows, so the two lists can be compared by time.
                Text("press: ${mark.markPressTimestamp?.let { timeFormatter.format(it) } ?: "-"}", style = MaterialTheme.typography.bodySmall)
                Text("delta: $deltaText", style = MaterialTheme.typography.bodySmall)
            }
            Text("service latency: $latencyText", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The pattern gives time of day down to milliseconds. The zone is read from the device once, when
 * this top-level value is first initialized.
 */
private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())
