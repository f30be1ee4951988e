package com.renvenor.routemeasure

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.renvenor.routemeasure.data.GpsFilter
import com.renvenor.routemeasure.data.GpsFilterConstants
import com.renvenor.routemeasure.data.local.RouteMeasureDatabase
import com.renvenor.routemeasure.data.repository.RouteMeasureRepository
import com.renvenor.routemeasure.service.RecordingService
import com.renvenor.routemeasure.service.RecordingState
import com.renvenor.routemeasure.service.RecordingStateHolder
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** Shared steps of the tests: a clean app, GPS fixes through the shadow LocationManager, the service. */
object TestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Robolectric keeps singletons between tests: drop the database, the published state, and the
     * view-model factory and FileProvider paths that still point at the previous test's app.
     */
    fun reset(grantLocation: Boolean = true) {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val field = RouteMeasureDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as RouteMeasureDatabase?)?.close()
        field.set(null, null)
        RecordingStateHolder.update { RecordingState() }
        GpsFilter.acceptedAccuracyThresholdMeters = GpsFilterConstants.ACCEPTED_ACCURACY_THRESHOLD_METERS
        GpsFilter.minMovementMeters = GpsFilterConstants.MIN_MOVEMENT_METERS
        if (grantLocation) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    /** One second later, a fix [northMeters] north of the start point. */
    fun feedFix(northMeters: Double = 0.0, accuracy: Float = 5f) {
        idleFor(1_000)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.0 + northMeters / 111_195.0
            longitude = -80.0
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        idleFor(0)
    }

    /** While recording: feeds a fix and waits until the service has stored it, so fixes keep their order. */
    fun feedRecordedFix(northMeters: Double) {
        val repository = RouteMeasureRepository(app)
        val sessionId = RecordingStateHolder.state.value.sessionId!!
        val stored = { runBlocking { repository.getRecentAcceptedSamples(sessionId, Int.MAX_VALUE).size } }
        val before = stored()
        feedFix(northMeters)
        waitFor("stored fix") { stored() > before }
    }

    /** How many location listeners the app has registered, over all providers. */
    fun locationListeners(): Int {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.allProviders.sumOf { shadowOf(manager).getLocationRequests(it).size }
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until [condition] holds; Room and the service work on other threads. */
    fun waitFor(message: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $message" }
            idleFor(0)
            Thread.sleep(10)
        }
    }

    /** Hands every intent the app sent to the service to one running RecordingService. */
    class ServiceRunner {
        var controller: ServiceController<RecordingService>? = null
        private var startId = 0

        fun pump(): RecordingService? {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: return controller?.get()
                val current = controller
                if (current == null) {
                    controller = Robolectric.buildService(RecordingService::class.java, intent).create()
                        .also { it.startCommand(0, ++startId) }
                } else {
                    current.withIntent(intent).startCommand(0, ++startId)
                }
            }
        }

        fun destroy() {
            controller?.destroy()
            controller = null
        }
    }
}
