/*
 * Shows one stored session's summary, taking its id from the back stack entry's sessionId
 * argument. Point taps push a point detail route, while export and delete go through the shared
 * view model.
 */
package com.renvenor.routemeasure

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvenor.routemeasure.ui.navigation.Screen
import com.renvenor.routemeasure.ui.screens.SessionSummaryScreen
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

class SessionSummaryRoute(
    private val viewModel: RouteMeasureViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing or non-numeric id yields null, which reaches the screen, export and delete
        // unchanged. Only the point detail route replaces it with -1.
        val sessionId = backStackEntry.arguments?.getString("sessionId")?.toLongOrNull()
        SessionSummaryScreen(
            viewModel = viewModel,
            sessionId = sessionId,
            onBack = navController::popBackStack,
            onOpenPoint = { pointIndex -> navController.navigate(Screen.pointDetail(sessionId ?: -1L, pointIndex)) },
            onExport = { viewModel.exportSession(sessionId) },
            onDelete = {
                viewModel.deleteSession(sessionId)
                navController.popBackStack()
            },
        )
    }
}
