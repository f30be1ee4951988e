/*
 * Room access to sessions: list or observe all of them newest first, fetch or observe one by id,
 * find the newest unfinished one, and insert, update or delete a row. The Flow-returning queries
 * emit again whenever the sessions table changes.
 */
package com.renvenor.routemeasure.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface SessionDao {
    @Query("SELECT * FROM sessions ORDER BY startTime DESC")
    fun observeAll(): Flow<List<SessionEntity>>

    @Query("SELECT * FROM sessions ORDER BY startTime DESC")
    suspend fun getAll(): List<SessionEntity>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM sessions WHERE id = :id")
    suspend fun getById(id: Long): SessionEntity?

    @Query("SELECT * FROM sessions WHERE id = :id")
    fun observeById(id: Long): Flow<SessionEntity?>

    /** The newest unfinished session. */
    @Query("SELECT * FROM sessions WHERE isFinished = 0 ORDER BY startTime DESC LIMIT 1")
    suspend fun getActive(): SessionEntity?

    @Insert
    suspend fun insert(session: SessionEntity): Long

    @Update
    suspend fun update(session: SessionEntity)

    @Delete
    suspend fun delete(session: SessionEntity)
}
