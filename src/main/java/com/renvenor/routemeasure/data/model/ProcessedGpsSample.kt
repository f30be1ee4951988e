/*
 * Bundles a location sample with its filter result and a total distance in miles.
 */
package com.renvenor.routemeasure.data.model

import com.renvenor.routemeasure.data.FilterResult

data class ProcessedGpsSample(
    val sample: LocationSample,
    val result: FilterResult,
    val totalMiles: Double
)
