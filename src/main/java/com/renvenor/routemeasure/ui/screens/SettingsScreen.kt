/*
 * Settings page with a units row, a keep-screen-on switch bound to the view model, and a button
 * that opens GPS diagnostics. UnitButton is a choice button whose selection shows both in its
 * style (filled or outlined) and in its semantics.
 */
package com.renvenor.routemeasure.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: RouteMeasureViewModel,
    onBack: () -> Unit,
    onOpenDiagnostics: () -> Unit,
) {
    // Kept as the State holder rather than a delegated value, so UnitsRowContent receives the
    // holder itself.
    val measurementUnit = viewModel.measurementUnit.collectAsState()
    val keepScreenOn by viewModel.keepScreenOn.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            UnitsRowContent(measurementUnit, viewModel)
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "Keep screen on", style = MaterialTheme.typography.bodyLarge)
                // The switch only reports the new checked value. The view model owns the
                // preference, and the switch redraws from keepScreenOn when it changes.
                Switch(checked = keepScreenOn, onCheckedChange = viewModel::toggleKeepScreenOn)
            }
            TextButton(
                onClick = DiagnosticsClickHandler(onOpenDiagnostics),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            ) {
                Text("GPS Diagnostics")
            }
        }
    }
}

/**
 * A filled button for the selected unit and an outlined one otherwise.
 */
@Composable
internal fun UnitButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // Setting selected in semantics lets accessibility services and tests see which unit is
    // chosen, not only its style; AppFlowTest checks "Metric" with assertIsSelected.
    val modifier = Modifier.semantics { this.selected = selected }
    // The two branches differ only in button style; label, click handler and modifier are the
    // same.
    if (selected) {
        Button(onClick = onClick, modifier = modifier) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier) { Text(label) }
    }
}
