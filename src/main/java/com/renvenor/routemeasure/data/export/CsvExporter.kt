/*
 * Turns a session's points into CSV text, writes that text to an exports folder in the app cache,
 * and wraps the file in a send intent. shareCsv drives the flow: buildCsv produces the text,
 * writeToCache saves it, and FileProvider maps the file to a content URI under the package name
 * plus ".fileprovider". That authority must match a provider the app declares. If the write fails,
 * shareCsv returns null instead of an intent. Distances arrive in miles and are converted only
 * when the output is metric.
 */
package com.renvenor.routemeasure.data.export

import android.content.ClipData
import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import com.renvenor.routemeasure.data.UnitConverter
import com.renvenor.routemeasure.data.model.MeasurementUnit
import com.renvenor.routemeasure.data.model.PointType
import com.renvenor.routemeasure.data.model.Session

import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object CsvExporter {
    private const val CACHE_DIR = "exports"
    private const val AUTHORITY_SUFFIX = ".fileprovider"
    private const val MIME_TYPE = "text/csv"

    /**
     * Each row's timestamp carries the device's current zone offset.
     */
    private val timestampFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        .withZone(ZoneId.systemDefault())

    /**
     * This pattern uses only hyphens and an underscore, with no colons or spaces, so the result
     * can go into a file name.
     */
    private val filenameTimestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
        .withZone(ZoneId.systemDefault())

    fun shareCsv(context: Context, session: Session, unit: MeasurementUnit = MeasurementUnit.IMPERIAL): Intent? {
        val csvContent = buildCsv(session, unit)
        // A failed write stops here, so callers must handle a null intent.
        val file = writeToCache(context, session, csvContent) ?: return null
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}$AUTHORITY_SUFFIX",
            file
        )

        return Intent(Intent.ACTION_SEND).apply {
            type = MIME_TYPE
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "RouteMeasure export")
            putExtra(Intent.EXTRA_TEXT, "RouteMeasure session: ${file.name}")
            // The read grant flag covers the URI placed in ClipData, which lets the receiving app
            // open the file.
            clipData = ClipData.newUri(context.contentResolver, file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun buildCsv(session: Session, unit: MeasurementUnit): String {
        val builder = StringBuilder()
        // Only the header labels change with the unit; the column order stays the same.
        val distanceHeaders = when (unit) {
            MeasurementUnit.IMPERIAL -> "segment_miles" to "total_miles"
            MeasurementUnit.METRIC -> "segment_kilometers" to "total_kilometers"
        }
        val segmentHeader = distanceHeaders.first
        val totalHeader = distanceHeaders.second

        builder.append("point_type,mark_number,timestamp,latitude,longitude,$segmentHeader,$totalHeader")
        builder.append('\n')

        // Writes one row per point, in list order. A null mark number leaves its field empty.
        // Coordinates get six decimals. The segment field is blank for START points, because a
        // start has no preceding segment.
        session.points.forEach { point ->
            builder
                .append(point.type.name)
                .append(',')
                .append(point.markNumber?.toString().orEmpty())
                .append(',')
                .append(timestampFormatter.format(point.timestamp))
                .append(',')
                .append(formatCoordinate(point.latitude))
                .append(',')
                .append(formatCoordinate(point.longitude))
                .append(',')
                .append(if (point.type == PointType.START) "" else formatDistance(point.segmentMiles, unit))
                .append(',')
                .append(formatDistance(point.totalMiles, unit))
                .append('\n')
        }

        return builder.toString()
    }

    private fun writeToCache(context: Context, session: Session, csv: String): File? {
        return try {
            val dir = File(context.cacheDir, CACHE_DIR)
            dir.mkdirs()
            // The name comes from the session start time, to the second. Exporting the same
            // session again gives the same name, and writeText replaces the earlier file's
            // contents.
            val namestamp = filenameTimestampFormatter.format(session.startTime)
            val file = File(dir, "RouteMeasure_$namestamp.csv")
            file.writeText(csv)
            return file
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * Imperial keeps the miles value; metric goes through UnitConverter. For example, 1.5 mi
     * becomes 2.414016 km, written as "2.414".
     */
    private fun formatDistance(value: Double, unit: MeasurementUnit): String {
        val converted = when (unit) {
            MeasurementUnit.IMPERIAL -> value
            MeasurementUnit.METRIC -> UnitConverter.distance(value, unit)
        }
        return String.format(Locale.US, "%.3f", converted)
    }

    private fun formatCoordinate(value: Double): String {
        return String.format(Locale.US, "%.6f", value)
    }
}
