/*
 * Room queries for the location samples of one session, returned either in ascending timestamp
 * order or as the single newest accepted sample.
 */
package com.renvenor.routemeasure.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocationSampleDao {
    /**
     * With REPLACE, inserting a sample whose id already exists overwrites that row; the call
     * returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(sample: LocationSampleEntity): Long

    @Query("SELECT * FROM location_samples WHERE sessionId = :sessionId ORDER BY timestamp ASC")
    suspend fun getForSession(sessionId: Long): List<LocationSampleEntity>

    @Query("SELECT * FROM location_samples WHERE sessionId = :sessionId AND accepted = 1 ORDER BY timestamp ASC")
    suspend fun getAcceptedForSession(sessionId: Long): List<LocationSampleEntity>

    /**
     * Returns null when the session has no accepted samples.
     */
    @Query("SELECT * FROM location_samples WHERE sessionId = :sessionId AND accepted = 1 ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastAccepted(sessionId: Long): LocationSampleEntity?

    @Query("DELETE FROM location_samples WHERE sessionId = :sessionId")
    suspend fun deleteForSession(sessionId: Long)
}
