/*
 * Collects share intents from a flow and launches each one through the system chooser using the
 * given context.
 */
package com.renvenor.routemeasure

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.FlowCollector

class RouteMeasureAppShareCollector(
    private val context: Context
) : FlowCollector<Intent> {
    override suspend fun emit(value: Intent) {
        context.startActivity(
            Intent.createChooser(
                value,
                "Share RouteMeasure CSV"
            )
        )
    }
}
