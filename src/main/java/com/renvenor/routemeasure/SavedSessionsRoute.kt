/*
 * Connects the saved sessions list to navigation and the shared view model. Opening a session
 * pushes that session's summary route, and opening settings pushes the settings route. Exporting
 * only calls the view model.
 */
package com.renvenor.routemeasure

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvenor.routemeasure.ui.navigation.Screen
import com.renvenor.routemeasure.ui.screens.SavedSessionsScreen
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

class SavedSessionsRoute(
    private val viewModel: RouteMeasureViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        SavedSessionsScreen(
            viewModel = viewModel,
            onOpenSession = { sessionId -> navController.navigate(Screen.summary(sessionId)) },
            onExportSession = { sessionId -> viewModel.exportSession(sessionId) },
            onOpenSettings = { navController.navigate(Screen.Settings.route) },
            onBack = navController::popBackStack,
        )
    }
}
