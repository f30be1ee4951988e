package com.renvenor.routemeasure

import android.app.Activity
import android.view.WindowManager
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.renvenor.routemeasure.service.RecordingStateHolder
import com.renvenor.routemeasure.ui.navigation.Screen
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun RouteMeasureApp(
    viewModel: RouteMeasureViewModel,
    onRequestPermission: () -> Unit = {}
) {
    val context = LocalContext.current
    val navController = rememberNavController()

    // Manage FLAG_KEEP_SCREEN_ON based on active session and user preference
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    // Empty string before the first destination is set, so the screen-on check below fails and the
    // flag is cleared.
    val currentRoute = currentBackStackEntry?.destination?.route ?: ""
    val keepScreenOn by viewModel.keepScreenOn.collectAsState()

    // Re-runs whenever the route or the preference changes. The previous onDispose clears the flag
    // first, then the new effect adds it again if it still applies.
    DisposableEffect(currentRoute, keepScreenOn) {
        // Casts the composition context straight to Activity. This throws ClassCastException if
        // the composable is hosted under a wrapped context.
        val activity = context as Activity
        val window = activity.window

        // Keep screen on only when Active screen is shown and preference is enabled
        if (currentRoute == Screen.Active.route && keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Clears the flag when the app composable leaves composition, so the screen never stays
        // pinned on after it is gone.
        onDispose {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Collect recording state from RecordingStateHolder directly
    val recordingState by RecordingStateHolder.state.collectAsState()

    // Collect unfinished session state at top level
    val unfinishedSession by viewModel.unfinishedSession.collectAsState()
    // Whether the resume/discard dialog is shown
    var showResumeDialog by remember { mutableStateOf(false) }

    // Handle share intents from ViewModel via SharedFlow
    LaunchedEffect(Unit) {
        // Runs for the lifetime of the composition, so each emitted intent is started exactly once
        // by this single collector.
        viewModel.shareIntent.collect(RouteMeasureAppShareCollector(context))
    }

    // Resume or navigate to Active screen if a recording is in progress
    LaunchedEffect(Unit) {
        // If the service is actively recording, immediately navigate to Active screen
        val currentDest = navController.currentBackStackEntry?.destination?.route
        // Reads the state as it stands on first composition only, since LaunchedEffect(Unit) never
        // restarts. A recording that begins later will not trigger this navigation.
        if (recordingState.isRecording && recordingState.sessionId != null && currentDest != Screen.Active.route) {
            navController.navigate(Screen.Active.route) {
                launchSingleTop = true
            }
            // Skips the resume prompt, because the session being recorded must not be offered for
            // discard.
            return@LaunchedEffect
        }

        if (!recordingState.isRecording) {
            // Otherwise, check for an unfinished session for the resume prompt.
            // Use a small timeout to avoid hanging startup indefinitely.
            val unfinished = withTimeoutOrNull(1500L) { RouteMeasureActiveSession(viewModel)(this) }
            if (unfinished != null) {
                // Show dialog and let user decide
                showResumeDialog = true
            }
        }
    }

    // Show resume/discard dialog if we found an unfinished session
    if (showResumeDialog && unfinishedSession != null) {
        // The null check above is on the delegated state property, so smart cast does not apply
        // and !! is needed. The id is captured here so both buttons act on the same session.
        val session = unfinishedSession!!
        AlertDialog(
            onDismissRequest = { showResumeDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    // Resume the interrupted session
                    viewModel.resumeRecording(session.id)
                    showResumeDialog = false
                    navController.navigate(Screen.Active.route) { launchSingleTop = true }
                }) { Text("Resume") }
            },
            dismissButton = {
                TextButton(onClick = {
                    viewModel.discardUnfinishedSession(session.id)
                    showResumeDialog = false
                }) { Text("Discard") }
            },
            title = { Text("Resume Recording?") },
            text = { Text("A session from ${session.startTime} was interrupted. Resume or discard it?") }
        )
    }

    // Start is always the initial destination. Active is reached only through the navigate calls
    // above.
    NavHost(
        navController = navController,
        startDestination = Screen.Start.route
    ) {
        composable(Screen.Start.route) {
            RouteMeasureStartRoute(viewModel, onRequestPermission, navController)(this, it)
        }

        composable(Screen.Active.route) {
            with(ActiveRecordingRoute(viewModel, navController)) { invoke(it) }
        }

        composable(Screen.Summary.route) {
            with(SessionSummaryRoute(viewModel, navController)) { invoke(it) }
        }

        composable(Screen.Sessions.route) {
            with(SavedSessionsRoute(viewModel, navController)) { invoke(it) }
        }

        composable(Screen.PointDetail.route) {
            with(PointDetailRoute(viewModel, navController)) { invoke(it) }
        }

        composable(Screen.Settings.route) {
            with(SettingsRoute(viewModel, navController)) { invoke(it) }
        }

        composable(Screen.Diagnostics.route) {
            GpsDiagnosticsDestination(viewModel, navController).Content(this, it)
        }
    }
}
