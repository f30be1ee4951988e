/*
 * Describes one stored location reading linked to a session. Deleting the session row deletes its
 * samples through the cascade. The (sessionId, timestamp) index matches the way the DAO queries
 * filter by session and sort by time.
 */
package com.renvenor.routemeasure.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

import java.time.Instant

@Entity(
    tableName = "location_samples",
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["sessionId", "timestamp"])]
)
/**
 * When not supplied, elapsedRealtimeNanos is derived from the wall-clock timestamp: 1,500 epoch ms
 * gives 1,500,000,000 ns. A new sample has accepted set to false unless the caller sets it.
 */
data class LocationSampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val timestamp: Instant,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float? = null,
    val speedMetersPerSecond: Float? = null,
    val bearingDegrees: Float? = null,
    val elapsedRealtimeNanos: Long = timestamp.toEpochMilli() * 1_000_000L,
    val isMock: Boolean = false,
    val accepted: Boolean = false
)
