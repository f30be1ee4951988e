/*
 * Two Room migrations, each a fixed run of SQL statements. 1→2 creates the location_samples table,
 * with a cascading foreign key to sessions and a composite index. 2→3 widens route_points with the
 * columns that describe how a mark's coordinate was resolved.
 */
package com.renvenor.routemeasure.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Version 2 adds the raw location samples. */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `location_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`sessionId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `latitude` REAL NOT NULL, " +
                "`longitude` REAL NOT NULL, `accuracyMeters` REAL, `speedMetersPerSecond` REAL, `bearingDegrees` REAL, " +
                "`elapsedRealtimeNanos` INTEGER NOT NULL, `isMock` INTEGER NOT NULL, `accepted` INTEGER NOT NULL, " +
                "FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )"
        )
        // The (sessionId, timestamp) index serves lookups of one session's samples in time order.
        // IF NOT EXISTS lets the step run again without failing.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_location_samples_sessionId_timestamp` " +
                "ON `location_samples` (`sessionId`, `timestamp`)"
        )
    }
}

/** Version 3 adds how each route point's coordinate was resolved; older points were accepted samples. */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite adds one column per ALTER TABLE, hence the loop. The NOT NULL columns carry a
        // DEFAULT so existing rows get a value; for example, every old point gets isPending 0 and
        // coordinateSource ACCEPTED_SAMPLE. The nullable columns stay null on old rows.
        listOf(
            "`coordinateSource` TEXT NOT NULL DEFAULT 'ACCEPTED_SAMPLE'",
            "`markPressTimestamp` INTEGER",
            "`markPressElapsedRealtimeNanos` INTEGER",
            "`prevSampleTimestamp` INTEGER",
            "`nextSampleTimestamp` INTEGER",
            "`interpolationTimeDeltaMs` INTEGER",
            "`isPending` INTEGER NOT NULL DEFAULT 0"
        ).forEach { column -> db.execSQL("ALTER TABLE `route_points` ADD COLUMN $column") }
    }
}
