package com.renvenor.routemeasure

// Callback that does nothing.
object RouteMeasureAppNoOp : () -> Unit {
    /**
     * Returns Unit so it can stand in wherever a no-argument callback is required.
     */
    override fun invoke() = Unit
}
