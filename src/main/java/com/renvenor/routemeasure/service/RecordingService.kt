package com.renvenor.routemeasure.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.renvenor.routemeasure.MainActivity
import com.renvenor.routemeasure.R
import com.renvenor.routemeasure.data.FilterResult
import com.renvenor.routemeasure.data.GpsFilter
import com.renvenor.routemeasure.data.GpsFilterConstants.METERS_TO_MILES
import com.renvenor.routemeasure.data.MarkCoordinateResolver
import com.renvenor.routemeasure.data.MarkInterpolatorConstants.SAMPLE_BUFFER_SIZE
import com.renvenor.routemeasure.data.location.FusedLocationSource
import com.renvenor.routemeasure.data.location.LocationSource
import com.renvenor.routemeasure.data.model.LocationSample
import com.renvenor.routemeasure.data.model.MarkCoordinateResolution
import com.renvenor.routemeasure.data.model.MarkDiagnostic
import com.renvenor.routemeasure.data.model.PointType
import com.renvenor.routemeasure.data.model.RoutePoint
import com.renvenor.routemeasure.data.model.Session
import com.renvenor.routemeasure.data.repository.RouteMeasureRepository
import com.renvenor.routemeasure.viewmodel.GpsStatus
import java.time.Instant
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Foreground service that runs while route recording is active.
 *
 * Processes GPS samples in a background coroutine, applies the noise filter,
 * accumulates distances, stores points via RouteMeasureRepository,
 * and keeps the in-memory [RecordingState] in sync so the UI can observe it.
 *
 * Started via [ACTION_START]; stopped by calling stopSelf().
 * Commands are delivered as actions in the Intent delivered to onStartCommand().
 *
 * Lifecycle:
 *   onCreate → acquire repository + location source
 *   onStartCommand(START) → call startForeground(), begin location updates
 *   processLocation → filter → accumulate → persist → update state
 *   onStartCommand(MARK) → create MARK point with replicated totals
 *   onStartCommand(UNDO) → delete last MARK, recalculate segment and mark number
 *   onStartCommand(FINISH) → create FINISH point, [stopForeground], stopSelf()
 *   onDestroy → stop location updates
 */
class RecordingService : Service() {

    companion object {
        const val ACTION_START = "com.renvenor.routemeasure.action.START"
        const val ACTION_MARK = "com.renvenor.routemeasure.action.MARK"
        const val ACTION_UNDO = "com.renvenor.routemeasure.action.UNDO"
        const val ACTION_FINISH = "com.renvenor.routemeasure.action.FINISH"
        const val ACTION_RESUME = "com.renvenor.routemeasure.action.RESUME"

        const val EXTRA_LATITUDE = "latitude"
        const val EXTRA_LONGITUDE = "longitude"
        const val EXTRA_ACCURACY = "accuracy"
        const val EXTRA_SPEED = "speed"
        const val EXTRA_BEARING = "bearing"
        const val EXTRA_TIMESTAMP = "timestamp"
        const val EXTRA_IS_MOCK = "is_mock"
        const val EXTRA_ELAPSED_REALTIME_NANOS = "elapsed_realtime_nanos"
        const val EXTRA_SESSION_ID = "session_id"
        const val EXTRA_MARK_TIMESTAMP = "mark_timestamp"
        const val EXTRA_MARK_ELAPSED_REALTIME_NANOS = "mark_elapsed_realtime_nanos"
        const val EXTRA_FINISH_TIMESTAMP = "finish_timestamp"
        const val EXTRA_FINISH_ELAPSED_REALTIME_NANOS = "finish_elapsed_realtime_nanos"

        private const val CHANNEL_ID = "route_measure_recording"
        private const val NOTIFICATION_ID = 1

        /**
         * Tracks whether the service is currently alive (between onCreate and onDestroy).
         */
        @Volatile
        var isRunning = false

        /**
         * Build an Intent for starting a recording with an initial fix.
         * Avoids requiring callers to interact with the Bundle directly.
         */
        fun startIntent(context: Context, sample: LocationSample): Intent {
            return Intent(context, RecordingService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_LATITUDE, sample.latitude)
                putExtra(EXTRA_LONGITUDE, sample.longitude)
                // A null accuracy travels as NaN and comes back as null in sampleFromIntent. A
                // null speed is sent as 0f, so it arrives as 0 rather than null.
                putExtra(EXTRA_ACCURACY, sample.accuracyMeters ?: Float.NaN)
                putExtra(EXTRA_SPEED, sample.speedMetersPerSecond ?: 0f)
                putExtra(EXTRA_BEARING, sample.bearingDegrees ?: Float.NaN)
                putExtra(EXTRA_TIMESTAMP, sample.timestamp.toEpochMilli())
                putExtra(EXTRA_ELAPSED_REALTIME_NANOS, sample.elapsedRealtimeNanos)
                putExtra(EXTRA_IS_MOCK, sample.isMock)
            }
        }
    }

    private lateinit var repository: RouteMeasureRepository
    private lateinit var locationSource: LocationSource
    private lateinit var notificationManager: NotificationManager

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. IO suits the
     * repository calls.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    private val recordingMutex = Mutex()

    // ── Service-internal (non-UI) recording state ─────────────────────────────
    @Volatile private var activeSessionId: Long? = null
    @Volatile private var totalDistance = 0.0
    @Volatile private var segmentDistance = 0.0
    @Volatile private var currentSpeedMetersPerSecond = 0.0
    @Volatile private var nextMarkNumber = 1
    @Volatile private var lastAcceptedSample: LocationSample? = null
    @Volatile private var lastLocationSample: LocationSample? = null
    @Volatile private var isRecording = false
    @Volatile private var resumePending = false
    @Volatile private var nextPointId = 0L
    private val acceptedSampleBuffer = Collections.synchronizedList(mutableListOf<LocationSample>())
    private val pendingMarks = Collections.synchronizedList(mutableListOf<PendingMark>())

    /**
     * Local binder so activities can bind to this service directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): RecordingService = this@RecordingService
    }

    private val binder = LocalBinder()

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        repository = RouteMeasureRepository(applicationContext)
        locationSource = FusedLocationSource(applicationContext)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val sample = sampleFromIntent(intent)
                if (sample != null) {
                    startRecording(sample)
                } else {
                    // Stops only if no newer start request has arrived since this one.
                    stopSelf(startId)
                }
            }
            ACTION_MARK -> {
                // 0 means the extra was absent. markLocked then uses the current wall-clock and
                // elapsed time.
                val pressTimestamp = intent.getLongExtra(EXTRA_MARK_TIMESTAMP, 0L)
                val pressElapsedNanos = intent.getLongExtra(EXTRA_MARK_ELAPSED_REALTIME_NANOS, 0L)
                mark(
                    pressTimestamp = if (pressTimestamp != 0L) Instant.ofEpochMilli(pressTimestamp) else null,
                    pressElapsedNanos = if (pressElapsedNanos != 0L) pressElapsedNanos else null
                )
            }
            ACTION_UNDO -> undoLastMark()
            ACTION_FINISH -> {
                val pressTimestamp = intent.getLongExtra(EXTRA_FINISH_TIMESTAMP, 0L)
                val pressElapsedNanos = intent.getLongExtra(EXTRA_FINISH_ELAPSED_REALTIME_NANOS, 0L)
                finish(
                    pressTimestamp = if (pressTimestamp != 0L) Instant.ofEpochMilli(pressTimestamp) else null,
                    pressElapsedNanos = if (pressElapsedNanos != 0L) pressElapsedNanos else null
                )
            }
            ACTION_RESUME -> {
                // Without a session id, a resume intent is ignored.
                val sessionId = intent.getLongExtra(EXTRA_SESSION_ID, -1L)
                if (sessionId != -1L) {
                    resumeRecording(sessionId)
                }
            }
        }
        // After a restart, Android may redeliver a null intent. That matches no branch, so nothing
        // happens.
        return START_STICKY
    }

    private fun startRecording(startSample: LocationSample) {
        // Called synchronously, before the coroutine, so entering the foreground never waits on
        // the mutex or database work.
        startForeground(NOTIFICATION_ID, buildNotification())
        serviceScope.launch {
            // Every state change runs under recordingMutex, so commands and location samples are
            // applied one at a time, in the order they obtain the lock.
            recordingMutex.withLock {
                startRecordingLocked(startSample)
            }
        }
    }

    private suspend fun startRecordingLocked(startSample: LocationSample) {
        // Reset state for the new session.
        activeSessionId = null
        totalDistance = 0.0
        segmentDistance = 0.0
        currentSpeedMetersPerSecond = 0.0
        nextMarkNumber = 1
        lastAcceptedSample = null
        lastLocationSample = null
        resumePending = false
        acceptedSampleBuffer.clear()
        pendingMarks.clear()
        // Point ids are assigned in memory so a placeholder mark can later be updated under the
        // same id.
        nextPointId = repository.getMaxPointId() + 1

        // Create the session and START point.
        val startTime = Instant.now()
        val startPoint = RoutePoint(
            id = nextPointId++,
            type = PointType.START,
            timestamp = startTime,
            latitude = startSample.latitude,
            longitude = startSample.longitude,
            segmentMiles = 0.0,
            totalMiles = 0.0
        )

        val session = Session(
            id = 0L,
            startTime = startTime,
            totalDistance = 0.0,
            points = listOf(startPoint)
        )

        // Both the session id and isRecording are set before the initial fix is processed, so that
        // fix is filtered, persisted and counted like any other.
        activeSessionId = repository.createSession(session)
        isRecording = true

        // Process the initial fix to establish the baseline.
        processLocationLocked(startSample)

        startLocationUpdates()
        updateState()
    }

    private fun resumeRecording(sessionId: Long) {
        startForeground(NOTIFICATION_ID, buildNotification())
        serviceScope.launch {
            recordingMutex.withLock {
                resumeRecordingLocked(sessionId)
            }
        }
    }

    private suspend fun resumeRecordingLocked(sessionId: Long) {
        val session = repository.getSession(sessionId) ?: run {
            // An unknown session ends the service, even though it already entered the foreground.
            stopSelf()
            return
        }

        activeSessionId = sessionId
        // Seed totalDistance from the persisted session.
        totalDistance = session.totalDistance
        // The first accepted sample after resuming adds no distance, so the gap
        // between the last persisted fix and the new one is not counted.
        resumePending = true

        // Reconstruct segmentDistance from the current segment start point
        val currentSegmentStartPoint = session.points.lastOrNull { it.type == PointType.MARK }
            ?: session.points.firstOrNull { it.type == PointType.START }
        // Example: total 3.2 with the last mark at 2.5 gives a segment of 0.7. With no MARK, the
        // START point (total 0.0) is used.
        segmentDistance = if (currentSegmentStartPoint != null) {
            totalDistance - currentSegmentStartPoint.totalMiles
        } else {
            0.0
        }

        // Find the next mark number based on the marks recorded
        nextMarkNumber = (session.points.filter { it.type == PointType.MARK }.maxOfOrNull { it.markNumber ?: 0 } ?: 0) + 1
        
        // Point ids are unique over all sessions, as at start: the highest stored id plus one.
        nextPointId = repository.getMaxPointId() + 1

        // Restore buffers and pending marks from persisted data
        acceptedSampleBuffer.clear()
        pendingMarks.clear()
        
        acceptedSampleBuffer.addAll(repository.getRecentAcceptedSamples(sessionId, SAMPLE_BUFFER_SIZE))
        // Restoring the last accepted fix lets MARK be enabled right after a resume, without
        // waiting for a new sample.
        lastAcceptedSample = acceptedSampleBuffer.lastOrNull()
        lastLocationSample = lastAcceptedSample

        // Marks still flagged pending are finalized on the next accepted sample, or when the route
        // finishes.
        pendingMarks.addAll(
            session.points
                .filter { it.isPending }
                .mapNotNull { it.toPendingMark(sessionId) }
        )

        isRecording = true
        startLocationUpdates()
        updateState()
    }

    private fun startLocationUpdates() {
        locationSource.start { sample ->
            processLocation(sample)
        }
    }

    private fun processLocation(sample: LocationSample) {
        serviceScope.launch {
            recordingMutex.withLock {
                processLocationLocked(sample)
            }
        }
    }

    private suspend fun processLocationLocked(sample: LocationSample) {
        // Updated for every sample, accepted or not. FINISH falls back to it when there is no
        // accepted fix.
        lastLocationSample = sample
        val accuracy = sample.accuracyMeters
        // Only a finite accuracy counts as a fix. A null, NaN or infinite accuracy shows as
        // Searching.
        val newStatus = if (accuracy != null && !accuracy.isInfinite() && !accuracy.isNaN()) {
            GpsStatus.Fixed(accuracy)
        } else {
            GpsStatus.Searching
        }
        // Outside a recording, only the GPS status is published. Nothing is filtered, counted or
        // stored.
        if (!isRecording) {
            updateState(status = newStatus)
            return
        }

        val prev = lastAcceptedSample
        val filterResult = GpsFilter.evaluate(prev, sample)

        when (filterResult) {
            is FilterResult.Accepted -> {
                lastAcceptedSample = sample
                addToAcceptedSampleBuffer(sample)
                currentSpeedMetersPerSecond = computeWindowSpeed()
                activeSessionId?.let { repository.insertLocationSample(it, sample, accepted = true) }

                // On the first accepted sample after a resume, use a delta of 0.0
                // so the gap to the last persisted fix is not counted as distance.
                // Also clear resumePending so subsequent samples count normally.
                val delta = if (resumePending) {
                    resumePending = false
                    0.0
                } else {
                    filterResult.deltaMiles
                }

                totalDistance += delta
                segmentDistance += delta

                // Persist the running total.
                val sessionId = activeSessionId ?: run {
                    updateState(status = newStatus)
                    return
                }
                // The total is persisted before pending marks are finalized, and the buffer they
                // resolve against already holds this sample.
                repository.updateSessionTotal(sessionId, totalDistance)

                finalizePendingMarks(sessionId)
                updateState(status = newStatus)
            }

            else -> {
                // Rejected sample — store as raw location only, don't count distance.
                activeSessionId?.let { repository.insertLocationSample(it, sample, accepted = false) }
                updateState(status = newStatus)
            }
        }
    }

    private fun addToAcceptedSampleBuffer(sample: LocationSample) {
        synchronized(acceptedSampleBuffer) {
            acceptedSampleBuffer.add(sample)
            // Keeps at most the 20 newest samples, matching the 20 samples restored on resume.
            while (acceptedSampleBuffer.size > SAMPLE_BUFFER_SIZE) {
                acceptedSampleBuffer.removeAt(0)
            }
        }
    }

    /**
     * Speed is the straight-line distance between the first and last of the newest five accepted
     * samples, divided by their elapsed time. Example: 60 m over 4 s gives 15 m/s. Curves within
     * the window are not counted.
     */
    private fun computeWindowSpeed(): Double {
        val snapshot = synchronized(acceptedSampleBuffer) {
            if (acceptedSampleBuffer.size < 2) return 0.0
            val windowSize = minOf(acceptedSampleBuffer.size, 5)
            acceptedSampleBuffer.takeLast(windowSize)
        }
        if (snapshot.size < 2) return 0.0
        val first = snapshot.first()
        val last = snapshot.last()
        val dtSeconds = (last.elapsedRealtimeNanos - first.elapsedRealtimeNanos) / 1_000_000_000.0
        // A zero or negative interval, such as equal clock readings, reports 0 instead of dividing
        // by it.
        if (dtSeconds <= 0.0) return 0.0
        val distMeters = GpsFilter.distanceMeters(
            first.latitude, first.longitude,
            last.latitude, last.longitude
        )
        return distMeters / dtSeconds
    }

    private fun mark(pressTimestamp: Instant? = null, pressElapsedNanos: Long? = null) {
        serviceScope.launch {
            recordingMutex.withLock {
                markLocked(pressTimestamp, pressElapsedNanos)
            }
        }
    }

    /**
     * Segment and total are captured now, but the coordinate is resolved later, once a sample at
     * or after the press is buffered. The placeholder row is written immediately so a resume can
     * rebuild the pending mark.
     */
    private suspend fun markLocked(pressTimestamp: Instant? = null, pressElapsedNanos: Long? = null) {
        if (!isRecording) return
        val sessionId = activeSessionId ?: return
        // No mark without an accepted fix.
        val lastFix = lastAcceptedSample ?: return
        
        val pressTs = pressTimestamp ?: Instant.now()
        val pressElapsed = pressElapsedNanos ?: SystemClock.elapsedRealtimeNanos()
        
        val markNumber = nextMarkNumber
        val currentSegment = segmentDistance
        val currentTotal = totalDistance
        
        // Example: pressed at 10_000_000_000 ns and handled at 10_250_000_000 ns gives 250 ms.
        // When no press time was supplied, pressElapsed is "now", so the result is about 0.
        val serviceLatencyMs = (SystemClock.elapsedRealtimeNanos() - pressElapsed) / 1_000_000L

        val pendingMark = PendingMark(
            id = nextPointId++,
            markNumber = markNumber,
            pressInstant = pressTs,
            pressElapsedNanos = pressElapsed,
            segmentMiles = currentSegment,
            totalMiles = currentTotal,
            fallbackLatitude = lastFix.latitude,
            fallbackLongitude = lastFix.longitude,
            serviceLatencyMs = serviceLatencyMs
        )

        val placeholderPoint = pendingMark.toPlaceholderRoutePoint(sessionId)
        repository.addRoutePoint(sessionId, placeholderPoint)
        synchronized(pendingMarks) {
            pendingMarks.add(pendingMark)
        }

        // Reset segment counters for next mark.
        nextMarkNumber++
        segmentDistance = 0.0

        updateState()
    }

    private fun undoLastMark() {
        serviceScope.launch {
            recordingMutex.withLock {
                undoLastMarkLocked()
            }
        }
    }

    private suspend fun undoLastMarkLocked() {
        if (!isRecording) return
        val sessionId = activeSessionId ?: return

        // Drop the most recent pending mark of this session.
        synchronized(pendingMarks) {
            pendingMarks.findLast { it.sessionId == sessionId }?.let {
                pendingMarks.remove(it)
            }
        }

        // Delete the last MARK from the database.
        repository.deleteLastMark(sessionId)

        // Recompute segment distance and mark number from persisted points.
        val points = repository.getPoints(sessionId)
        val segmentStartPoint = points.lastOrNull { it.type == PointType.MARK }
            ?: points.firstOrNull { it.type == PointType.START }

        // The distance since the removed mark rejoins the current segment. Example: previous mark
        // at 1.0, undone mark at 1.8, total 2.3 gives a segment of 1.3.
        segmentDistance = if (segmentStartPoint != null) {
            totalDistance - segmentStartPoint.totalMiles
        } else {
            0.0
        }

        nextMarkNumber = (points.filter { it.type == PointType.MARK }.maxOfOrNull { it.markNumber ?: 0 } ?: 0) + 1

        updateState()
    }

    private fun finish(pressTimestamp: Instant? = null, pressElapsedNanos: Long? = null) {
        serviceScope.launch {
            recordingMutex.withLock {
                finishLocked(pressTimestamp, pressElapsedNanos)
            }
        }
    }

    private suspend fun finishLocked(pressTimestamp: Instant? = null, pressElapsedNanos: Long? = null) {
        if (!isRecording) return
        val sessionId = activeSessionId ?: return

        val pressTs = pressTimestamp ?: Instant.now()
        val pressElapsed = pressElapsedNanos ?: SystemClock.elapsedRealtimeNanos()

        // Finalize any pending marks that haven't been finalized yet before resolving finish coordinate
        finalizePendingMarks(sessionId, forceFinalize = true)

        val bufferSnapshot = synchronized(acceptedSampleBuffer) { ArrayList(acceptedSampleBuffer) }
        
        val resolution = try {
            MarkCoordinateResolver.resolve(
                pressElapsedNanos = pressElapsed,
                pressTimestamp = pressTs,
                buffer = bufferSnapshot
            )
        } catch (e: IllegalArgumentException) {
            val fallback = lastAcceptedSample ?: lastLocationSample
            MarkCoordinateResolution(
                latitude = fallback?.latitude ?: 35.0,
                longitude = fallback?.longitude ?: -80.0,
                coordinateSource = if (fallback != null) "ACCEPTED_SAMPLE" else "FALLBACK",
                markPressTimestamp = pressTs,
                prevSampleTimestamp = null,
                nextSampleTimestamp = null,
                interpolationTimeDeltaMs = null
            )
        }

        // Calculate distance from last accepted sample to resolved point unless the coordinate is a fallback
        val lastFix = lastAcceptedSample
        // A FALLBACK coordinate adds no distance, so the total is never extended toward a point
        // that came from no sample.
        val segmentToFinish = if (lastFix != null && resolution.coordinateSource != "FALLBACK") {
            val meters = GpsFilter.distanceMeters(
                lat1 = lastFix.latitude,
                lon1 = lastFix.longitude,
                lat2 = resolution.latitude,
                lon2 = resolution.longitude
            )
            // Converts meters to miles: 1609.344 m gives 1.0 and 100 m gives about 0.0621.
            meters * METERS_TO_MILES
        } else {
            0.0
        }

        val finishPoint = RoutePoint(
            id = nextPointId++,
            type = PointType.FINISH,
            timestamp = pressTs,
            latitude = resolution.latitude,
            longitude = resolution.longitude,
            segmentMiles = segmentDistance + segmentToFinish,
            totalMiles = totalDistance + segmentToFinish,
            coordinateSource = resolution.coordinateSource,
            markPressTimestamp = resolution.markPressTimestamp,
            markPressElapsedRealtimeNanos = pressElapsed,
            prevSampleTimestamp = resolution.prevSampleTimestamp,
            nextSampleTimestamp = resolution.nextSampleTimestamp,
            interpolationTimeDeltaMs = resolution.interpolationTimeDeltaMs,
            isPending = false
        )

        // Write FINISH and mark session completed in database.
        repository.finishSession(sessionId, finishPoint)

        // Clear in-memory state.
        stopRecordingAndService()
    }

    private fun stopRecordingAndService() {
        // isRecording must be false before updateState, or updateNotification would re-post the
        // notification that stopForeground is about to remove.
        isRecording = false
        activeSessionId = null
        totalDistance = 0.0
        segmentDistance = 0.0
        locationSource.stop()
        
        // Publish the stopped state.
        updateState()

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Push the current service-internal state into [RecordingStateHolder] so
     * the UI can observe changes.
     *
     * [status] is passed explicitly by the caller so the state snapshot is
     * accurate at the time of the call; defaults to the GPS status currently
     * held in [RecordingStateHolder].
     */
    private fun updateState(status: GpsStatus? = null) {
        // A null status keeps the one already published.
        val gpsStatus = status ?: RecordingStateHolder.state.value.gpsStatus
        val isMarkEnabled = isRecording && lastAcceptedSample != null
        RecordingStateHolder.set { current ->
            current.copy(
                isRecording = isRecording,
                sessionId = activeSessionId,
                totalDistance = totalDistance,
                segmentDistance = segmentDistance,
                gpsStatus = gpsStatus,
                isMarkEnabled = isMarkEnabled,
                markDiagnostics = current.markDiagnostics,
                currentSpeedMetersPerSecond = currentSpeedMetersPerSecond
            )
        }
        if (isRecording) {
            updateNotification()
        }
    }

    // ── Notification ──────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.recording_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.recording_channel_description)
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val launchIntent = Intent(applicationContext, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val launchPendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(getString(R.string.recording_notification_title))
            .setContentText(getString(R.string.recording_notification_text, totalDistance))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(launchPendingIntent)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification() {
        val notification = buildNotification()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * A pending mark becomes eligible once the newest buffered accepted sample is at or after its
     * press time. With an empty buffer, latestTs is Long.MIN_VALUE and nothing qualifies unless
     * forceFinalize is set.
     */
    private suspend fun finalizePendingMarks(sessionId: Long, forceFinalize: Boolean = false) {
        val bufferSnapshot = synchronized(acceptedSampleBuffer) { ArrayList(acceptedSampleBuffer) }
        
        val toFinalize: List<PendingMark>
        synchronized(pendingMarks) {
            val latestTs = bufferSnapshot.lastOrNull()?.elapsedRealtimeNanos ?: Long.MIN_VALUE
            
            // Collect pending marks that are eligible for finalization
            val eligible = pendingMarks.filter { pending ->
                if (pending.sessionId != sessionId) return@filter false
                
                if (forceFinalize) {
                    true
                } else {
                    pending.pressElapsedNanos <= latestTs
                }
            }
            
            toFinalize = eligible.toList()
            // Eligible marks leave the list while the lock is held, before the database work, so a
            // concurrent pass cannot finalize the same mark twice.
            pendingMarks.removeAll(eligible)
        }
        
        if (toFinalize.isEmpty()) return

        for (pending in toFinalize) {
            val resolution = try {
                MarkCoordinateResolver.resolve(
                    pressElapsedNanos = pending.pressElapsedNanos,
                    pressTimestamp = pending.pressInstant,
                    buffer = bufferSnapshot
                )
            } catch (e: IllegalArgumentException) {
                MarkCoordinateResolution(
                    latitude = pending.fallbackLatitude,
                    longitude = pending.fallbackLongitude,
                    coordinateSource = "FALLBACK",
                    markPressTimestamp = pending.pressInstant,
                    prevSampleTimestamp = null,
                    nextSampleTimestamp = null,
                    interpolationTimeDeltaMs = null
                )
            }

            val finalPoint = RoutePoint(
                id = pending.id,
                type = PointType.MARK,
                markNumber = pending.markNumber,
                timestamp = pending.pressInstant,
                latitude = resolution.latitude,
                longitude = resolution.longitude,
                segmentMiles = pending.segmentMiles,
                totalMiles = pending.totalMiles,
                coordinateSource = resolution.coordinateSource,
                markPressTimestamp = resolution.markPressTimestamp,
                markPressElapsedRealtimeNanos = pending.pressElapsedNanos,
                prevSampleTimestamp = resolution.prevSampleTimestamp,
                nextSampleTimestamp = resolution.nextSampleTimestamp,
                interpolationTimeDeltaMs = resolution.interpolationTimeDeltaMs,
                isPending = false
            )

            // Update the point in the database; if no row was updated, keep the mark pending
            val updated = repository.updateRoutePoint(sessionId, finalPoint)
            // When no row matches the id, the mark goes back into pendingMarks and is retried on
            // the next accepted sample.
            if (updated == 0) {
                synchronized(pendingMarks) {
                    pendingMarks.add(pending)
                }
                continue
            }

            // Diagnostics are recorded only for marks whose row was actually updated.
            addMarkDiagnostic(
                markNumber = pending.markNumber,
                coordinateSource = resolution.coordinateSource,
                pressTimestamp = pending.pressInstant,
                latitude = resolution.latitude,
                longitude = resolution.longitude,
                prevSampleTimestamp = resolution.prevSampleTimestamp,
                nextSampleTimestamp = resolution.nextSampleTimestamp,
                interpolationTimeDeltaMs = resolution.interpolationTimeDeltaMs,
                serviceLatencyMs = pending.serviceLatencyMs
            )
        }
    }

    private fun addMarkDiagnostic(
        markNumber: Int,
        coordinateSource: String,
        pressTimestamp: Instant,
        latitude: Double,
        longitude: Double,
        prevSampleTimestamp: Instant?,
        nextSampleTimestamp: Instant?,
        interpolationTimeDeltaMs: Long?,
        serviceLatencyMs: Long? = null
    ) {
        RecordingStateHolder.set { current ->
            current.copy(
                markDiagnostics = current.markDiagnostics + MarkDiagnostic(
                    markNumber = markNumber,
                    coordinateSource = coordinateSource,
                    markPressTimestamp = pressTimestamp,
                    latitude = latitude,
                    longitude = longitude,
                    prevSampleTimestamp = prevSampleTimestamp,
                    nextSampleTimestamp = nextSampleTimestamp,
                    interpolationTimeDeltaMs = interpolationTimeDeltaMs,
                    serviceLatencyMs = serviceLatencyMs
                )
            )
        }
    }

    // ── Intent extraction ─────────────────────────────────────────────────────

    private fun sampleFromIntent(intent: Intent): LocationSample? {
        val lat = intent.getDoubleExtra(EXTRA_LATITUDE, Double.NaN)
        val lon = intent.getDoubleExtra(EXTRA_LONGITUDE, Double.NaN)
        val accuracy = intent.getFloatExtra(EXTRA_ACCURACY, Float.NaN)
        val speed = intent.getFloatExtra(EXTRA_SPEED, Float.NaN)
        val bearing = intent.getFloatExtra(EXTRA_BEARING, Float.NaN)
        val timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L)
        // A missing elapsed-time extra falls back to the epoch milliseconds scaled to nanoseconds,
        // e.g. 1_500 ms becomes 1_500_000_000 ns.
        val elapsedNanos = intent.getLongExtra(EXTRA_ELAPSED_REALTIME_NANOS, timestamp * 1_000_000L)
        val isMock = intent.getBooleanExtra(EXTRA_IS_MOCK, false)

        // A zero timestamp counts as missing. Without a position and time there is no usable start
        // fix, and ACTION_START stops the service instead.
        if (lat.isNaN() || lon.isNaN() || timestamp == 0L) return null

        return LocationSample(
            timestamp = Instant.ofEpochMilli(timestamp),
            latitude = lat,
            longitude = lon,
            accuracyMeters = if (accuracy.isNaN()) null else accuracy,
            speedMetersPerSecond = if (speed.isNaN()) null else speed,
            bearingDegrees = if (bearing.isNaN()) null else bearing,
            elapsedRealtimeNanos = elapsedNanos,
            isMock = isMock
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        locationSource.stop()
        // Also cancels coroutines still queued on the mutex.
        serviceJob.cancel()
    }
}
