/*
 * Opens the summary for a session id, popping every back stack entry above the start route while
 * keeping the start route itself.
 */
package com.renvenor.routemeasure

import androidx.navigation.NavHostController
import com.renvenor.routemeasure.ui.navigation.Screen

class RouteMeasureSummaryNav(
    private val navController: NavHostController
) : (Long) -> Unit {
    override fun invoke(sessionId: Long) {
        navController.navigate(Screen.summary(sessionId)) {
            popUpTo(Screen.Start.route) {
                inclusive = false
            }
        }
    }
}
