/*
 * Supplies static map images for a detail view, trying an in-memory LRU cache, then PNG files
 * under the app cache directory, and only then a MapLibre MapSnapshotter render.
 * loadOrRenderSnapshot drives this path. cacheKey turns its inputs into one string that serves as
 * both the memory key and the file name. Renders are serialized by a single mutex and bounded by a
 * timeout taken from the style contract. A rendered bitmap is put in memory and written to disk. A
 * caller can pass an AtomicReference that holds the live snapshotter while it runs and is cleared
 * when the render ends.
 */
package com.quaririo.zhengdian.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.util.LruCache
import com.quaririo.zhengdian.data.map.CoordTransform
import com.quaririo.zhengdian.data.map.ShikeMapStyleLoader
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.android.snapshotter.MapSnapshotter

object DetailMapSnapshotLoader {
    private const val DISK_CACHE_DIR_NAME = "map_snapshots"
    /**
     * At pixel ratio 2, the 300 by 180 logical size yields a 600 by 360 pixel image.
     */
    private const val SNAPSHOT_LOGICAL_WIDTH = 300
    private const val SNAPSHOT_LOGICAL_HEIGHT = 180
    private const val SNAPSHOT_PIXEL_RATIO = 2f
    /**
     * The limit counts bytes, not entries, because sizeOf returns allocation size: a 600 by 360
     * ARGB_8888 bitmap takes 864,000 bytes, so about 19 snapshots fit.
     */
    private const val MAX_MEMORY_CACHE_BYTES = 16 * 1024 * 1024

    private val snapshotRenderMutex = Mutex()

    private val memoryCache = object : LruCache<String, Bitmap>(MAX_MEMORY_CACHE_BYTES) {
        // Counts every entry as at least one unit, so the byte total never goes negative or zero.
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount.coerceAtLeast(1)
    }

    /**
     * For example, (false, "en-US", 15.5, 31.2304, 121.4737) gives
     * "light_en-US_z15.5_31.23040_121.47370"; coordinates are rounded to five decimals, so points
     * closer than that share a key.
     */
    fun cacheKey(
        isDark: Boolean,
        languageCode: String,
        zoom: Double,
        latitude: Double,
        longitude: Double,
    ): String {
        val mode = if (isDark) "dark" else "light"
        // A blank code falls back to "zh-Hans", and characters outside letters, digits, underscore
        // and hyphen become "_", so the key stays usable as a file name.
        val safeLanguageCode = languageCode.trim().ifEmpty { "zh-Hans" }
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
        val safeZoom = zoom.coerceIn(1.0, 20.0)
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "%s_%s_z%.1f_%.5f_%.5f", mode, safeLanguageCode, safeZoom, latitude, longitude)
    }

    /**
     * A bitmap recycled elsewhere counts as a miss, though its entry stays in the cache until
     * evicted.
     */
    fun getCachedSnapshot(key: String): Bitmap? = memoryCache.get(key)?.takeIf { !it.isRecycled }

    fun evictMemoryCache() {
        memoryCache.evictAll()
    }

    suspend fun loadOrRenderSnapshot(
        context: Context,
        latitude: Double,
        longitude: Double,
        zoom: Double = 15.5,
        isDark: Boolean,
        languageCode: String,
        activeSnapshotterRef: AtomicReference<MapSnapshotter>? = null,
    ): Bitmap? {
        // Invalid coordinates return null before any cache lookup or render.
        if (!CoordTransform.isValidCoordinate(latitude, longitude)) return null

        // Clamping here makes the camera zoom match the zoom written into the key.
        val safeZoom = zoom.coerceIn(1.0, 20.0)
        val key = cacheKey(isDark, languageCode, safeZoom, latitude, longitude)
        getCachedSnapshot(key)?.let { return it }

        val applicationContext = context.applicationContext
        val diskFile = snapshotCacheFile(applicationContext, key)
        val diskBitmap = withContext(Dispatchers.IO) {
            if (!diskFile.isFile || diskFile.length() <= 0L) {
                return@withContext null
            }

            // An unreadable or undecodable file yields null and is deleted, so the next call
            // renders afresh.
            val decoded = runCatching {
                BitmapFactory.decodeFile(diskFile.absolutePath)
            }.getOrNull()
            if (decoded != null) {
                if (decoded.isRecycled) {
                    diskFile.delete()
                }
                decoded
            } else {
                diskFile.delete()
                null
            }
        }
        // Disk hits are promoted to memory so later calls skip decoding.
        if (diskBitmap != null && !diskBitmap.isRecycled) {
            memoryCache.put(key, diskBitmap)
            return diskBitmap
        }

        val contract = withContext(Dispatchers.IO) {
            ShikeMapStyleLoader.loadContract(applicationContext)
        }
        val styleJson = withContext(Dispatchers.IO) {
            ShikeMapStyleLoader.loadLocalizedStyleJson(
                applicationContext,
                isDark,
                languageCode,
            )
        }
        // The contract timeout is clamped, so 500 becomes 1,500 ms and 30,000 becomes 15,000 ms.
        val timeoutMillis = contract.snapshot.timeoutMs.coerceIn(1_500L, 15_000L)
        val ideographFont = contract.tileProvider.cjkLocalFont.android.ideographFontFamily

        // Renders run one at a time; the cache is checked again in case another caller just rendered this key.
        val bitmap = snapshotRenderMutex.withLock {
            // On timeout the render coroutine is cancelled, which cancels the snapshotter. The
            // null result then returns null, so failures and timeouts are never cached.
            getCachedSnapshot(key) ?: withTimeoutOrNull(timeoutMillis) {
                renderSnapshotOnMain(
                    context = applicationContext,
                    styleJson = styleJson,
                    ideographFont = ideographFont,
                    latitude = latitude,
                    longitude = longitude,
                    zoom = safeZoom,
                    activeSnapshotterRef = activeSnapshotterRef,
                )
            }
        } ?: return null

        // Disk write failures are swallowed, so the memory copy is still returned.
        memoryCache.put(key, bitmap)
        withContext(Dispatchers.IO) {
            persistSnapshotAtomically(diskFile, bitmap)
        }
        return bitmap
    }

    private suspend fun renderSnapshotOnMain(
        context: Context,
        styleJson: String,
        ideographFont: String,
        latitude: Double,
        longitude: Double,
        zoom: Double,
        activeSnapshotterRef: AtomicReference<MapSnapshotter>?,
    ): Bitmap? = withContext(Dispatchers.Main.immediate) {
        // Runs on the main dispatcher, where the snapshotter is built and started, after MapLibre
        // is initialized.
        ShikeMapStyleLoader.ensureMapLibreInitialized(context)
        val safeFontFamily = normalizeAndroidIdeographFontFamily(ideographFont)
        val options = MapSnapshotter.Options(
            SNAPSHOT_LOGICAL_WIDTH,
            SNAPSHOT_LOGICAL_HEIGHT,
        )
            .withPixelRatio(SNAPSHOT_PIXEL_RATIO)
            .withStyleBuilder(Style.Builder().fromJson(styleJson))
            .withLocalIdeographFontFamily(safeFontFamily)
            .withLogo(false)
            .withAttribution(false)
            .withCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(latitude, longitude))
                    .zoom(zoom)
                    .build(),
            )

        // If construction throws, the result is null and the reference is never set.
        val snapshotter = runCatching { MapSnapshotter(context, options) }.getOrNull() ?: return@withContext null
        activeSnapshotterRef?.set(snapshotter)

        // Success, error, a throw from start, cancellation and the finally block all race for this
        // flag, so only the first acts and the continuation resumes at most once.
        val done = AtomicBoolean(false)
        try {
            suspendCancellableCoroutine<Bitmap?> { continuation ->
                continuation.invokeOnCancellation {
                    if (done.compareAndSet(false, true)) {
                        activeSnapshotterRef?.compareAndSet(snapshotter, null)
                        runCatching { snapshotter.cancel() }
                    }
                }

                try {
                    snapshotter.start(
                        { snapshot ->
                            if (done.compareAndSet(false, true)) {
                                activeSnapshotterRef?.compareAndSet(snapshotter, null)
                                // Copies into an immutable ARGB_8888 bitmap, falling back to the
                                // source if copy returns null; any exception resumes with null.
                                val copied = runCatching {
                                    val source = snapshot.bitmap
                                    source.copy(Bitmap.Config.ARGB_8888, false) ?: source
                                }.getOrNull()
                                continuation.resume(copied)
                            }
                        },
                        { _ ->
                            if (done.compareAndSet(false, true)) {
                                activeSnapshotterRef?.compareAndSet(snapshotter, null)
                                continuation.resume(null)
                            }
                        },
                    )
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Throwable) {
                    if (done.compareAndSet(false, true)) {
                        activeSnapshotterRef?.compareAndSet(snapshotter, null)
                        continuation.resume(null)
                    }
                }
            }
        } finally {
            // Always clears the reference. It cancels the snapshotter only when no other path
            // claimed the flag, such as when start threw a cancellation.
            activeSnapshotterRef?.compareAndSet(snapshotter, null)
            if (done.compareAndSet(false, true)) {
                runCatching { snapshotter.cancel() }
            }
        }
    }

    /**
     * Reduces a configured family to one name Android can use. Null, blank or comma-separated
     * lists give "sans-serif", "SERIF" gives "serif", and "PingFang SC" gives "sans-serif" through
     * the keyword list. Any other name is kept, trimmed with its original case, only if it
     * resolves. The optional lambda replaces the Typeface check.
     */
    internal fun normalizeAndroidIdeographFontFamily(
        rawFamily: String?,
        typefaceDistinctFromDefault: ((String) -> Boolean)? = null,
    ): String {
        val family = rawFamily?.trim().orEmpty()
        if (family.isEmpty() || family.contains(',')) {
            return "sans-serif"
        }

        val normalized = family.lowercase(Locale.ROOT)
        when (normalized) {
            "sans-serif" -> return "sans-serif"
            "serif" -> return "serif"
            "monospace" -> return "monospace"
        }
        // Keywords are matched as substrings of the lowercased name.
        if (NON_ANDROID_FONT_KEYWORDS.any { keyword -> normalized.contains(keyword) }) {
            return "sans-serif"
        }

        val isResolvable = typefaceDistinctFromDefault?.invoke(family)
            ?: runCatching {
                val typeface = Typeface.create(family, Typeface.NORMAL)
                // Typeface.create falls back to the default typeface for unknown families, so
                // equality with DEFAULT means the name did not resolve.
                typeface != null && typeface != Typeface.DEFAULT
            }.getOrDefault(false)
        return if (isResolvable) family else "sans-serif"
    }

    private fun snapshotCacheFile(context: Context, key: String): File {
        // The directory is created on each lookup, so a cleared cache directory is rebuilt.
        val directory = File(context.cacheDir, DISK_CACHE_DIR_NAME).apply { mkdirs() }
        return File(directory, "$key.png")
    }

    /**
     * Writes to a temp file named with the thread id and then renames it, so readers never decode
     * a half-written PNG. If rename fails, it copies over the target and deletes the temp. All
     * errors are swallowed.
     */
    private fun persistSnapshotAtomically(target: File, bitmap: Bitmap) {
        val parent = target.parentFile ?: return
        runCatching {
            parent.mkdirs()
            val temp = File(parent, "${target.name}.${Thread.currentThread().id}.tmp")
            temp.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
        }
    }

    /**
     * Lowercase fragments of font names treated as unavailable on Android and mapped to
     * "sans-serif".
     */
    private val NON_ANDROID_FONT_KEYWORDS = listOf(
        "pingfang",
        "hiragino",
        "heiti",
        "songti",
        "kaiti",
        "apple",
        "sf pro",
        "sf-pro",
        "avenir",
        "helvetica",
        "menlo",
        "microsoft yahei",
        "yu gothic",
    )
}
