/*
 * Defines the Room database for sessions, route points and location samples at schema version 3,
 * with type conversion through Converters. Callers reach the DAOs through the single instance that
 * get returns.
 */
package com.renvenor.routemeasure.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [SessionEntity::class, RoutePointEntity::class, LocationSampleEntity::class],
    version = 3,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class RouteMeasureDatabase : RoomDatabase() {
    abstract fun sessionDao(): SessionDao
    abstract fun routePointDao(): RoutePointDao
    abstract fun locationSampleDao(): LocationSampleDao

    companion object {
        @Volatile
        private var INSTANCE: RouteMeasureDatabase? = null

        /**
         * Double-checked locking: the volatile read avoids locking once the instance exists, and
         * the second check inside synchronized stops two racing threads from each building a
         * database. The builder gets applicationContext, so no Activity context is kept alive.
         */
        fun get(context: Context): RouteMeasureDatabase {
            return INSTANCE ?: synchronized(this) {
                // Upgrades from version 1 or 2 run the listed migrations in order; any other path
                // drops and recreates the tables, so stored data is lost.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    RouteMeasureDatabase::class.java,
                    "route_measure.db"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .fallbackToDestructiveMigration() // fallback only if a migration is missing
                    .build().also { INSTANCE = it }
            }
        }
    }
}
