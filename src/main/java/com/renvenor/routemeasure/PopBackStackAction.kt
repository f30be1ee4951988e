/*
 * Wraps the nav controller as a no-argument function that pops the current back stack entry.
 */
package com.renvenor.routemeasure

import androidx.navigation.NavHostController

class PopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
