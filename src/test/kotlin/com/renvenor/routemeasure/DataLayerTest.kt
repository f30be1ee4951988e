/*
 * Drives RouteMeasureRepository against the Robolectric app's database, with TestSupport.reset
 * dropping the cached database instance before each test so every test starts from an empty store.
 * Sessions are built from RoutePoint values through the point and newSession helpers. They are
 * then read back through getSession, getActiveSession, getPoints and getSessions to check order,
 * counts and what deletion removes. The migration test writes a version 1 file with raw SQLite
 * before the first repository call, so the repository's first read has to upgrade that file.
 */
package com.renvenor.routemeasure

import android.database.sqlite.SQLiteDatabase
import com.renvenor.routemeasure.data.model.LocationSample
import com.renvenor.routemeasure.data.model.PointType
import com.renvenor.routemeasure.data.model.RoutePoint
import com.renvenor.routemeasure.data.model.Session
import com.renvenor.routemeasure.data.repository.RouteMeasureRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

/** Room through RouteMeasureRepository, and the upgrade of older databases. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Every timestamp is an offset from this instant, so time assertions can be exact.
     */
    private val t0 = Instant.parse("2026-05-01T10:00:00Z")

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * The id doubles as seconds after t0, so point 3 is stamped t0 + 3 s, which the finish test
     * reads back as finishTime. Segment and total miles both take total, and mark stays null for
     * START and FINISH points.
     */
    private fun point(id: Long, type: PointType, total: Double, mark: Int? = null, pending: Boolean = false) =
        RoutePoint(id, type, mark, t0.plusSeconds(id), 35.0, -80.0, total, total, isPending = pending)

    /**
     * Passes id 0 and returns the id createSession gives back, which every later repository call
     * in the tests uses.
     */
    private fun RouteMeasureRepository.newSession(vararg points: RoutePoint) =
        runBlocking { createSession(Session(id = 0, startTime = t0, points = points.toList())) }

    @Test
    fun sessionKeepsItsPointsInOrderThroughMarkUpdateAndFinish() = runBlocking {
        val repository = RouteMeasureRepository(TestSupport.app)
        val id = repository.newSession(point(1, PointType.START, 0.0))
        // The mark goes in pending, as the service stores it before its coordinate is resolved.
        repository.addRoutePoint(id, point(2, PointType.MARK, 0.5, mark = 1, pending = true))
        // The result is the count of changed rows: 1 for the existing point 2, which now holds the
        // INTERPOLATED source and is no longer pending.
        assertEquals(1, repository.updateRoutePoint(id, point(2, PointType.MARK, 0.5, mark = 1).copy(coordinateSource = "INTERPOLATED")))
        // No point 9 exists, so nothing changes and nothing is inserted: the count is 0.
        assertEquals(0, repository.updateRoutePoint(id, point(9, PointType.MARK, 0.5)))
        repository.updateSessionTotal(id, 0.8)
        assertEquals(0.8, repository.getActiveSession()!!.totalDistance, 0.0)
        // The finish point's 1.25 replaces the 0.8 total, and its timestamp becomes finishTime.
        repository.finishSession(id, point(3, PointType.FINISH, 1.25))

        val session = repository.getSession(id)!!
        assertTrue(session.isFinished)
        assertEquals(t0.plusSeconds(3), session.finishTime)
        assertEquals(1.25, session.totalDistance, 0.0)
        assertEquals(listOf(PointType.START, PointType.MARK, PointType.FINISH), session.points.map { it.type })
        assertEquals("INTERPOLATED", session.points[1].coordinateSource)
        assertFalse(session.points[1].isPending)
        // Point 3 is the highest id stored so far.
        assertEquals(3L, repository.getMaxPointId())
        assertNull(repository.getActiveSession())
    }

    @Test
    fun deleteLastMarkTakesHighestMarkAndDeleteSessionTakesItsRows() = runBlocking {
        val repository = RouteMeasureRepository(TestSupport.app)
        // The other session holds mark 7, higher than any mark here, to show deleteLastMark stays
        // within its own session.
        val id = repository.newSession(point(1, PointType.START, 0.0), point(2, PointType.MARK, 0.2, 1), point(3, PointType.MARK, 0.4, 2))
        val other = repository.newSession(point(4, PointType.START, 0.0), point(5, PointType.MARK, 0.1, 7))
        // A stored sample gives deleteSession a third kind of row to remove.
        repository.insertLocationSample(id, LocationSample(t0, 35.0, -80.0, 5f), accepted = true)
        // Removes mark 2, the highest in this session, leaving mark 1.
        repository.deleteLastMark(id)
        assertEquals(listOf(1), repository.getPoints(id).mapNotNull { it.markNumber })
        assertEquals(listOf(7), repository.getPoints(other).mapNotNull { it.markNumber })

        repository.deleteSession(id)
        assertNull(repository.getSession(id))
        assertEquals(emptyList<RoutePoint>(), repository.getPoints(id))
        assertEquals(emptyList<LocationSample>(), repository.getRecentAcceptedSamples(id, 20))
        assertEquals(listOf(other), repository.getSessions().map { it.id })
    }

    @Test
    fun activeSessionIsTheUnfinishedOne() = runBlocking {
        val repository = RouteMeasureRepository(TestSupport.app)
        assertNull(repository.getActiveSession())
        val finished = repository.newSession(point(1, PointType.START, 0.0))
        repository.finishSession(finished, point(2, PointType.FINISH, 0.3))
        val open = repository.newSession(point(3, PointType.START, 0.0))
        // The finished session is skipped even though it was created first.
        assertEquals(open, repository.getActiveSession()!!.id)
        assertEquals(listOf(PointType.START), repository.getActiveSession()!!.points.map { it.type })
    }

    @Test
    fun versionOneDatabaseMigratesToVersionThreeWithItsRows() = runBlocking {
        // The parent directory may not exist yet on a fresh Robolectric app, so it is created
        // before SQLite opens the file.
        val file = TestSupport.app.getDatabasePath("route_measure.db").apply { parentFile!!.mkdirs() }
        // This is the version 1 schema: route_points has neither coordinateSource nor isPending,
        // and there is no table for location samples.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE `sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startTime` INTEGER NOT NULL, " +
                    "`finishTime` INTEGER, `totalDistance` REAL NOT NULL, `isFinished` INTEGER NOT NULL)"
            )
            db.execSQL(
                "CREATE TABLE `route_points` (`id` INTEGER NOT NULL, `sessionId` INTEGER NOT NULL, `type` TEXT NOT NULL, " +
                    "`markNumber` INTEGER, `timestamp` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, " +
                    "`segmentMiles` REAL NOT NULL, `totalMiles` REAL NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`sessionId`) " +
                    "REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )"
            )
            db.execSQL("CREATE INDEX `index_route_points_sessionId` ON `route_points` (`sessionId`)")
            // Session 7 is stored unfinished (isFinished 0) with a 2.5 total, so it will come back
            // as the active session.
            db.execSQL("INSERT INTO sessions VALUES (?, ?, ?, ?, ?)", arrayOf(7, t0.toEpochMilli(), null, 2.5, 0))
            db.execSQL("INSERT INTO route_points VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", arrayOf(1, 7, "MARK", 1, t0.toEpochMilli(), 35.0, -80.0, 2.5, 2.5))
            // Setting the file's user version to 1 is what makes the repository's database treat
            // the file as old and upgrade it.
            db.version = 1
        }

        val repository = RouteMeasureRepository(TestSupport.app)
        val session = repository.getActiveSession()!!
        assertEquals(7L, session.id)
        assertEquals(2.5, session.totalDistance, 0.0)
        val mark = session.points.single()
        // Rows carried over from version 1 read back with the ACCEPTED_SAMPLE source and not
        // pending.
        assertEquals("ACCEPTED_SAMPLE", mark.coordinateSource)
        assertFalse(mark.isPending)
        // The sample insert only succeeds if the upgrade also created the samples table.
        repository.insertLocationSample(7, LocationSample(t0, 35.0, -80.0, 5f), accepted = true)
        assertEquals(1, repository.getRecentAcceptedSamples(7, 20).size)
    }
}
