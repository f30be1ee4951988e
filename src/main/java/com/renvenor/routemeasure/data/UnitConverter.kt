/*
 * Converts distances given in miles, speeds in meters per second and accuracy radii in meters into
 * the chosen unit system, and supplies the matching label for each. Each format function calls its
 * value function and its label function with the same unit, so the number and its label always
 * take the same branch. Formatting uses Locale.US, so the decimal separator is a dot whatever the
 * device locale.
 */
package com.renvenor.routemeasure.data

import com.renvenor.routemeasure.data.model.MeasurementUnit

import java.util.Locale

object UnitConverter {
    private const val METERS_PER_MILE = 1609.344
    private const val METERS_TO_FEET = 3.28084
    private const val MPS_TO_MPH = 2.2369362920544
    private const val MPS_TO_KMH = 3.6

    fun distance(miles: Double, unit: MeasurementUnit): Double = when (unit) {
        MeasurementUnit.IMPERIAL -> miles
        // Imperial returns the input unchanged because it is already in miles; metric gives 1 mi ×
        // 1609.344 / 1000 = 1.609344 km.
        MeasurementUnit.METRIC -> miles * METERS_PER_MILE / 1000.0
    }

    fun distanceUnit(unit: MeasurementUnit): String = when (unit) {
        MeasurementUnit.IMPERIAL -> "mi"
        MeasurementUnit.METRIC -> "km"
    }

    fun speed(metersPerSecond: Double, unit: MeasurementUnit): Double = when (unit) {
        // For example, 10 m/s gives about 22.4 mph, or 36 km/h for metric.
        MeasurementUnit.IMPERIAL -> metersPerSecond * MPS_TO_MPH
        MeasurementUnit.METRIC -> metersPerSecond * MPS_TO_KMH
    }

    fun speedUnit(unit: MeasurementUnit): String = when (unit) {
        MeasurementUnit.IMPERIAL -> "mph"
        MeasurementUnit.METRIC -> "km/h"
    }

    fun accuracy(meters: Float, unit: MeasurementUnit): Double = when (unit) {
        MeasurementUnit.IMPERIAL -> meters * METERS_TO_FEET
        MeasurementUnit.METRIC -> meters.toDouble()
    }

    fun accuracyUnit(unit: MeasurementUnit): String = when (unit) {
        MeasurementUnit.IMPERIAL -> "ft"
        MeasurementUnit.METRIC -> "m"
    }

    fun formatDistance(miles: Double, unit: MeasurementUnit): String {
        val value = distance(miles, unit)
        val label = distanceUnit(unit)
        return String.format(Locale.US, "%.3f %s", value, label)
    }

    fun formatSpeed(metersPerSecond: Double, unit: MeasurementUnit): String {
        val value = speed(metersPerSecond, unit)
        val label = speedUnit(unit)
        return String.format(Locale.US, "%.1f %s", value, label)
    }

    fun formatAccuracy(meters: Float, unit: MeasurementUnit): String {
        val value = accuracy(meters, unit)
        val label = accuracyUnit(unit)
        // Rounds to whole units: 4.6 m shows as "± 5 m", and in imperial as 4.6 × 3.28084 ≈ 15.09,
        // shown as "± 15 ft".
        return String.format(Locale.US, "± %.0f %s", value, label)
    }
}
