package com.renvenor.routemeasure.data

/**
 * Constants for rolling-window time mark interpolation.
 */
object MarkInterpolatorConstants {
    /** Sample buffer size */
    const val SAMPLE_BUFFER_SIZE = 20

    /** Maximum extrapolation distance */
    const val MAX_EXTRAPOLATION_DISTANCE_M = 40.0

    /** Minimum samples required for interpolation */
    const val WINDOW_MIN_SAMPLES = 3

    /** Maximum time gap between samples for interpolation */
    const val MAX_INTERPOLATION_GAP_MS = 5000L
    
    /** Maximum speed considered reasonable for extrapolation */
    const val MAX_EXTRAPOLATION_SPEED_MPS = 35.0

    /** Maximum age of a sample used for extrapolation */
    const val MAX_EXTRAPOLATION_AGE_MS = 2000L

    /** Sliding window duration (2 seconds) */
    const val WINDOW_TIME_MS = 2000L

    /** Weight sigma for the sliding window, in milliseconds */
    const val WINDOW_WEIGHT_SIGMA_MS = 500.0
}
