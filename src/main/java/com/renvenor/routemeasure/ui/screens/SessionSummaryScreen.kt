/*
 * Observes one session and shows its start and finish times, its total distance, Export and Delete
 * buttons, and a card for each point with its segment and running total. Tapping a point reports
 * its position in the list to onOpenPoint, and the detail screen uses that position to look the
 * point up again. Export and Delete only forward to the caller's callbacks.
 */
package com.renvenor.routemeasure.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvenor.routemeasure.data.UnitConverter
import com.renvenor.routemeasure.data.model.RoutePoint
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

/**
 * One session's times, total and points in recorded order; a point opens its detail by its index.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionSummaryScreen(
    viewModel: RouteMeasureViewModel,
    sessionId: Long?,
    onBack: () -> Unit,
    onOpenPoint: (Int) -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit,
) {
    // remember keyed on sessionId keeps one flow per id, so recomposition does not restart the
    // query. Until the flow emits, session is null and the screen shows "Session not found."
    val session by remember(sessionId) { viewModel.observeSession(sessionId) }.collectAsState(initial = null)
    val unit by viewModel.measurementUnit.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Session Summary") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // Copying the delegated state into a local lets the null check smart-cast it for the
            // rest of the block.
            val current = session
            if (current == null) {
                Text("Session not found.")
                return@Column
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Started: ${formatSessionTime(current.startTime)}")
                    // An unfinished session has no finish time, so this line prints "-".
                    Text("Finished: ${formatSessionTime(current.finishTime)}")
                    Text(
                        "Total: ${UnitConverter.formatDistance(current.totalDistance, unit)}",
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onExport) { Text("Export") }
                OutlinedButton(onClick = onDelete) { Text("Delete") }
            }
            Spacer(Modifier.height(8.dp))
            // The list sits under the fixed summary card and buttons inside the Column, so only
            // the points scroll.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // itemsIndexed has no key here, so index is simply the position in current.points,
                // and that position is what the detail screen resolves.
                itemsIndexed(current.points) { index, point ->
                    Card(modifier = Modifier.fillMaxWidth().clickable { onOpenPoint(index) }) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            // pointName gives, for example, "MARK 3" for a mark numbered 3, and
                            // the bare type name such as "START" when markNumber is null.
                            Text(pointName(point), style = MaterialTheme.typography.titleMedium)
                            Text(
                                "Segment ${UnitConverter.formatDistance(point.segmentMiles, unit)} · " +
                                    "Total ${UnitConverter.formatDistance(point.totalMiles, unit)}",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** START, FINISH, or MARK with its number. */
internal fun pointName(point: RoutePoint): String =
    point.markNumber?.let { "${point.type.name} $it" } ?: point.type.name
