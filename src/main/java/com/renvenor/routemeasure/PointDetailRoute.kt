/*
 * Reads the session id and point index from the back stack entry's string arguments and passes
 * them, with the shared view model, to the point detail screen. Back pops this entry.
 */
package com.renvenor.routemeasure

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvenor.routemeasure.ui.screens.PointDetailScreen
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

class PointDetailRoute(
    private val viewModel: RouteMeasureViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // An argument that is missing or not numeric becomes null instead of throwing, and the
        // screen receives that null as is. For example, "abc" gives null and "12" gives 12.
        val sessionId = backStackEntry.arguments?.getString("sessionId")?.toLongOrNull()
        val pointIndex = backStackEntry.arguments?.getString("pointIndex")?.toIntOrNull()
        PointDetailScreen(
            viewModel = viewModel,
            sessionId = sessionId,
            pointIndex = pointIndex,
            onBack = navController::popBackStack,
        )
    }
}
