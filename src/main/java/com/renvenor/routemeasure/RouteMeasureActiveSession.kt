/*
 * Wraps the view model's unfinished-session flow as a suspend function; the scope argument is not
 * used.
 */
package com.renvenor.routemeasure

import com.renvenor.routemeasure.data.model.Session
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Suspends until the view model reports an unfinished session.
class RouteMeasureActiveSession(
    private val viewModel: RouteMeasureViewModel
) : suspend (CoroutineScope) -> Session? {
    override suspend fun invoke(
        scope: CoroutineScope
    ): Session? {
        // Nulls are skipped, so the returned session is non-null despite the nullable return type.
        return viewModel.unfinishedSession.first { it != null }
    }
}
