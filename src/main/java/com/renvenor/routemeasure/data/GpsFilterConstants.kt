/*
 * Fixed GPS limits in meters and meters per second, plus unit conversion factors. Two of them seed
 * GpsFilter's adjustable fields.
 */
package com.renvenor.routemeasure.data

object GpsFilterConstants {
    const val START_ACCURACY_THRESHOLD_METERS = 30.0
    const val ACCEPTED_ACCURACY_THRESHOLD_METERS = 15.0
    const val MIN_MOVEMENT_METERS = 1.5
    const val MAX_SPEED_METERS_PER_SECOND = 60.0
    const val METERS_PER_SECOND_TO_MILES_PER_HOUR = 2.23694
    const val METERS_TO_MILES = 0.000621371192
}
