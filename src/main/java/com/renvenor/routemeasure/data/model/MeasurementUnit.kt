/*
 * Names two unit systems: imperial and metric.
 */
package com.renvenor.routemeasure.data.model

enum class MeasurementUnit {
    IMPERIAL,
    METRIC
}
