/*
 * Wraps the GPS diagnostics screen as a navigation destination, giving it the shared view model
 * and making its back action pop the navigation stack.
 */
package com.renvenor.routemeasure

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvenor.routemeasure.ui.screens.GpsDiagnosticsScreen
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

class GpsDiagnosticsDestination(
    private val viewModel: RouteMeasureViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops the current entry, so the user returns to whichever destination opened
        // diagnostics.
        GpsDiagnosticsScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
