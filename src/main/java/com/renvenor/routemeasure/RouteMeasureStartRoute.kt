/*
 * Hosts the start screen as a navigation destination and turns each of its callbacks into view
 * model calls, navigation, or both; the permission callback is passed through unchanged.
 */
package com.renvenor.routemeasure

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvenor.routemeasure.ui.navigation.Screen
import com.renvenor.routemeasure.ui.screens.StartScreen
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

class RouteMeasureStartRoute(
    private val viewModel: RouteMeasureViewModel,
    private val onRequestPermission: () -> Unit,
    private val navController: NavHostController
) {
    /**
     * Takes the animation scope and back stack entry of a destination content lambda but reads
     * neither.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Starting calls the view model before navigating to the active screen; export stays on
        // this screen and only calls the view model.
        StartScreen(
            viewModel = viewModel,
            onStartClick = {
                viewModel.startRecording()
                navController.navigate(Screen.Active.route)
            },
            onSessionClick = { sessionId ->
                navController.navigate(Screen.summary(sessionId))
            },
            onExportClick = { sessionId ->
                viewModel.exportSession(sessionId)
            },
            onSettingsClick = {
                navController.navigate(Screen.Settings.route)
            },
            onViewAllSessionsClick = {
                navController.navigate(Screen.Sessions.route)
            },
            onRequestPermission = onRequestPermission
        )
    }
}
