/*
 * Reads text from pickup-code photos in two model stages on one background thread. A detection
 * model gets a downscaled copy of the image and fills a probability map. Boxes taken from that map
 * are cut out of the full-size bitmap, scaled to a fixed height and run through a recognition
 * model, and its per-step indexes are decoded against a dictionary. The bitmap, JPEG and file
 * entry points all go through recognizeLines. Handles and the dictionary load lazily under one
 * mutex, and a delayed job frees the native handles after each run unless another run starts
 * first.
 */
package com.quaririo.zhengdian.data.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.SystemClock
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.data.cutout.MnnNativeBridge
import com.quaririo.zhengdian.data.media.PhotoCompressor
import com.quaririo.zhengdian.domain.PickupCode
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 取件码 OCR（PP-OCR v4 MNN 模型，fp16）。
 */
class MnnOcrEngine(
    context: Context,
    private val idleReleaseMillis: Long = DEFAULT_IDLE_RELEASE_MS,
) {

    /**
     * The application context is kept because the engine reads assets for its whole life, not just
     * during one screen.
     */
    private val appContext = context.applicationContext
    /**
     * A single daemon thread runs every native call in order, and being a daemon it does not keep
     * the process alive.
     */
    private val inferenceDispatcher =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "zhengdian-mnn-ocr").apply { isDaemon = true }
        }.asCoroutineDispatcher()
    /**
     * The SupervisorJob lets one failed release job fail alone without cancelling the scope for
     * later jobs.
     */
    private val lifecycleScope = CoroutineScope(SupervisorJob() + inferenceDispatcher)
    /**
     * Guards the handles, the dictionary and idleReleaseJob, and every method ending in Locked
     * expects it to be held.
     */
    private val inferenceMutex = Mutex()

    /**
     * Zero means no native instance exists, and any other value is what nativeOcrCreate returned.
     */
    private var detHandle: Long = 0L
    private var recHandle: Long = 0L
    /**
     * Stays null until the dictionary asset is read, and idle releases keep it, unlike the two
     * handles.
     */
    private var dictionary: List<String>? = null
    /**
     * Holds the pending delayed release, which a new run cancels before it touches the handles.
     */
    private var idleReleaseJob: Job? = null

    /**
     * Only checks that all three assets can be opened, and loads nothing.
     */
    fun isModelReady(): Boolean =
        hasAsset(DET_ASSET_PATH) && hasAsset(REC_ASSET_PATH) && hasAsset(DICT_ASSET_PATH)

    /**
     * 已转正位图的 OCR（Android 侧先 EXIF 旋正）。
     */
    suspend fun recognizeLines(uprightBitmap: Bitmap): List<PickupCode.Line> {
        // A recycled or empty bitmap returns at once, without touching the models or the idle
        // timer.
        if (uprightBitmap.isRecycled || uprightBitmap.width <= 0 || uprightBitmap.height <= 0) {
            return emptyList()
        }
        return withContext(inferenceDispatcher) {
            inferenceMutex.withLock {
                // Mutex.lock is cancellable, so an idle job still waiting for the lock is
                // cancelled here before it can free handles in use.
                idleReleaseJob?.cancel()
                idleReleaseJob = null
                val started = SystemClock.elapsedRealtime()
                // Any failure is logged and turned into an empty list, so callers never see an
                // exception from inference.
                try {
                    runOcrLocked(uprightBitmap, started)
                } catch (throwable: Throwable) {
                    Log.e(TAG, "Unexpected OCR error", throwable)
                    emptyList()
                } finally {
                    // This sits in finally so the idle countdown restarts from the end of every
                    // run, whether it succeeded or failed.
                    scheduleIdleReleaseLocked()
                }
            }
        }
    }

    /**
     * BitmapFactory.decodeByteArray ignores EXIF orientation, so the bytes must already hold an
     * upright image.
     */
    suspend fun recognizeJpegBytes(jpegBytes: ByteArray): List<PickupCode.Line> {
        if (jpegBytes.isEmpty()) return emptyList()
        val bitmap =
            withContext(Dispatchers.Default) {
                runCatching {
                    BitmapFactory.Options().apply {
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }.let { opts ->
                        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, opts)
                    }
                }.getOrNull()
            } ?: return emptyList()
        return try {
            recognizeLines(bitmap)
        } finally {
            // The decoded bitmap belongs to this method, so it is recycled even when recognition
            // throws.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * maxEdge sets the decode sample size, so large photos are decoded smaller before OCR.
     */
    suspend fun recognizeFile(sourceFile: File, maxEdge: Int = 1600): List<PickupCode.Line> {
        if (!sourceFile.isFile) return emptyList()
        val bitmap =
            withContext(Dispatchers.IO) {
                decodeUprightBitmap(sourceFile, maxEdge)
            } ?: return emptyList()
        return try {
            recognizeLines(bitmap)
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Works in three passes: read the bounds only, decode with a sample size, then apply the EXIF
     * orientation. Any exception gives null.
     */
    private fun decodeUprightBitmap(sourceFile: File, maxEdge: Int): Bitmap? {
        return runCatching {
            val bounds =
                BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
            BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
            // runCatching is inline, so this return leaves decodeUprightBitmap itself with null
            // when the file is not a decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

            val options =
                BitmapFactory.Options().apply {
                    inSampleSize = PhotoCompressor.calculateInSampleSize(
                        bounds.outWidth,
                        bounds.outHeight,
                        maxEdge,
                    )
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
            val source = BitmapFactory.decodeFile(sourceFile.absolutePath, options) ?: return null
            // A missing or unreadable EXIF block counts as normal orientation.
            val orientation =
                runCatching {
                    ExifInterface(sourceFile.absolutePath).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL,
                    )
                }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val matrix =
                Matrix().apply {
                    // Any other orientation, including normal, returns the decoded bitmap
                    // unrotated and skips the copy. This return exits the whole function because
                    // apply and runCatching are inline.
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                        else -> return source
                    }
                }
            // createBitmap can hand back the source itself, so the identity check below stops the
            // result from being recycled.
            val upright =
                Bitmap.createBitmap(
                    source,
                    0,
                    0,
                    source.width,
                    source.height,
                    matrix,
                    true,
                )
            if (upright !== source && !source.isRecycled) source.recycle()
            upright
        }.getOrNull()
    }

    /**
     * Returns before anything is freed. The mutex queues the release behind any running OCR, and
     * the dictionary stays loaded.
     */
    fun release() {
        lifecycleScope.launch {
            inferenceMutex.withLock {
                idleReleaseJob?.cancel()
                idleReleaseJob = null
                releaseHandlesLocked()
            }
        }
    }

    /**
     * Can be called many times. It returns fast when everything is ready and otherwise fills in
     * only what is missing: libraries, model files, dictionary, then handles.
     */
    private fun ensureInitializedLocked(): Boolean {
        if (detHandle != 0L && recHandle != 0L && dictionary != null) return true
        if (!MnnNativeBridge.loadLibraries(false, false)) return false

        val detFile = unpackAssetModel(DET_ASSET_PATH, "ppocr_v4_det_fp16.mnn") ?: return false
        val recFile = unpackAssetModel(REC_ASSET_PATH, "ppocr_v4_rec_fp16.mnn") ?: return false
        if (dictionary == null) {
            dictionary =
                runCatching {
                    appContext.assets.open(DICT_ASSET_PATH).use { input ->
                        OcrPostProcessor.buildDictionary(
                            input.bufferedReader(Charsets.UTF_8).readLines(),
                        )
                    }
                }.getOrNull() ?: return false
        }

        if (detHandle == 0L) {
            detHandle = MnnNativeBridge.nativeOcrCreate(detFile.absolutePath, OCR_THREADS)
        }
        if (recHandle == 0L) {
            recHandle = MnnNativeBridge.nativeOcrCreate(recFile.absolutePath, OCR_THREADS)
        }
        // If either creation failed, both handles are freed so the next attempt starts from a
        // clean zero state.
        if (detHandle == 0L || recHandle == 0L) {
            releaseHandlesLocked()
            return false
        }
        return true
    }

    private fun releaseHandlesLocked() {
        // Handles are set to zero even if the native release throws, so the same handle is never
        // released twice.
        if (detHandle != 0L) {
            runCatching { MnnNativeBridge.nativeOcrRelease(detHandle) }
            detHandle = 0L
        }
        if (recHandle != 0L) {
            runCatching { MnnNativeBridge.nativeOcrRelease(recHandle) }
            recHandle = 0L
        }
    }

    private fun scheduleIdleReleaseLocked() {
        // Zero or a negative value turns idle release off, and the handles then live until
        // release().
        if (idleReleaseMillis <= 0L) return
        idleReleaseJob?.cancel()
        idleReleaseJob =
            lifecycleScope.launch {
                delay(idleReleaseMillis)
                // Taking the lock makes the release wait for any run in progress.
                inferenceMutex.withLock {
                    releaseHandlesLocked()
                    idleReleaseJob = null
                }
            }
    }

    private fun runOcrLocked(bitmap: Bitmap, startedElapsedMs: Long): List<PickupCode.Line> {
        if (!ensureInitializedLocked()) return emptyList()
        val dict = dictionary ?: return emptyList()
        val imgW = bitmap.width
        val imgH = bitmap.height

        // The detection size comes from OcrPostProcessor with DET_MAX_SIDE as the cap. The boxes
        // are later mapped back to imgW by imgH.
        val (detW, detH) = OcrPostProcessor.computeDetResize(imgW, imgH, DET_MAX_SIDE)
        val detInput = createArgbScaled(bitmap, detW, detH)
        // The native detector fills one float per detection pixel, so a 960 by 720 input needs
        // 691,200 floats.
        val probMap = FloatArray(detW * detH)
        val detRc =
            try {
                MnnNativeBridge.nativeOcrRunDet(detHandle, detInput, probMap)
            } finally {
                // createArgbScaled may return the caller's bitmap itself, so only a separate
                // scaled copy is recycled.
                if (detInput !== bitmap && !detInput.isRecycled) detInput.recycle()
            }
        if (detRc != 0) {
            Log.w(TAG, "OCR det failed with code=$detRc")
            return emptyList()
        }

        // The boxes are used as crop rectangles on the full bitmap, so they are in its pixel
        // coordinates.
        val boxes =
            OcrPostProcessor.extractTextBoxes(
                probMap,
                detW,
                detH,
                imgW,
                imgH,
            )
        if (boxes.isEmpty()) return emptyList()

        // These buffers are reused for every box and angle. The native call fills them and returns
        // the number of steps written.
        val topIdx = IntArray(MAX_REC_STEPS)
        val topProb = FloatArray(MAX_REC_STEPS)
        val observations = ArrayList<OcrObservation>(boxes.size)

        for (box in boxes) {
            val bw = box.width
            val bh = box.height
            // Boxes under 6 px on either side are skipped, since they are too small to hold
            // characters.
            if (bw < 6 || bh < 6) continue
            var patch: Bitmap? = null
            try {
                // A box reaching past the bitmap makes createBitmap throw. The catch below drops
                // that box and the loop goes on.
                patch = Bitmap.createBitmap(bitmap, box.left, box.top, bw, bh)
                // 竖排文字：尝试旋转 ±90°，取置信度最高的结果
                val bestRec =
                    if (bh.toFloat() > 1.55f * bw.toFloat()) {
                        // A tall box is read as vertical text. For a 40 by 100 box, 100 > 62 makes
                        // it vertical and 100 ≤ 152 also tries 0°. A 40 by 200 box exceeds 152, so
                        // only ±90° are tried.
                        val angleCandidates =
                            if (bh.toFloat() <= bw.toFloat() * 3.8f) {
                                floatArrayOf(-90f, 90f, 0f)
                            } else {
                                floatArrayOf(-90f, 90f)
                            }
                        var best: Pair<String, Float>? = null
                        for (angle in angleCandidates) {
                            val candidate =
                                recognizePatchWithAngleLocked(
                                    patch,
                                    angle,
                                    topIdx,
                                    topProb,
                                    dict,
                                )
                            // The comparison is strict, so on a tie the earlier angle wins, in the
                            // order -90°, 90°, 0°.
                            if (candidate != null &&
                                (best == null || candidate.second > best.second)
                            ) {
                                best = candidate
                            }
                        }
                        best
                    } else {
                        recognizePatchWithAngleLocked(
                            patch,
                            0f,
                            topIdx,
                            topProb,
                            dict,
                        )
                    }
                if (bestRec != null) {
                    // The position is normalised by the image size: left 240 in a 960 px wide
                    // image becomes 0.25.
                    observations +=
                        OcrObservation(
                            bestRec.first,
                            bestRec.second,
                            box.left.toDouble() / imgW.toDouble(),
                            box.top.toDouble() / imgH.toDouble(),
                            bw.toDouble() / imgW.toDouble(),
                            bh.toDouble() / imgH.toDouble(),
                        )
                }
            } catch (throwable: Throwable) {
                // A failing box is logged and dropped, and the other boxes are still read.
                Log.w(TAG, "OCR rec patch error: ${throwable.message}")
            } finally {
                // A box over the whole immutable bitmap gives back the caller's bitmap itself.
                patch?.let { if (it !== bitmap && !it.isRecycled) it.recycle() }
            }
        }

        val lines = OcrPostProcessor.mergeObservationsToLines(observations)
        // coerceAtLeast(0) keeps the logged time from going negative.
        val elapsed = (SystemClock.elapsedRealtime() - startedElapsedMs).coerceAtLeast(0L)
        Log.i(
            TAG,
            "OCR done: boxes=${boxes.size} lines=${lines.size} elapsedMs=$elapsed " +
                "texts=${lines.map { it.text }}",
        )
        return lines
    }

    /**
     * Returns the decoded text and score, or null when the recognizer reports no steps.
     */
    private fun recognizePatchWithAngleLocked(
        patch: Bitmap,
        angleDeg: Float,
        topIdx: IntArray,
        topProb: FloatArray,
        dict: List<String>,
    ): Pair<String, Float>? {
        var rotated: Bitmap? = null
        var recInput: Bitmap? = null
        return try {
            val rotatedSource =
                if (angleDeg != 0f) {
                    val matrix = Matrix().apply { postRotate(angleDeg) }
                    val created: Bitmap =
                        Bitmap.createBitmap(
                            patch,
                            0,
                            0,
                            patch.width,
                            patch.height,
                            matrix,
                            true,
                        )
                    rotated = created
                    created
                } else {
                    patch
                }
            val bw = rotatedSource.width
            val bh = rotatedSource.height
            // The patch is scaled to REC_HEIGHT, keeping its aspect ratio, then the width is
            // rounded up to a multiple of 4. A 101 by 30 patch gives 161.6, rounded to 162, then
            // 164. The width is clamped to 16..640.
            var targetW = (bw * (REC_HEIGHT.toFloat() / bh.toFloat())).roundToInt().coerceIn(16, REC_MAX_WIDTH)
            targetW = (targetW + 3) / 4 * 4
            targetW = targetW.coerceIn(16, REC_MAX_WIDTH)
            recInput = createArgbScaled(rotatedSource, targetW, REC_HEIGHT)
            val steps = MnnNativeBridge.nativeOcrRunRec(recHandle, recInput, topIdx, topProb)
            if (steps > 0) {
                OcrPostProcessor.decodeCtcGreedy(topIdx, topProb, steps, dict)
            } else {
                null
            }
        } finally {
            // recInput may be the rotated bitmap or the patch itself when no scaling was needed,
            // and those belong to other owners.
            if (recInput !== null && recInput !== rotated && recInput !== patch && !recInput.isRecycled) {
                recInput.recycle()
            }
            // The patch belongs to runOcrLocked, so only a separately created rotation is freed
            // here.
            if (rotated !== null && rotated !== patch && !rotated.isRecycled) {
                rotated.recycle()
            }
        }
    }

    /**
     * Returns src itself when the size and ARGB_8888 config already match, so callers must compare
     * identity before recycling. A scaled intermediate is freed once a config copy replaces it.
     */
    private fun createArgbScaled(src: Bitmap, targetW: Int, targetH: Int): Bitmap {
        val scaled =
            if (src.width == targetW && src.height == targetH) {
                src
            } else {
                Bitmap.createScaledBitmap(src, targetW, targetH, true)
            }
        return if (scaled.config == Bitmap.Config.ARGB_8888) {
            scaled
        } else {
            scaled.copy(Bitmap.Config.ARGB_8888, false).also {
                if (scaled !== src && !scaled.isRecycled) scaled.recycle()
            }
        }
    }

    /**
     * Opens and closes the asset as a probe, and any exception counts as missing.
     */
    private fun hasAsset(assetPath: String): Boolean =
        runCatching {
            appContext.assets.open(assetPath).use { true }
        }.getOrDefault(false)

    /**
     * Copies a model out of assets into noBackupFilesDir so native code can open it by path. An
     * existing file is reused when its size matches the asset. openFd fails on compressed assets,
     * which leaves the size unknown, so then any non-empty file is accepted.
     */
    private fun unpackAssetModel(assetPath: String, fileName: String): File? {
        val modelDir = File(appContext.noBackupFilesDir, "mnn_models")
        val outFile = File(modelDir, fileName)
        val assetSize =
            runCatching {
                appContext.assets.openFd(assetPath).use { it.length }
            }.getOrNull()
        if (
            outFile.isFile &&
            outFile.length() > 0L &&
            (assetSize == null || assetSize <= 0L || outFile.length() == assetSize)
        ) {
            return outFile
        }
        return runCatching {
            appContext.assets.open(assetPath).use { input ->
                modelDir.mkdirs()
                // The copy goes to a temp file and is then renamed, so an interrupted copy never
                // leaves a partial file under the final name.
                val tmp = File(modelDir, "$fileName.tmp")
                if (tmp.exists()) tmp.delete()
                BufferedOutputStream(FileOutputStream(tmp), 8192).use { output ->
                    input.copyTo(output)
                }
                if (tmp.length() <= 0L) {
                    tmp.delete()
                    // The use and runCatching blocks are inline, so this returns null from
                    // unpackAssetModel when the copy came out empty.
                    return null
                }
                if (outFile.exists()) outFile.delete()
                // If the rename fails, the temp file is copied over the target instead and then
                // deleted.
                if (!tmp.renameTo(outFile)) {
                    tmp.copyTo(outFile, overwrite = true)
                    tmp.delete()
                }
                outFile
            }
        }.getOrNull()
    }

    companion object {
        private const val TAG = "MnnOcrEngine"
        /**
         * How long the handles stay alive after a run before the idle job frees them.
         */
        private const val DEFAULT_IDLE_RELEASE_MS = 45_000L
        private const val DET_ASSET_PATH = "models/ppocr_v4_det_fp16.mnn"
        private const val REC_ASSET_PATH = "models/ppocr_v4_rec_fp16.mnn"
        private const val DICT_ASSET_PATH = "models/ppocr_keys_v1.txt"
        /**
         * Largest detection input side passed to computeDetResize.
         */
        private const val DET_MAX_SIDE = 960
        /**
         * Fixed height of every recognition input.
         */
        private const val REC_HEIGHT = 48
        private const val REC_MAX_WIDTH = 640
        /**
         * Size of the top-index and top-probability buffers the recognizer writes into.
         */
        private const val MAX_REC_STEPS = 256
        /**
         * Thread count passed to each native model instance.
         */
        private const val OCR_THREADS = 4
    }
}
