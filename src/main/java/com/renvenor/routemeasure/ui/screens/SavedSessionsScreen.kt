/*
 * Lists saved sessions from the view model's sessions flow as SessionCards. Each card is wired to
 * open or export its own session by id, and a Settings action sits in the top bar. An empty list
 * shows a single message instead of the list.
 */
package com.renvenor.routemeasure.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

/**
 * Every saved session, newest first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SavedSessionsScreen(
    viewModel: RouteMeasureViewModel,
    onOpenSession: (Long) -> Unit,
    onExportSession: (Long) -> Unit,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit,
) {
    // collectAsState needs an initial value here. Before the flow's first emission the screen
    // briefly shows the empty-list message.
    val sessions by viewModel.sessions.collectAsState(initial = emptyList())
    // Collected with no initial value, so measurementUnit is a StateFlow that always holds a
    // current unit.
    val unit by viewModel.measurementUnit.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Saved Sessions") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    TextButton(onClick = onOpenSettings) { Text("Settings") }
                },
            )
        },
    ) { padding ->
        if (sessions.isEmpty()) {
            // The Scaffold padding keeps the message below the top bar.
            Text("No saved sessions yet.", modifier = Modifier.padding(padding).padding(16.dp))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by session id keeps each row's state with its session when rows are added
                // or removed. Each lambda captures its own session.id, so a tap reports the card's
                // session and not a reused row's.
                items(sessions, key = { it.id }) { session ->
                    SessionCard(
                        session = session,
                        unit = unit,
                        onClick = { onOpenSession(session.id) },
                        onExportClick = { onExportSession(session.id) },
                    )
                }
            }
        }
    }
}
