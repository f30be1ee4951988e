/*
 * Loads one session once per sessionId and shows the stored fields of the point at pointIndex,
 * with distances in the user's chosen unit. A session that has not loaded, a null index, or an
 * index outside the point list all fall to the same "Point not found." text. Times go through
 * formatSessionTime, so a missing press or sample time prints "-".
 */
package com.renvenor.routemeasure.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvenor.routemeasure.data.UnitConverter
import com.renvenor.routemeasure.data.model.Session
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel
import java.util.Locale

/**
 * Every recorded field of one point of a session.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PointDetailScreen(
    viewModel: RouteMeasureViewModel,
    sessionId: Long?,
    pointIndex: Int?,
    onBack: () -> Unit,
) {
    // produceState starts at null and fills in once the suspend load returns, so the first frames
    // show "Point not found." until then. Keying on sessionId restarts the load when the id
    // changes.
    val session by produceState<Session?>(null, sessionId) { value = viewModel.getSession(sessionId) }
    val unit by viewModel.measurementUnit.collectAsState()
    // getOrNull turns a stale or negative index into null instead of throwing. pointIndex is the
    // position in session.points, as SessionSummaryScreen hands it out.
    val point = pointIndex?.let { session?.points?.getOrNull(it) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Point Detail") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (point == null) {
                Text("Point not found.")
                return@Column
            }
            Text(pointName(point), style = MaterialTheme.typography.titleLarge)
            Text("Mark number: ${point.markNumber ?: "-"}")
            Text("Time: ${formatSessionTime(point.timestamp)}")
            // Locale.US keeps a dot as the decimal separator whatever the device locale, with six
            // decimals per coordinate.
            Text(String.format(Locale.US, "Coordinates: %.6f, %.6f", point.latitude, point.longitude))
            Text("Segment: ${UnitConverter.formatDistance(point.segmentMiles, unit)}")
            Text("Total: ${UnitConverter.formatDistance(point.totalMiles, unit)}")
            Text("Coordinate source: ${point.coordinateSource}")
            Text("Press time: ${formatSessionTime(point.markPressTimestamp)}")
            Text("Previous sample: ${formatSessionTime(point.prevSampleTimestamp)}")
            Text("Next sample: ${formatSessionTime(point.nextSampleTimestamp)}")
            // A null delta shows "-"; otherwise the milliseconds get a suffix, so 250 prints
            // "250ms".
            Text("Interpolation delta: ${point.interpolationTimeDeltaMs?.let { "${it}ms" } ?: "-"}")
        }
    }
}
