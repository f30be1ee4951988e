package com.renvenor.routemeasure

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvenor.routemeasure.ui.screens.ActiveRecordingScreen
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

/**
 * Binds the active-recording destination to the shared view model; when recording stops it
 * navigates to that session's summary in place of this screen, so back lands on Start.
 */
class ActiveRecordingRoute(
    private val viewModel: RouteMeasureViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        ActiveRecordingScreen(
            viewModel = viewModel,
            onFinish = RouteMeasureSummaryNav(navController),
        )
    }
}
