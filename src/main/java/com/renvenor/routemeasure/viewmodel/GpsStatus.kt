package com.renvenor.routemeasure.viewmodel

// Represents the current state of the GPS signal.
sealed class GpsStatus {
    data object Searching : GpsStatus()
    /**
     * Accuracy is in meters as the property name states; smaller means tighter fix.
     */
    data class Fixed(val accuracyMeters: Float) : GpsStatus()
    data object PermissionDenied : GpsStatus()
    data object LocationDisabled : GpsStatus()
}
