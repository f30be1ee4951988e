/*
 * Route strings for each screen. The Summary and PointDetail patterns declare placeholders, and
 * the companion helpers fill them in; for example, summary(7) gives "summary/7" and pointDetail(7,
 * 2) gives "point/7/2".
 */
package com.renvenor.routemeasure.ui.navigation

/**
 * Navigation routes; Summary and PointDetail carry their ids as path arguments.
 */
sealed class Screen(val route: String) {
    data object Start : Screen("start")
    data object Active : Screen("active")
    data object Summary : Screen("summary/{sessionId}")
    data object Sessions : Screen("sessions")
    data object PointDetail : Screen("point/{sessionId}/{pointIndex}")
    data object Settings : Screen("settings")
    data object Diagnostics : Screen("diagnostics")

    companion object {
        fun summary(sessionId: Long): String = "summary/$sessionId"

        fun pointDetail(sessionId: Long, pointIndex: Int): String = "point/$sessionId/$pointIndex"
    }
}
