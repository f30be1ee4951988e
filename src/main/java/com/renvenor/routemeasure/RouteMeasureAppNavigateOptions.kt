/*
 * Navigation option block that clears the back stack down to and including the start route.
 */
package com.renvenor.routemeasure

import androidx.navigation.NavOptionsBuilder
import com.renvenor.routemeasure.ui.navigation.Screen

object RouteMeasureAppNavigateOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(
        builder: NavOptionsBuilder
    ) {
        builder.popUpTo(Screen.Start.route) {
            inclusive =true
        }
    }
}
