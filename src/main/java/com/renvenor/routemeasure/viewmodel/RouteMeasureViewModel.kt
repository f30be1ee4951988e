/*
 * Connects the UI to a foreground RecordingService and to a local location source. While not
 * recording, its own location stream sets GPS status, speed and a rolling diagnostics list. While
 * recording, each RecordingStateHolder emission replaces distances, status, speed and mark state,
 * and local samples only update speed and diagnostics. Start, resume, mark, undo and finish are
 * sent to the service as intents, while reads, deletes and export go through the repository.
 * updateDerivedState must run after any change to GPS status, the last sample or the recording
 * flag, or isStartEnabled goes stale.
 */
package com.renvenor.routemeasure.viewmodel

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvenor.routemeasure.data.FilterResult
import com.renvenor.routemeasure.data.GpsFilter
import com.renvenor.routemeasure.data.GpsFilterConstants.START_ACCURACY_THRESHOLD_METERS
import com.renvenor.routemeasure.data.export.CsvExporter
import com.renvenor.routemeasure.data.location.FusedLocationSource
import com.renvenor.routemeasure.data.location.LocationSource
import com.renvenor.routemeasure.data.model.LocationSample
import com.renvenor.routemeasure.data.model.MarkDiagnostic
import com.renvenor.routemeasure.data.model.MeasurementUnit
import com.renvenor.routemeasure.data.model.ProcessedGpsSample
import com.renvenor.routemeasure.data.model.Session
import com.renvenor.routemeasure.data.repository.RouteMeasureRepository
import com.renvenor.routemeasure.data.settings.SettingsStore
import com.renvenor.routemeasure.service.RecordingService
import com.renvenor.routemeasure.service.RecordingStateHolder
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

class RouteMeasureViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RouteMeasureRepository(application)
    private val settingsStore = SettingsStore(application)
    private val fusedLocationSource: LocationSource = FusedLocationSource(application)

    /**
     * Wall-clock and monotonic times of the latest mark and finish presses, attached as intent
     * extras to the next mark or finish command. The finish pair is held from recordFinishPress
     * until finish or clearFinishPress resets it.
     */
    private var pendingMarkPressInstant: Instant? = null
    private var pendingMarkPressElapsedNanos: Long? = null
    private var pendingFinishPressInstant: Instant? = null
    private var pendingFinishPressElapsedNanos: Long? = null

    val sessions = repository.observeSessions()

    private val _activeSession = MutableStateFlow<Session?>(null)
    val activeSession: StateFlow<Session?> = _activeSession.asStateFlow()

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _totalDistance = MutableStateFlow(0.0)
    val totalDistance: StateFlow<Double> = _totalDistance.asStateFlow()

    private val _segmentDistance = MutableStateFlow(0.0)
    val segmentDistance: StateFlow<Double> = _segmentDistance.asStateFlow()

    private val _gpsStatus = MutableStateFlow<GpsStatus>(GpsStatus.Searching)
    val gpsStatus: StateFlow<GpsStatus> = _gpsStatus.asStateFlow()

    private val _currentSpeed = MutableStateFlow(0.0)
    val currentSpeed: StateFlow<Double> = _currentSpeed.asStateFlow()

    /**
     * Read straight from settingsStore, so setMeasurementUnit changes it without this class
     * writing any state.
     */
    val measurementUnit: StateFlow<MeasurementUnit> = settingsStore.unit

    private val _keepScreenOn = MutableStateFlow(true)
    val keepScreenOn: StateFlow<Boolean> = _keepScreenOn.asStateFlow()

    private val _isStartEnabled = MutableStateFlow(false)
    val isStartEnabled: StateFlow<Boolean> = _isStartEnabled.asStateFlow()

    private val _isMarkEnabled = MutableStateFlow(false)
    val isMarkEnabled: StateFlow<Boolean> = _isMarkEnabled.asStateFlow()

    private val _lastMarkName = MutableStateFlow<String?>(null)
    val lastMarkName: StateFlow<String?> = _lastMarkName.asStateFlow()

    private val _unfinishedSession = MutableStateFlow<Session?>(null)
    val unfinishedSession: StateFlow<Session?> = _unfinishedSession.asStateFlow()

    /**
     * With no replay, an intent emitted while nothing collects is lost; the one-slot buffer lets
     * emit return without waiting on a collector that is still busy with the previous intent.
     */
    private val _shareIntent = MutableSharedFlow<Intent>(extraBufferCapacity = 1)
    val shareIntent: SharedFlow<Intent> = _shareIntent.asSharedFlow()

    // Internal tracking
    private val _lastLocationSample = MutableStateFlow<LocationSample?>(null)
    /**
     * Reference point for the next GpsFilter.evaluate call; only accepted samples replace it, so a
     * rejected sample never becomes the baseline.
     */
    private val _lastAcceptedSample = MutableStateFlow<LocationSample?>(null)

    // Debug diagnostics
    private val _diagnostics = MutableStateFlow<List<ProcessedGpsSample>>(emptyList())
    /**
     * Holds at most the 200 newest entries; processLocation trims it on each sample.
     */
    val diagnostics: StateFlow<List<ProcessedGpsSample>> = _diagnostics.asStateFlow()

    private val _markDiagnostics = MutableStateFlow<List<MarkDiagnostic>>(emptyList())
    val markDiagnostics: StateFlow<List<MarkDiagnostic>> = _markDiagnostics.asStateFlow()

    /**
     * Service-state collection starts first so a recording already in progress is reflected; the
     * unfinished session is looked up separately in case no recording is running.
     */
    init {
        collectRecordingState()
        viewModelScope.launch {
            _unfinishedSession.value = repository.getActiveSession()
        }

        if (hasLocationPermission()) {
            startLocationUpdates()
        } else {
            _gpsStatus.value = GpsStatus.PermissionDenied
            updateDerivedState()
        }
    }

    private fun collectRecordingState() {
        viewModelScope.launch {
            // Every emission overwrites the mirrored fields, so while recording the service's
            // values replace anything processLocation wrote to status or speed.
            RecordingStateHolder.state.collect { state ->
                _isRecording.value = state.isRecording
                _totalDistance.value = state.totalDistance
                _segmentDistance.value = state.segmentDistance
                _gpsStatus.value = state.gpsStatus
                _currentSpeed.value = state.currentSpeedMetersPerSecond
                _isMarkEnabled.value = state.isMarkEnabled
                _markDiagnostics.value = state.markDiagnostics

                // A running session is never offered for resume, so unfinishedSession is cleared;
                // once recording stops it is re-read so a session still active in the repository
                // reappears.
                if (state.isRecording) {
                    state.sessionId?.let {
                        _activeSession.value = repository.getSession(it)
                    } ?: run {
                        _activeSession.value = null
                    }
                    _unfinishedSession.value = null
                } else {
                    _activeSession.value = null
                    _unfinishedSession.value = repository.getActiveSession()
                }
                updateDerivedState()
            }
        }
    }

    private fun hasLocationPermission(): Boolean {
        // Either fine or coarse location is enough to count as permitted.
        return ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
               ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun hasNotificationPermission(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions need no
        // grant, so true is returned.
        return if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    fun startLocationUpdates() {
        if (!hasLocationPermission()) {
            _gpsStatus.value = GpsStatus.PermissionDenied
            updateDerivedState()
            return
        }

        // The source is still started when location is off. Turning location back on resets a
        // PermissionDenied or LocationDisabled status to Searching, while a Fixed status is kept
        // as is.
        if (!isLocationEnabled()) {
            _gpsStatus.value = GpsStatus.LocationDisabled
            updateDerivedState()
        } else if (_gpsStatus.value is GpsStatus.PermissionDenied || _gpsStatus.value is GpsStatus.LocationDisabled) {
            _gpsStatus.value = GpsStatus.Searching
        }

        fusedLocationSource.start { sample ->
            processLocation(sample)
        }
        updateDerivedState()
    }

    fun stopLocationUpdates() {
        fusedLocationSource.stop()
    }

    fun onPermissionGranted() {
        startLocationUpdates()
    }

    fun onPermissionDenied() {
        _gpsStatus.value = GpsStatus.PermissionDenied
        // Stops the source as well, so no sample can later overwrite the PermissionDenied status.
        stopLocationUpdates()
        updateDerivedState()
    }

    private fun isLocationEnabled(): Boolean {
        val locationManager = getApplication<Application>().getSystemService(LocationManager::class.java)
        // A missing LocationManager counts as disabled; either the GPS or the network provider
        // being on is enough.
        return locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
               locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
    }

    private fun processLocation(sample: LocationSample) {
        _lastLocationSample.value = sample
        
        // Outside recording, status follows each raw sample: finite accuracy 8.0 gives Fixed(8.0),
        // while null, NaN or infinite accuracy gives Searching, even after an earlier fix.
        if (!_isRecording.value) {
            // Initial Fix tracking
            sample.accuracyMeters?.let {
                if (!it.isInfinite() && !it.isNaN()) {
                    _gpsStatus.value = GpsStatus.Fixed(it)
                } else {
                    _gpsStatus.value = GpsStatus.Searching
                }
            } ?: run {
                _gpsStatus.value = GpsStatus.Searching
            }

            // Update current speed and diagnostics locally outside of service
            val filterResult = GpsFilter.evaluate(_lastAcceptedSample.value, sample)
            if (filterResult is FilterResult.Accepted) {
                _lastAcceptedSample.value = sample
                _currentSpeed.value = filterResult.speedMetersPerSecond
            }
            
            // Outside recording the entry's total is 0.0. Adding the 201st entry drops the oldest,
            // keeping 200.
            _diagnostics.value = (
                _diagnostics.value + ProcessedGpsSample(
                    sample = sample,
                    result = filterResult,
                    totalMiles = 0.0
                )
            ).takeLast(200)
            // Only this branch recomputes start state; while recording, the collector's own
            // updateDerivedState call keeps start disabled.
            updateDerivedState()
        } else {
            // Speed tracking while recording
            val filterResult = GpsFilter.evaluate(_lastAcceptedSample.value, sample)
            if (filterResult is FilterResult.Accepted) {
                _lastAcceptedSample.value = sample
                _currentSpeed.value = filterResult.speedMetersPerSecond
            }

            _diagnostics.value = (
                _diagnostics.value + ProcessedGpsSample(
                    sample = sample,
                    result = filterResult,
                    totalMiles = _totalDistance.value
                )
            ).takeLast(200)
        }
    }

    private fun updateDerivedState() {
        val currentStatus = _gpsStatus.value
        // Start needs a Fixed status within START_ACCURACY_THRESHOLD_METERS, a sample on hand and
        // no recording. With a threshold of 10, Fixed(12.0) keeps start disabled and Fixed(9.5)
        // enables it.
        val isFixed = currentStatus is GpsStatus.Fixed && currentStatus.accuracyMeters <= START_ACCURACY_THRESHOLD_METERS
        
        _isStartEnabled.value = isFixed && _lastLocationSample.value != null && !_isRecording.value
    }

    fun startRecording() {
        // Does nothing before the first sample arrives; the latest raw sample, accepted or not, is
        // passed to the service as the starting point.
        val sample = _lastLocationSample.value ?: return
        
        val intent = RecordingService.startIntent(getApplication(), sample)
        ContextCompat.startForegroundService(getApplication(), intent)
    }

    fun resumeRecording(sessionId: Long) {
        val intent = Intent(getApplication(), RecordingService::class.java).apply {
            action = RecordingService.ACTION_RESUME
            putExtra(RecordingService.EXTRA_SESSION_ID, sessionId)
        }
        ContextCompat.startForegroundService(getApplication(), intent)
        // Cleared at once rather than waiting for the service to report recording, so the resume
        // prompt disappears immediately.
        _unfinishedSession.value = null
    }

    fun discardUnfinishedSession(sessionId: Long) {
        viewModelScope.launch {
            // The prompt is cleared only after the delete finishes, so it stays visible while the
            // delete runs.
            repository.deleteSession(sessionId)
            _unfinishedSession.value = null
        }
    }

    /**
     * Returns false, sending nothing, while marking is disabled. The service numbers the mark after
     * the active session's highest mark number, and lastMarkName names it so.
     */
    fun mark(): Boolean {
        if (!_isMarkEnabled.value) return false
        // Points marked 1, 2 and 4 give Mark 5; with no loaded session or no marked points the
        // name is Mark 1.
        val markNumber = (_activeSession.value?.points.orEmpty().mapNotNull { it.markNumber }.maxOrNull() ?: 0) + 1
        _lastMarkName.value = "Mark $markNumber"
        pendingMarkPressInstant = Instant.now()
        pendingMarkPressElapsedNanos = SystemClock.elapsedRealtimeNanos()

        val intent = Intent(getApplication(), RecordingService::class.java).apply {
            action = RecordingService.ACTION_MARK
            pendingMarkPressInstant?.let { putExtra(RecordingService.EXTRA_MARK_TIMESTAMP, it.toEpochMilli()) }
            pendingMarkPressElapsedNanos?.let { putExtra(RecordingService.EXTRA_MARK_ELAPSED_REALTIME_NANOS, it) }
        }
        // Sent with plain startService, unlike the start and resume commands, which use
        // startForegroundService.
        getApplication<Application>().startService(intent)
        return true
    }

    fun undoLastMark() {
        val intent = Intent(getApplication(), RecordingService::class.java).apply {
            action = RecordingService.ACTION_UNDO
        }
        getApplication<Application>().startService(intent)
    }

    fun recordFinishPress() {
        pendingFinishPressInstant = Instant.now()
        pendingFinishPressElapsedNanos = SystemClock.elapsedRealtimeNanos()
    }

    fun clearFinishPress() {
        pendingFinishPressInstant = null
        pendingFinishPressElapsedNanos = null
    }

    fun finish(): Long? {
        // Falls back to the holder's id when the session has not been loaded yet. The id is
        // returned right away, before the service has handled the finish.
        val sessionId = _activeSession.value?.id ?: RecordingStateHolder.state.value.sessionId
        val intent = Intent(getApplication(), RecordingService::class.java).apply {
            action = RecordingService.ACTION_FINISH
            pendingFinishPressInstant?.let { putExtra(RecordingService.EXTRA_FINISH_TIMESTAMP, it.toEpochMilli()) }
            pendingFinishPressElapsedNanos?.let { putExtra(RecordingService.EXTRA_FINISH_ELAPSED_REALTIME_NANOS, it) }
        }
        // The press times are already copied into the intent; clearing them means a later finish
        // without a new press sends no press times.
        clearFinishPress()
        getApplication<Application>().startService(intent)
        return sessionId
    }

    fun deleteSession(sessionId: Long?) {
        if (sessionId != null) {
            viewModelScope.launch {
                repository.deleteSession(sessionId)
            }
        }
    }

    fun exportSession(sessionId: Long?) {
        if (sessionId != null) {
            viewModelScope.launch {
                // A missing session ends the export silently, and a null intent from CsvExporter
                // emits nothing. The unit is read when the export runs.
                val session = repository.getSession(sessionId) ?: return@launch
                val intent = CsvExporter.shareCsv(
                    getApplication(),
                    session,
                    measurementUnit.value
                )
                if (intent != null) {
                    _shareIntent.emit(intent)
                }
            }
        }
    }

    fun setMeasurementUnit(unit: MeasurementUnit) {
        settingsStore.setUnit(unit)
    }
    
    suspend fun getSession(sessionId: Long?): Session? {
        return sessionId?.let { repository.getSession(it) }
    }
    
    fun observeSession(sessionId: Long?): Flow<Session?> {
        // A null id yields a flow that emits a single null.
        return sessionId?.let { repository.observeSession(it) } ?: flowOf(null)
    }

    fun toggleKeepScreenOn(enabled: Boolean) {
        _keepScreenOn.value = enabled
    }

    /** Changes the accepted-accuracy threshold of GpsFilter by deltaMeters, down to 1 m. */
    fun adjustGpsAccuracyThreshold(deltaMeters: Float) {
        // The threshold belongs to GpsFilter rather than to this instance, so the change affects
        // every later evaluate call. A threshold of 1.5 with delta -2 becomes max(1.0, -0.5) =
        // 1.0.
        GpsFilter.acceptedAccuracyThresholdMeters = maxOf(1.0, GpsFilter.acceptedAccuracyThresholdMeters + deltaMeters)
    }

    /** Changes the minimum movement of GpsFilter by deltaMeters, down to 0 m. */
    fun adjustGpsMinimumMovement(deltaMeters: Float) {
        // A minimum of 0.5 with delta -1 becomes max(0.0, -0.5) = 0.0.
        GpsFilter.minMovementMeters = maxOf(0.0, GpsFilter.minMovementMeters + deltaMeters)
    }

    fun clearDiagnostics() {
        _diagnostics.value = emptyList()
    }

    // Simulation for development debugging
    fun simulateRoute() {
        viewModelScope.launch {
            // Starts from the last accepted sample, then the last raw one, and only then a fixed
            // mock point.
            val startSample = _lastAcceptedSample.value ?: _lastLocationSample.value ?: LocationSample(
                timestamp = Instant.now(),
                latitude = 35.0,
                longitude = -80.0,
                accuracyMeters = 5f,
                speedMetersPerSecond = 0f,
                isMock = true
            )

            // Generate a few accepted points moving small-ish distance apart
            // (Walking a few meters per second)
            var currentLat = startSample.latitude
            var currentLon = startSample.longitude
            var currentTimestamp = startSample.timestamp
            
            for (i in 1..30) {
                // Earth radius ~6371000 m. 1 degree lat ~ 111 km = 111000 m.
                // 5m separation per second = ~0.0000450 degrees lat
                val stepMeters = 5.0
                // 5 / 6371000 rad is about 0.000045 degrees of latitude. Thirty one-second steps
                // move about 150 m north at an implied 5 m/s.
                val dLat = Math.toDegrees(stepMeters / 6371000.0)
                val nextLat = currentLat + dLat
                
                val nextTimestamp = currentTimestamp.plusSeconds(1)
                
                val sample = LocationSample(
                    timestamp = nextTimestamp,
                    latitude = nextLat,
                    longitude = currentLon,
                    accuracyMeters = 5f,
                    speedMetersPerSecond = 5f,
                    isMock = true
                )
                // Samples go straight into processLocation, so they reach this view model's
                // status, speed and diagnostics but are never sent to RecordingService.
                processLocation(sample)
                
                currentLat = nextLat
                currentTimestamp = nextTimestamp
                // 50 ms per step plays the 30 simulated seconds in about 1.5 real seconds.
                delay(50) // 50ms simulation step
            }
        }
    }

    fun simulateStationary() {
        // Does nothing without any sample; it repeats the same coordinates one second later, so
        // zero movement is fed to the filter.
        val lastAccepted = _lastAcceptedSample.value ?: _lastLocationSample.value ?: return
        val nextTimestamp = lastAccepted.timestamp.plusSeconds(1)
        
        val sample = LocationSample(
            timestamp = nextTimestamp,
            latitude = lastAccepted.latitude, // Exactly the same point
            longitude = lastAccepted.longitude,
            accuracyMeters = 5f,
            speedMetersPerSecond = 0f,
            isMock = true
        )
        processLocation(sample)
    }

    fun simulateImpossibleJump() {
        val lastAccepted = _lastAcceptedSample.value ?: _lastLocationSample.value ?: return
        val nextTimestamp = lastAccepted.timestamp.plusSeconds(1)
        
        // Jump 1000 meters away instantly
        val dLon = Math.toDegrees(1000.0 / (6371000.0 * Math.cos(Math.toRadians(lastAccepted.latitude))))
        val sample = LocationSample(
            timestamp = nextTimestamp,
            latitude = lastAccepted.latitude,
            longitude = lastAccepted.longitude + dLon,
            accuracyMeters = 5f,
            speedMetersPerSecond = 1000f,
            isMock = true
        )
        processLocation(sample)
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the location source when the view model is destroyed. Only the local location
        // source is stopped; no command is sent to RecordingService.
        stopLocationUpdates()
    }
}
