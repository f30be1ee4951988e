/*
 * Room row for one route point, tied to its session by a cascading foreign key and indexed on
 * sessionId. Besides position and segment and running distances, it keeps how a mark's coordinate
 * was resolved, along with nullable press and neighbouring-sample times.
 */
package com.renvenor.routemeasure.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

import com.renvenor.routemeasure.data.model.PointType

import java.time.Instant

/**
 * The id is the one the point is given, not generated; deleting a session deletes its points.
 */
@Entity(
    tableName = "route_points",
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["sessionId"])]
)
/**
 * The Instant columns need Room type converters. coordinateSource and isPending have column
 * defaults only through MIGRATION_2_3, not here, so every insert from code must set them.
 */
data class RoutePointEntity(
    @PrimaryKey val id: Long,
    val sessionId: Long,
    val type: PointType,
    val markNumber: Int?,
    val timestamp: Instant,
    val latitude: Double,
    val longitude: Double,
    val segmentMiles: Double,
    val totalMiles: Double,
    val coordinateSource: String,
    val markPressTimestamp: Instant?,
    val markPressElapsedRealtimeNanos: Long?,
    val prevSampleTimestamp: Instant?,
    val nextSampleTimestamp: Instant?,
    val interpolationTimeDeltaMs: Long?,
    val isPending: Boolean
)
