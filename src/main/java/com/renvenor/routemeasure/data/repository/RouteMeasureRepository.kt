/*
 * Converts between stored entity rows and domain models for measurement sessions, their route
 * points and raw location samples, using three DAOs from one shared database instance. Session
 * lists come back without points. Single-session reads load the session row first, then its points
 * in a second query, and return null when the row is missing. Multi-step writes such as
 * createSession and finishSession issue their DAO calls one after another in the order shown.
 */
package com.renvenor.routemeasure.data.repository

import android.content.Context
import com.renvenor.routemeasure.data.local.LocationSampleDao
import com.renvenor.routemeasure.data.local.LocationSampleEntity
import com.renvenor.routemeasure.data.local.RouteMeasureDatabase
import com.renvenor.routemeasure.data.local.RoutePointDao
import com.renvenor.routemeasure.data.local.RoutePointEntity
import com.renvenor.routemeasure.data.local.SessionDao
import com.renvenor.routemeasure.data.local.SessionEntity
import com.renvenor.routemeasure.data.model.LocationSample
import com.renvenor.routemeasure.data.model.RoutePoint
import com.renvenor.routemeasure.data.model.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RouteMeasureRepository(context: Context) {
    private val database = RouteMeasureDatabase.get(context)
    private val sessionDao = database.sessionDao()
    private val pointDao = database.routePointDao()
    private val sampleDao = database.locationSampleDao()

    /**
     * Every session in each emitted list has an empty points list; callers that need points use
     * getSession, observeSession or getPoints.
     */
    fun observeSessions(): Flow<List<Session>> =
        sessionDao.observeAll().map { entities ->
            entities.map { it.toDomain(emptyList()) }
        }

    suspend fun getSessions(): List<Session> =
        sessionDao.getAll().map { it.toDomain(emptyList()) }

    suspend fun getSession(id: Long): Session? {
        val session = sessionDao.getById(id) ?: return null
        val points = pointDao.getForSession(id).map { it.toDomain() }
        return session.toDomain(points)
    }

    /**
     * Points are queried inside map on every emission of the session row, so they reflect the
     * point table at the moment the session flow emits; a null row maps to null without querying
     * points.
     */
    fun observeSession(id: Long): Flow<Session?> =
        sessionDao.observeById(id).map { entity ->
            entity?.let { session ->
                val points = pointDao.getForSession(id).map { it.toDomain() }
                session.toDomain(points)
            }
        }

    /**
     * Which row counts as active is decided by the DAO; this only adds that session's points.
     */
    suspend fun getActiveSession(): Session? {
        val session = sessionDao.getActive() ?: return null
        val points = pointDao.getForSession(session.id).map { it.toDomain() }
        return session.toDomain(points)
    }

    /**
     * The session is inserted first because its returned id becomes the sessionId of every point;
     * toEntity forces the session id to 0, while points keep their own ids.
     */
    suspend fun createSession(session: Session): Long {
        val sessionId = sessionDao.insert(session.toEntity())
        session.points.forEach { point ->
            pointDao.insert(point.toEntity(sessionId))
        }
        return sessionId
    }

    suspend fun addRoutePoint(sessionId: Long, point: RoutePoint): Long {
        return pointDao.insert(point.toEntity(sessionId))
    }

    /**
     * Matches the row by the point's own id, which toEntity copies unchanged, and returns the
     * DAO's Int result as is.
     */
    suspend fun updateRoutePoint(sessionId: Long, point: RoutePoint): Int {
        return pointDao.update(point.toEntity(sessionId))
    }

    /**
     * Rejected samples are stored too, with accepted false; the domain LocationSample has no
     * accepted field, so the flag is dropped again on read.
     */
    suspend fun insertLocationSample(sessionId: Long, sample: LocationSample, accepted: Boolean) {
        sampleDao.insert(
            LocationSampleEntity(
                sessionId = sessionId,
                timestamp = sample.timestamp,
                latitude = sample.latitude,
                longitude = sample.longitude,
                accuracyMeters = sample.accuracyMeters,
                speedMetersPerSecond = sample.speedMetersPerSecond,
                bearingDegrees = sample.bearingDegrees,
                elapsedRealtimeNanos = sample.elapsedRealtimeNanos,
                isMock = sample.isMock,
                accepted = accepted,
            )
        )
    }

    /**
     * Does nothing when no row has this id; otherwise rewrites the whole row with only
     * totalDistance changed.
     */
    suspend fun updateSessionTotal(sessionId: Long, totalDistance: Double) {
        val session = sessionDao.getById(sessionId) ?: return
        sessionDao.update(session.copy(totalDistance = totalDistance))
    }

    /**
     * The finish point is inserted before the lookup, so it is written even if the session row is
     * missing. totalDistance is replaced by the point's totalMiles, e.g. a finish point at 3.2
     * sets 3.2 over any earlier updateSessionTotal value.
     */
    suspend fun finishSession(sessionId: Long, finishPoint: RoutePoint) {
        pointDao.insert(finishPoint.toEntity(sessionId))
        val session = sessionDao.getById(sessionId) ?: return
        sessionDao.update(
            session.copy(
                finishTime = finishPoint.timestamp,
                totalDistance = finishPoint.totalMiles,
                isFinished = true,
            )
        )
    }

    suspend fun deleteLastMark(sessionId: Long) {
        pointDao.deleteLastMark(sessionId)
    }

    /**
     * The row is fetched first so delete receives the entity; an unknown id is a no-op.
     */
    suspend fun deleteSession(sessionId: Long) {
        sessionDao.getById(sessionId)?.let { sessionDao.delete(it) }
    }

    suspend fun getPoints(sessionId: Long): List<RoutePoint> {
        return pointDao.getForSession(sessionId).map { it.toDomain() }
    }

    suspend fun getLastAcceptedSample(sessionId: Long): LocationSample? {
        return sampleDao.getLastAccepted(sessionId)?.toDomain()
    }

    /**
     * All accepted samples are loaded, then trimmed in memory: 10 rows with limit 3 keep the last
     * 3 in DAO order, a limit above the count returns all, and a negative limit makes takeLast
     * throw IllegalArgumentException.
     */
    suspend fun getRecentAcceptedSamples(sessionId: Long, limit: Int): List<LocationSample> {
        return sampleDao.getAcceptedForSession(sessionId).takeLast(limit).map { it.toDomain() }
    }

    /**
     * Falls back to 0 when the DAO returns null, as with an empty point table.
     */
    suspend fun getMaxPointId(): Long = pointDao.getMaxId() ?: 0L

    private fun SessionEntity.toDomain(points: List<RoutePoint>): Session {
        return Session(
            id = id,
            startTime = startTime,
            finishTime = finishTime,
            totalDistance = totalDistance,
            points = points,
            isFinished = isFinished,
        )
    }

    /**
     * The id is always written as 0 and points are not part of the row; createSession stores them
     * separately.
     */
    private fun Session.toEntity(): SessionEntity {
        return SessionEntity(
            id = 0L,
            startTime = startTime,
            finishTime = finishTime,
            totalDistance = totalDistance,
            isFinished = isFinished,
        )
    }

    private fun RoutePoint.toEntity(sessionId: Long): RoutePointEntity {
        return RoutePointEntity(
            id = id,
            sessionId = sessionId,
            type = type,
            markNumber = markNumber,
            timestamp = timestamp,
            latitude = latitude,
            longitude = longitude,
            segmentMiles = segmentMiles,
            totalMiles = totalMiles,
            coordinateSource = coordinateSource,
            markPressTimestamp = markPressTimestamp,
            markPressElapsedRealtimeNanos = markPressElapsedRealtimeNanos,
            prevSampleTimestamp = prevSampleTimestamp,
            nextSampleTimestamp = nextSampleTimestamp,
            interpolationTimeDeltaMs = interpolationTimeDeltaMs,
            isPending = isPending,
        )
    }

    private fun RoutePointEntity.toDomain(): RoutePoint {
        return RoutePoint(
            id = id,
            type = type,
            markNumber = markNumber,
            timestamp = timestamp,
            latitude = latitude,
            longitude = longitude,
            segmentMiles = segmentMiles,
            totalMiles = totalMiles,
            coordinateSource = coordinateSource,
            markPressTimestamp = markPressTimestamp,
            markPressElapsedRealtimeNanos = markPressElapsedRealtimeNanos,
            prevSampleTimestamp = prevSampleTimestamp,
            nextSampleTimestamp = nextSampleTimestamp,
            interpolationTimeDeltaMs = interpolationTimeDeltaMs,
            isPending = isPending,
        )
    }

    /**
     * sessionId and accepted are not carried over, so the returned sample cannot tell which
     * session or status it came from.
     */
    private fun LocationSampleEntity.toDomain(): LocationSample {
        return LocationSample(
            timestamp = timestamp,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            speedMetersPerSecond = speedMetersPerSecond,
            bearingDegrees = bearingDegrees,
            elapsedRealtimeNanos = elapsedRealtimeNanos,
            isMock = isMock,
        )
    }
}
