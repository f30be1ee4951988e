/*
 * Room row for one session. An id of 0 lets Room generate one on insert, and a new session starts
 * unfinished, with zero distance and no finish time.
 */
package com.renvenor.routemeasure.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.time.Instant

@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startTime: Instant,
    val finishTime: Instant? = null,
    val totalDistance: Double = 0.0,
    val isFinished: Boolean = false
)
