/*
 * Extracts capture time and GPS position from an image's EXIF data behind a content Uri. read
 * first tries a MediaStore original-bytes stream when shouldRequestOriginalMediaUri allows it,
 * then falls back to the plain stream, and parses whichever opens first. Timestamps become epoch
 * millis and coordinates are filtered by sanitizeExifCoordinates. Every failure yields an empty
 * PhotoExifMeta instead of throwing.
 */
package com.quaririo.zhengdian.data.media

import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.data.map.CoordTransform
import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

object ExifMetaReader {
    private const val ZERO_COORD_EPSILON = 1e-6
    private val exifDateFormatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")

    fun read(
        contentResolver: ContentResolver,
        uri: Uri,
    ): PhotoExifMeta {
        // The plain stream is tried only when no original stream opened, not when parsing found no
        // tags; any exception, including ones rethrown by openOriginalStreamOrNull, gives an empty
        // meta.
        return runCatching {
            openOriginalStreamOrNull(contentResolver, uri)?.use(::readFromStream)
                ?: contentResolver.openInputStream(uri)?.use(::readFromStream)
                ?: PhotoExifMeta()
        }.getOrDefault(PhotoExifMeta())
    }

    private fun readFromStream(stream: InputStream): PhotoExifMeta {
        val exif = ExifInterface(stream)
        val takenAt =
            exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
        val parsedTakenAtMs = takenAt?.let(::parseExifDate)
        val latLong = exif.latLong
        val coords = sanitizeExifCoordinates(latLong?.getOrNull(0), latLong?.getOrNull(1))
        return PhotoExifMeta(
            takenAtMillis = parsedTakenAtMs,
            latitude = coords?.first,
            longitude = coords?.second,
        )
    }

    /**
     * 过滤无效坐标以及 0,0 附近的坐标。
     */
    fun sanitizeExifCoordinates(
        lat: Double?,
        lon: Double?,
    ): Pair<Double, Double>? {
        if (!CoordTransform.isValidCoordinate(lat, lon)) return null
        // Repeated null check gives the compiler non-null types; e.g. (0.0000005, 0.0) is then
        // dropped while (0.0, 12.5) is kept.
        if (lat == null || lon == null) return null
        if (abs(lat) < ZERO_COORD_EPSILON && abs(lon) < ZERO_COORD_EPSILON) return null
        return lat to lon
    }

    internal fun shouldRequestOriginalMediaUri(
        authority: String?,
        path: String?,
        sdkInt: Int = Build.VERSION.SDK_INT,
    ): Boolean {
        if (sdkInt < Build.VERSION_CODES.Q) return false
        if (authority != MediaStore.AUTHORITY) return false
        // Photo picker Uris are excluded, e.g. a path beginning /picker/ returns false.
        if (path.orEmpty().startsWith("/picker") || path.orEmpty().contains("/picker/")) return false
        return true
    }

    private fun openOriginalStreamOrNull(
        contentResolver: ContentResolver,
        uri: Uri,
    ): InputStream? {
        if (!shouldRequestOriginalMediaUri(uri.authority, uri.path)) return null
        // setRequireOriginal exists only from Q, so the runtime version is checked again here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching {
            val originalMediaUri = MediaStore.setRequireOriginal(uri)
            contentResolver.openInputStream(originalMediaUri)
        }.getOrElse { error ->
            when (error) {
                is SecurityException,
                is UnsupportedOperationException,
                is IllegalArgumentException,
                -> null

                else -> throw error
            }
        }
    }

    private fun parseExifDate(raw: String): Long? {
        return runCatching {
            // EXIF dates carry no zone, so they are read as device-local time; malformed text
            // gives null.
            val local = LocalDateTime.parse(raw.trim(), exifDateFormatter)
            local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrNull()
    }
}
