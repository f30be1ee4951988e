/*
 * Turns each platform location callback into a LocationSample and hands it to the caller's
 * onSample. start first removes any previous listener and then registers a new one. stop
 * unregisters the stored listener and clears the reference, so calling stop twice is harmless.
 */
package com.renvenor.routemeasure.data.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.renvenor.routemeasure.data.model.LocationSample
import java.time.Instant

/**
 * Reads the platform LocationManager, from its fused provider where the device has one, else GPS.
 * Callers check the location permission before start.
 */
class FusedLocationSource(context: Context) : LocationSource {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    @Volatile private var listener: LocationListener? = null

    @SuppressLint("MissingPermission")
    override fun start(onSample: (LocationSample) -> Unit) {
        stop()
        val provider = if (LocationManager.FUSED_PROVIDER in locationManager.allProviders) {
            LocationManager.FUSED_PROVIDER
        } else {
            LocationManager.GPS_PROVIDER
        }
        val newListener = LocationListener { location -> onSample(location.toSample()) }
        listener = newListener
        // Updates are asked for about once a second, with no minimum distance, and are delivered
        // on the main looper, so onSample runs on the main thread.
        locationManager.requestLocationUpdates(provider, 1_000L, 0f, newListener, Looper.getMainLooper())
    }

    override fun stop() {
        listener?.let { locationManager.removeUpdates(it) }
        listener = null
    }

    /**
     * Accuracy, speed and bearing become null when the fix lacks them. isFromMockProvider is
     * deprecated on newer platforms, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun Location.toSample() = LocationSample(
        timestamp = Instant.ofEpochMilli(time),
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = if (hasAccuracy()) accuracy else null,
        speedMetersPerSecond = if (hasSpeed()) speed else null,
        bearingDegrees = if (hasBearing()) bearing else null,
        elapsedRealtimeNanos = elapsedRealtimeNanos,
        isMock = isFromMockProvider
    )
}
