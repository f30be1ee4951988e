/*
 * Shows the settings screen on the settings destination. Back pops the stack, and diagnostics
 * opens as a new destination on top.
 */
package com.renvenor.routemeasure

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvenor.routemeasure.ui.navigation.Screen
import com.renvenor.routemeasure.ui.screens.SettingsScreen
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

class SettingsRoute(
    private val viewModel: RouteMeasureViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        SettingsScreen(
            viewModel = viewModel,
            onBack = navController::popBackStack,
            onOpenDiagnostics = { navController.navigate(Screen.Diagnostics.route) },
        )
    }
}
