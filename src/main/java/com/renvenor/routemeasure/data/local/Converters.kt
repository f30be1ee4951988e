/*
 * Lets Room store an Instant as epoch milliseconds and a PointType as its enum name. Null passes
 * through unchanged in both directions.
 */
package com.renvenor.routemeasure.data.local

import androidx.room.TypeConverter

import com.renvenor.routemeasure.data.model.PointType

import java.time.Instant

class Converters {
    @TypeConverter
    fun fromInstant(value: Instant?): Long? = value?.toEpochMilli()

    @TypeConverter
    fun toInstant(value: Long?): Instant? = value?.let { Instant.ofEpochMilli(it) }

    @TypeConverter
    fun fromPointType(value: PointType?): String? = value?.name

    /**
     * valueOf throws if the stored name matches no current PointType constant.
     */
    @TypeConverter
    fun toPointType(value: String?): PointType? = value?.let { PointType.valueOf(it) }
}
