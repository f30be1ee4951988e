/*
 * Builds the app's start screen from four view-model state streams: the GPS status, the
 * measurement unit, whether starting is allowed, and the saved sessions. It shows a GPS readiness
 * card, a large start button, and either an empty-state message or a scrolling list of session
 * cards. Navigation and the location-permission request are left to the caller through the
 * callback parameters. The private readiness card turns each GPS status into a label and decides
 * whether to offer a permission button.
 */
package com.renvenor.routemeasure.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvenor.routemeasure.data.UnitConverter
import com.renvenor.routemeasure.data.model.MeasurementUnit
import com.renvenor.routemeasure.viewmodel.GpsStatus
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StartScreen(
    viewModel: RouteMeasureViewModel,
    onStartClick: () -> Unit,
    onSessionClick: (Long) -> Unit,
    onExportClick: (Long) -> Unit,
    onSettingsClick: () -> Unit,
    onViewAllSessionsClick: () -> Unit,
    onRequestPermission: () -> Unit = {},
) {
    // Sessions start as an empty list until the flow first emits, so the empty-state message
    // appears before data arrives. The other three flows are collected without an initial value,
    // so their current state is read at once.
    val sessions by viewModel.sessions.collectAsState(initial = emptyList())
    val gpsStatus by viewModel.gpsStatus.collectAsState()
    val unit by viewModel.measurementUnit.collectAsState()
    val startEnabled by viewModel.isStartEnabled.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("RouteMeasure") },
                actions = {
                    TextButton(onClick = onSettingsClick) { Text("Settings") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier =
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GpsReadinessCard(
                gpsStatus = gpsStatus,
                unit = unit,
                modifier = Modifier.fillMaxWidth(),
                onRequestPermission = onRequestPermission,
            )

            Spacer(Modifier.height(24.dp))

            // Whether the button is enabled comes only from the view model's flag. It is not
            // worked out here from the GPS status shown in the card above.
            Button(
                onClick = onStartClick,
                modifier =
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .semantics {
                        contentDescription = "Starts a new recording session"
                        role = Role.Button
                    },
                enabled = startEnabled,
            ) {
                Text("Start Session", style = MaterialTheme.typography.titleLarge)
            }

            Spacer(Modifier.height(24.dp))

            Text(
                text = "Previous Sessions",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(8.dp))

            if (sessions.isEmpty()) {
                // weight(1f) makes this area fill the Column's remaining height. The message is
                // then centred in the free space below the header.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "No saved sessions yet.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            } else {
                // The same weight keeps the list inside the space left under the header. The list
                // scrolls within that space, leaving room below it for the button that views all
                // sessions.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each card's click and export lambdas capture that session's id. The
                    // callbacks therefore get the id, not the list position.
                    items(sessions) { session ->
                        SessionCard(
                            session = session,
                            unit = unit,
                            onClick = { onSessionClick(session.id) },
                            onExportClick = { onExportClick(session.id) },
                        )
                    }
                }

                if (sessions.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = onViewAllSessionsClick) {
                        Text("View All Sessions")
                    }
                }
            }
        }
    }
}

/**
 * Shows a status line, plus a button that asks for location permission only when the status calls
 * for it.
 */
@Composable
private fun GpsReadinessCard(
    gpsStatus: GpsStatus,
    unit: MeasurementUnit,
    modifier: Modifier = Modifier,
    onRequestPermission: () -> Unit = {},
) {
    // The when covers each GpsStatus case and yields a label paired with a button flag, which is
    // then destructured. The infix to binds more loosely than +, so for Fixed the whole "GPS "
    // plus formatted-accuracy string is paired with false. Only PermissionDenied sets the flag to
    // true.
    val (text, showPermissionButton) =
        when (gpsStatus) {
            is GpsStatus.Searching -> "Waiting for GPS…" to false
            is GpsStatus.PermissionDenied -> "Location permission required" to true
            is GpsStatus.LocationDisabled -> "GPS is disabled" to false
            is GpsStatus.Fixed ->
                "GPS " + UnitConverter.formatAccuracy(gpsStatus.accuracyMeters, unit) to false
        }
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = text, style = MaterialTheme.typography.titleMedium)
            if (showPermissionButton) {
                Spacer(Modifier.height(8.dp))
                // onRequestPermission defaults to an empty lambda here and in StartScreen. If the
                // caller omits it, this button does nothing when pressed.
                Button(onClick = onRequestPermission) { Text("Enable Location") }
            }
        }
    }
}
