/*
 * Draws one session as a clickable card with an Export button beside it. The file also holds the
 * shared time formatter that the other screens use through formatSessionTime. Times are rendered
 * in the device's default zone with a fixed pattern.
 */
package com.renvenor.routemeasure.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvenor.routemeasure.data.UnitConverter
import com.renvenor.routemeasure.data.model.MeasurementUnit
import com.renvenor.routemeasure.data.model.Session
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One saved session: its start time, distance in the chosen unit and whether it was finished;
 * tapping the card opens it, and Export shares it.
 */
@Composable
fun SessionCard(
    session: Session,
    unit: MeasurementUnit,
    onClick: () -> Unit,
    onExportClick: () -> Unit,
) {
    // The whole card is the click target for opening the session. The Export TextButton consumes
    // its own clicks, so pressing it does not also open the session.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the remaining width, so the Export button stays at
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(formatSessionTime(session.startTime), style = MaterialTheme.typography.titleMedium)
                Text(UnitConverter.formatDistance(session.totalDistance, unit), style = MaterialTheme.typography.bodyLarge)
                Text(if (session.isFinished) "Finished" else "Not finished", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onExportClick) { Text("Export") }
        }
    }
}

/** A session or point time in the device's zone, or "-" when there is none. */
internal fun formatSessionTime(instant: Instant?): String = instant?.let { sessionTimeFormatter.format(it) } ?: "-"

/**
 * ZoneId.systemDefault() is read once, when this top-level value is first initialised. For
 * example, 2026-05-01T10:00:00Z prints as "2026-05-01 10:00:00" only when that zone is UTC, and a
 * zone change while the process runs is not reflected.
 */
private val sessionTimeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
