/*
 * Room queries for route points: read one session's points in id order, insert and update single
 * rows, delete one mark, and report the largest id in the table, which is null when the table is
 * empty.
 */
package com.renvenor.routemeasure.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface RoutePointDao {
    /** Ids are handed out in recording order, so they order the points. */
    @Query("SELECT * FROM route_points WHERE sessionId = :sessionId ORDER BY id ASC")
    suspend fun getForSession(sessionId: Long): List<RoutePointEntity>

    @Insert
    suspend fun insert(point: RoutePointEntity): Long

    @Update
    suspend fun update(point: RoutePointEntity): Int

    /**
     * The subquery picks at most one row: the highest markNumber of that type in the session. With
     * no such row it yields null, and nothing is deleted.
     */
    @Query(
        "DELETE FROM route_points WHERE id = (SELECT id FROM route_points " +
            "WHERE sessionId = :sessionId AND type = :type ORDER BY markNumber DESC LIMIT 1)"
    )
    suspend fun deleteLastMark(sessionId: Long, type: String = "MARK")

    @Query("SELECT MAX(id) FROM route_points")
    suspend fun getMaxId(): Long?
}
