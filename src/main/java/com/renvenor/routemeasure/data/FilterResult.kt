/*
 * Outcome of checking one GPS sample: accepted with its added distance and speed, or rejected with
 * a readable reason.
 */
package com.renvenor.routemeasure.data

sealed class FilterResult {
    data class Accepted(
        val deltaMiles: Double,
        val speedMetersPerSecond: Double = 0.0
    ) : FilterResult()

    data class Rejected(
        val reason: String
    ) : FilterResult()
}
