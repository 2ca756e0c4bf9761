/*
 * Cuts the subject out of a photo on the device and returns it as PNG bytes. A cutout finds a
 * model file, loads the native libraries, decodes the photo upright with its long edge capped, and
 * runs inference at the spec's square input size. It may run a second pass on a cropped region,
 * then refines the alpha, composes the result and encodes it. Executor state is read and written
 * only while inferenceMutex is held, on one dispatcher thread. After each cutout a delayed job
 * frees the native sessions, and the next cutout cancels that job.
 */
package com.quaririo.zhengdian.data.cutout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.SystemClock
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.data.media.PhotoCompressor
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The engine keeps one backend executor, tied to the model path it was built for, and reuses it
 * across cutouts until the path changes or it is released. A non-positive idleReleaseMillis turns
 * off automatic release.
 */
class MnnCutoutEngine(
    context: Context,
    private val spec: CutoutModelSpec = CutoutModelSpec.defaultCnnSpec(),
    private val idleReleaseMillis: Long = DEFAULT_IDLE_RELEASE_MS,
) : CutoutEngine {

    private val appContext = context.applicationContext
    /**
     * All inference, release and idle-release work runs on this one named daemon thread, so native
     * sessions are always created, run and freed from the same thread.
     */
    private val inferenceDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "zhengdian-mnn-cutout").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed release or idle-release coroutine from cancelling the others
     * launched in this scope.
     */
    private val lifecycleScope = CoroutineScope(SupervisorJob() + inferenceDispatcher)

    /**
     * Guards executor, executorModelPath and idleReleaseJob. Kotlin's Mutex is not reentrant, so
     * code that already holds it, such as cutoutLocked, must never call withLock again.
     */
    private val inferenceMutex = Mutex()
    private var executor: CutoutBackendExecutor<Bitmap>? = null
    private var executorModelPath: String? = null
    private var idleReleaseJob: Job? = null

    /**
     * A model placed here takes priority over the bundled asset.
     */
    private val externalModelFile: File
        get() = File(File(appContext.filesDir, "models"), spec.externalFileName)

    /**
     * sanitizeId swaps any character outside letters, digits, dot, underscore and hyphen for an
     * underscore, so an id like "seg net/v2" becomes "seg_net_v2" and stays a single safe file
     * name.
     */
    private val unpackedAssetModelFile: File
        get() = File(File(appContext.noBackupFilesDir, "mnn_models"), "${sanitizeId(spec.modelId)}.mnn")

    /**
     * Only GPU-type backends are given this path. It lives in cacheDir, so the system may delete
     * it, and the next GPU session then starts with no cache.
     */
    private val gpuCacheFile: File
        get() = File(appContext.cacheDir, "mnn_shader_cache_${sanitizeId(spec.modelId)}.bin")

    /**
     * Checks the same sources in the same order as resolveOrPrepareModelFile. Unlike that method,
     * it only confirms the asset can be opened and does not unpack it or compare lengths.
     */
    override fun isModelReady(): Boolean {
        val externalFile = externalModelFile
        if (externalFile.isFile && externalFile.length() > 0L) {
            return true
        }
        val unpackedFile = unpackedAssetModelFile
        if (unpackedFile.isFile && unpackedFile.length() > 0L) {
            return true
        }
        return hasAssetModel()
    }

    /**
     * The cheap file check runs on the caller's thread. The real work then moves to the inference
     * thread and waits for the mutex, so calls made at the same time run one after another.
     */
    override suspend fun cutoutPhoto(sourceFile: File): CutoutResult {
        if (!sourceFile.isFile || sourceFile.length() <= 0L) {
            return CutoutResult.Failed("source_file_missing")
        }
        return withContext(inferenceDispatcher) {
            inferenceMutex.withLock {
                cutoutLocked(sourceFile)
            }
        }
    }

    /**
     * Returns at once. The launched coroutine waits for any running cutout to finish before it
     * cancels the pending idle release and frees the executor's native sessions.
     */
    override fun release() {
        lifecycleScope.launch {
            inferenceMutex.withLock {
                idleReleaseJob?.cancel()
                idleReleaseJob = null
                executor?.release()
            }
        }
    }

    /**
     * The caller must hold inferenceMutex. The idle job is cancelled first so it cannot free the
     * executor while this run is using it.
     */
    private fun cutoutLocked(sourceFile: File): CutoutResult {
        idleReleaseJob?.cancel()
        idleReleaseJob = null
        val startedAtMs = SystemClock.elapsedRealtime()
        val modelFile = resolveOrPrepareModelFile()
        if (modelFile == null) {
            Log.w(TAG, "Cutout model unavailable: model=${spec.modelId} asset=${spec.assetPath}")
            return CutoutResult.ModelUnavailable
        }

        // Only the native libraries for GPU APIs that appear in the backend chain are requested,
        // and Vulkan is requested only if the spec allows it.
        val orderedBackends = spec.effectiveBackendChain
        if (!MnnNativeBridge.loadLibraries(
                needOpenCl = orderedBackends.any { it.type == MnnBackendType.OPENCL },
                needVulkan = spec.allowVulkan && orderedBackends.any { it.type == MnnBackendType.VULKAN },
            )
        ) {
            Log.w(
                TAG,
                "Cutout native library load failed: model=${spec.modelId} needOpenCl=${
                    orderedBackends.any { it.type == MnnBackendType.OPENCL }
                } needVulkan=${spec.allowVulkan && orderedBackends.any { it.type == MnnBackendType.VULKAN }}",
            )
            return CutoutResult.Failed("native_library_load_failed")
        }

        // These are kept nullable and outside the try block so the finally block can recycle
        // whatever was allocated before an early return or exception.
        var sourceBitmap: Bitmap? = null
        var pass2Bitmap: Bitmap? = null
        var pass1Bitmap: Bitmap? = null
        var outputBitmap: Bitmap? = null
        var croppedPass2Bitmap: Bitmap? = null

        return try {
            // Returning from inside try still runs the finally block, so the idle release is
            // scheduled even when decoding fails.
            sourceBitmap = decodeUprightSourceBitmap(sourceFile)
                ?: return CutoutResult.Failed("decode_source_failed")
            val decodedSourceBitmap = sourceBitmap

            // createScaledBitmap can return the source itself when the sizes already match. That
            // is why pass1Bitmap is later recycled only if it is not sourceBitmap.
            val pass1 = Bitmap.createScaledBitmap(
                decodedSourceBitmap,
                spec.inputSize,
                spec.inputSize,
                true,
            )
            // The native run is always handed an ARGB_8888 bitmap. A scaled copy in another config
            // is recycled after conversion unless it is the source.
            pass1Bitmap = if (pass1.config == Bitmap.Config.ARGB_8888) {
                pass1
            } else {
                pass1.copy(Bitmap.Config.ARGB_8888, false).also { converted ->
                    if (pass1 != decodedSourceBitmap && !pass1.isRecycled) {
                        pass1.recycle()
                    }
                }
            }

            val backendExecutor = getOrCreateExecutor(modelFile.absolutePath)
            // A Success outcome carries both the alpha mask and the backend option that produced
            // it, which is used for logging and the result label.
            val inferenceResult = backendExecutor.execute(pass1Bitmap!!)

            val successResult = when (inferenceResult) {
                is BackendRunOutcome.Success -> inferenceResult
                is BackendRunOutcome.Failed -> {
                    Log.w(
                        TAG,
                        "Cutout inference failed: model=${spec.modelId} reason=${inferenceResult.reason}",
                    )
                    return CutoutResult.Failed(inferenceResult.reason)
                }
            }

            val refineStartedAtMs = SystemClock.elapsedRealtime()
            val pass1AlphaMask = successResult.alphaMask
            val finalPixels: ByteArray
            val usedSourceForCompose: Bitmap
            val twoPass: Boolean

            // A null region means a single pass. Otherwise the region is a rectangle in
            // decoded-source pixels that gets its own higher-detail pass.
            val pass2Roi = CutoutPostProcessor.computePass2Roi(
                pass1RawAlpha = pass1AlphaMask,
                maskSize = spec.inputSize,
                srcW = decodedSourceBitmap.width,
                srcH = decodedSourceBitmap.height,
            )
            // Single pass: the mask is refined using the luma of the same scaled image the model
            // saw, and composed over the whole source.
            if (pass2Roi == null) {
                val lumaPlane = CutoutPostProcessor.extractNormalizedLuma(pass1Bitmap!!)
                finalPixels = CutoutPostProcessor.refineCutoutAlpha(
                    rawAlpha = pass1AlphaMask,
                    guideLuma = lumaPlane,
                    size = spec.inputSize,
                )
                usedSourceForCompose = decodedSourceBitmap
                twoPass = false
            } else {
                // Second pass runs inference again on the region of interest cropped from the source.
                croppedPass2Bitmap = Bitmap.createBitmap(
                    decodedSourceBitmap,
                    pass2Roi.left,
                    pass2Roi.top,
                    pass2Roi.width,
                    pass2Roi.height,
                )
                val pass2Input = Bitmap.createScaledBitmap(
                    croppedPass2Bitmap,
                    spec.inputSize,
                    spec.inputSize,
                    true,
                ).let { scaled ->
                    if (scaled.config == Bitmap.Config.ARGB_8888) {
                        scaled
                    } else {
                        scaled.copy(Bitmap.Config.ARGB_8888, false).also { converted ->
                            if (scaled != croppedPass2Bitmap && !scaled.isRecycled) {
                                scaled.recycle()
                            }
                        }
                    }
                }
                pass2Bitmap = pass2Input

                // A failed second pass does not fail the cutout. The code falls back to the
                // first-pass mask below.
                val pass2Result = backendExecutor.execute(pass2Input)
                if (pass2Result is BackendRunOutcome.Success) {
                    // The fused mask lives in the region's frame. For that reason its guide luma
                    // comes from pass2Input, and composing uses the cropped bitmap together with
                    // roiInFullSource so the bounds map back to full-source coordinates.
                    val fusedWithPass2 = CutoutPostProcessor.fusePass1SupportWithPass2(
                        pass1RawAlpha = pass1AlphaMask,
                        pass2RawAlpha = pass2Result.alphaMask,
                        maskSize = spec.inputSize,
                        srcW = decodedSourceBitmap.width,
                        srcH = decodedSourceBitmap.height,
                        roi = pass2Roi,
                    )
                    val pass2LumaPlane = CutoutPostProcessor.extractNormalizedLuma(pass2Input)
                    finalPixels = CutoutPostProcessor.refineCutoutAlpha(
                        rawAlpha = fusedWithPass2,
                        guideLuma = pass2LumaPlane,
                        size = spec.inputSize,
                    )
                    usedSourceForCompose = croppedPass2Bitmap
                    twoPass = true
                } else {
                    val lumaPlane = CutoutPostProcessor.extractNormalizedLuma(pass1Bitmap!!)
                    finalPixels = CutoutPostProcessor.refineCutoutAlpha(
                        rawAlpha = pass1AlphaMask,
                        guideLuma = lumaPlane,
                        size = spec.inputSize,
                    )
                    usedSourceForCompose = decodedSourceBitmap
                    twoPass = false
                }
            }

            // elapsedRealtime is monotonic, and coerceAtLeast keeps the logged duration from going
            // negative.
            val refineElapsedMs = (SystemClock.elapsedRealtime() - refineStartedAtMs).coerceAtLeast(0L)
            Log.i(
                TAG,
                "Cutout alpha refined: model=${spec.modelId} twoPass=$twoPass refineMs=$refineElapsedMs",
            )

            // A null compose result means the mask left no subject, which is reported as NoSubject
            // rather than Failed. Output size is capped at MAX_DECODE_PIXEL, the same cap used for
            // decoding.
            val composeResult = CutoutPostProcessor.composeCutoutWithBounds(
                source = usedSourceForCompose,
                alphaMask = finalPixels,
                maskSize = spec.inputSize,
                maxOutputPixel = MAX_DECODE_PIXEL,
                roiInFullSource = if (twoPass) pass2Roi else null,
                fullSourceWidth = decodedSourceBitmap.width,
                fullSourceHeight = decodedSourceBitmap.height,
            )
                ?: run {
                    Log.w(
                        TAG,
                        "Cutout produced no subject: model=${spec.modelId} backend=${successResult.option.label}",
                    )
                    return CutoutResult.NoSubject
                }

            val composedBitmap = composeResult.bitmap
            outputBitmap = composedBitmap
            // PNG is lossless, so the quality value is ignored. Returning from inside use still
            // closes the stream and runs finally.
            val pngBytes = ByteArrayOutputStream().use { output ->
                if (!composedBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    Log.w(TAG, "Cutout PNG encode failed: model=${spec.modelId}")
                    return CutoutResult.Failed("encode_png_failed")
                }
                output.toByteArray()
            }

            if (pngBytes.isEmpty()) {
                Log.w(TAG, "Cutout PNG bytes empty: model=${spec.modelId}")
                return CutoutResult.Failed("empty_png_bytes")
            }

            val elapsedMs = (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L)
            Log.i(
                TAG,
                "Cutout succeeded: model=${spec.modelId} backend=${successResult.option.label} twoPass=$twoPass elapsedMs=$elapsedMs bytes=${pngBytes.size} bounds=${composeResult.normalizedBounds}",
            )

            // Shader cache size is logged only for non-CPU backends, since only they are given the
            // cache path.
            if (successResult.option.type != MnnBackendType.CPU) {
                val cacheExists = gpuCacheFile.isFile
                val cacheBytes = if (cacheExists) gpuCacheFile.length() else 0L
                Log.i(
                    TAG,
                    "Cutout shader cache: model=${spec.modelId} exists=${cacheBytes > 0L} bytes=$cacheBytes",
                )
            }

            CutoutResult.Success(
                pngBytes = pngBytes,
                backendLabel = successResult.option.label,
                elapsedMs = elapsedMs,
                normalizedBounds = composeResult.normalizedBounds,
            )
        } catch (t: Throwable) {
            // Catching Throwable also turns errors such as OutOfMemoryError into a Failed result.
            // The reason is the message or, if there is none, the class name.
            Log.e(TAG, "Unexpected error during offline cutout", t)
            CutoutResult.Failed(t.message ?: t.javaClass.simpleName)
        } finally {
            // Release order matters. Each derived bitmap is recycled unless it is the same object
            // as the bitmap it came from, and sourceBitmap is recycled last. The idle release is
            // scheduled on every exit path, successful or not.
            outputBitmap.recycleUnless()
            pass2Bitmap.recycleUnless(croppedPass2Bitmap)
            croppedPass2Bitmap.recycleUnless(sourceBitmap)
            pass1Bitmap.recycleUnless(sourceBitmap)
            sourceBitmap.recycleUnless()
            scheduleIdleReleaseLocked()
        }
    }

    /**
     * Uses identity (===), not equality, to decide whether to keep a bitmap. Null and already
     * recycled bitmaps are skipped, so aliased variables never recycle twice.
     */
    private fun Bitmap?.recycleUnless(vararg keepBitmaps: Bitmap?) {
        val bitmap = this ?: return
        if (keepBitmaps.any { keep -> keep === bitmap }) {
            return
        }
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    /**
     * The caller must hold the mutex because this writes idleReleaseJob. The job takes the mutex
     * itself, so it waits for any running cutout. With the default 45,000 ms, a cutout 30 s after
     * the last one reuses the warm sessions, and 45 s of no use frees them.
     */
    private fun scheduleIdleReleaseLocked() {
        if (idleReleaseMillis <= 0L) return
        idleReleaseJob?.cancel()
        idleReleaseJob = lifecycleScope.launch {
            delay(idleReleaseMillis)
            inferenceMutex.withLock {
                executor?.release()
                idleReleaseJob = null
            }
        }
    }

    /**
     * Reuses the cached executor only when it was built for the same model path. If the path
     * changed, for example after an external model appears, the old executor's sessions are freed
     * before a new one is built.
     */
    private fun getOrCreateExecutor(modelPath: String): CutoutBackendExecutor<Bitmap> {
        val currentExecutor = executor
        val currentModelPath = executorModelPath
        if (currentExecutor != null && currentModelPath == modelPath) {
            return currentExecutor
        }
        currentExecutor?.release()
        val cachePath = gpuCacheFile.absolutePath
        // Adapts the native bridge to the executor. A handle of 0 from createSession means that
        // backend could not be created.
        val runner = object : CutoutBackendRunner<Bitmap> {
            override fun createSession(option: MnnBackendOption): Long {
                // Only GPU-type options get the shader cache file. The pre-create cache size is
                // measured just for the log line.
                val cachePathForOption = if (option.type != MnnBackendType.CPU) cachePath else null
                val cacheBefore = if (cachePathForOption != null && gpuCacheFile.isFile) {
                    gpuCacheFile.length()
                } else {
                    0L
                }
                val createStartedAt = SystemClock.elapsedRealtime()
                val handle = MnnNativeBridge.nativeCreateSession(
                    modelPath = modelPath,
                    forwardType = option.type.nativeForwardType,
                    precisionMode = option.precision.nativePrecisionMode,
                    numThreads = option.numThreads,
                    gpuMode = option.effectiveGpuMode,
                    expectedInputSize = spec.inputSize,
                    cacheFilePath = cachePathForOption,
                )
                val createElapsedMs = (SystemClock.elapsedRealtime() - createStartedAt).coerceAtLeast(0L)
                if (handle == 0L) {
                    Log.w(
                        TAG,
                        "Backend session create failed: model=${spec.modelId} backend=${option.label} elapsedMs=$createElapsedMs",
                    )
                } else {
                    Log.i(
                        TAG,
                        "Backend session ready: model=${spec.modelId} backend=${option.label} createMs=$createElapsedMs cacheBeforeBytes=$cacheBefore",
                    )
                }
                return handle
            }

            // Returns the native status code unchanged, where 0 is success. The executor passes in
            // the normalisation and sigmoid flags.
            override fun runAlpha(
                handle: Long,
                input: Bitmap,
                outAlpha: ByteArray,
                normalizeInput: Boolean,
                applySigmoid: Boolean,
            ): Int {
                val runStartedAt = SystemClock.elapsedRealtime()
                val code = MnnNativeBridge.nativeRunAlpha(
                    handle = handle,
                    bitmap = input,
                    outAlpha = outAlpha,
                    normalizeInput = normalizeInput,
                    applySigmoid = applySigmoid,
                )
                val runElapsedMs = (SystemClock.elapsedRealtime() - runStartedAt).coerceAtLeast(0L)
                if (code != 0) {
                    Log.w(
                        TAG,
                        "Backend run failed: model=${spec.modelId} code=$code runMs=$runElapsedMs",
                    )
                } else {
                    Log.i(
                        TAG,
                        "Backend run finished: model=${spec.modelId} runMs=$runElapsedMs",
                    )
                }
                return code
            }

            override fun releaseSession(handle: Long) {
                MnnNativeBridge.nativeRelease(handle)
            }
        }

        return CutoutBackendExecutor(
            spec = spec,
            runner = runner,
        ).also { newExecutor ->
            executor = newExecutor
            executorModelPath = modelPath
        }
    }

    /**
     * A blank asset path means there is no asset. Opening and closing the stream proves the asset
     * exists, and any exception counts as absent.
     */
    private fun hasAssetModel(): Boolean = runCatching {
        if (spec.assetPath.isBlank()) return false
        appContext.assets.open(spec.assetPath).close()
    }.isSuccess

    /**
     * The order is: an external file, then a previously unpacked asset, then a fresh unpack. Null
     * means no model could be found or prepared.
     */
    private fun resolveOrPrepareModelFile(): File? {
        val externalFile = externalModelFile
        if (externalFile.isFile && externalFile.length() > 0L) {
            return externalFile
        }

        if (spec.assetPath.isBlank()) return null
        val unpackedFile = unpackedAssetModelFile
        // openFd throws for assets stored compressed, giving null. In that case any non-empty
        // unpacked file is accepted. With a known length of 8,000,000 bytes, an unpacked file of
        // 7,990,000 bytes is treated as stale and unpacked again.
        val assetLength = runCatching {
            appContext.assets.openFd(spec.assetPath).use { fd -> fd.length }
        }.getOrNull()
        if (unpackedFile.isFile &&
            unpackedFile.length() > 0L &&
            (assetLength == null || assetLength <= 0L || unpackedFile.length() == assetLength)
        ) {
            return unpackedFile
        }

        // Writing to a .tmp file and then renaming means a half-written copy never takes the final
        // name. If rename fails, the code copies instead. Any exception makes the method return
        // null.
        return runCatching {
            appContext.assets.open(spec.assetPath).use { input ->
                unpackedFile.parentFile?.mkdirs()
                val temporaryFile = File(unpackedFile.parentFile, "${unpackedFile.name}.tmp")
                if (temporaryFile.exists()) {
                    temporaryFile.delete()
                }
                temporaryFile.outputStream().buffered().use { output ->
                    input.copyTo(output)
                }
                if (temporaryFile.length() <= 0L) {
                    temporaryFile.delete()
                    // This return leaves resolveOrPrepareModelFile itself, and use still closes
                    // the asset stream.
                    return null
                }
                if (unpackedFile.exists()) {
                    unpackedFile.delete()
                }
                if (!temporaryFile.renameTo(unpackedFile)) {
                    temporaryFile.copyTo(unpackedFile, overwrite = true)
                    temporaryFile.delete()
                }
                unpackedFile
            }
        }.getOrNull()
    }

    /**
     * Reads only the bounds first so the sample size can be chosen before the full decode.
     * Orientation and the final downscale are then applied together in one matrix transform.
     */
    private fun decodeUprightSourceBitmap(sourceFile: File): Bitmap? {
        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(sourceFile.absolutePath, boundsOptions)
        val width = boundsOptions.outWidth
        val height = boundsOptions.outHeight
        if (width <= 0 || height <= 0) return null
        val exifOrientation = runCatching {
            ExifInterface(sourceFile.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val decodeOptions = BitmapFactory.Options().apply {
            // Subsampling only gets close to the cap, so the matrix below scales down further if
            // the upright long edge is still above MAX_DECODE_PIXEL.
            inSampleSize = PhotoCompressor.calculateInSampleSize(width, height, MAX_DECODE_PIXEL)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeFile(sourceFile.absolutePath, decodeOptions)
            ?: return null
        val transformMatrix = buildOrientationMatrix(exifOrientation)
        // When the orientation swaps axes, the upright width is the decoded height. For example,
        // decoded 2000x3000 with an axis swap becomes 3000x2000 upright, which is over 2048, so
        // the scale is 2048/3000 ≈ 0.683 and the result is about 2048x1365.
        val displayWidth = if (PhotoCompressor.orientationSwapsAxes(exifOrientation)) {
            decoded.height
        } else {
            decoded.width
        }
        val displayHeight = if (PhotoCompressor.orientationSwapsAxes(exifOrientation)) {
            decoded.width
        } else {
            decoded.height
        }
        val displayLongEdge = max(displayWidth, displayHeight)
        if (displayLongEdge > MAX_DECODE_PIXEL) {
            val scale = MAX_DECODE_PIXEL.toFloat() / displayLongEdge.toFloat()
            transformMatrix.postScale(scale, scale)
        }
        // A normal orientation with no downscale returns the decoded bitmap without making a copy.
        if (transformMatrix.isIdentity) {
            return decoded
        }
        // Filtering smooths the downscale. createBitmap may return the same instance, which is why
        // decoded is recycled only when a new bitmap was made.
        val transformed = Bitmap.createBitmap(
            decoded,
            0,
            0,
            decoded.width,
            decoded.height,
            transformMatrix,
            true,
        )
        if (transformed != decoded && !decoded.isRecycled) {
            decoded.recycle()
        }
        return transformed
    }

    /**
     * Maps each EXIF orientation to a transform that makes the image upright. Rotating about the
     * origin is fine because createBitmap moves the transformed bounds back to the origin. Unknown
     * or normal values leave the identity.
     */
    private fun buildOrientationMatrix(exifOrientation: Int): Matrix {
        val matrix = Matrix()
        when (exifOrientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // Post-operations apply in call order, so this rotates by 90 degrees first and
                // then mirrors, giving the transpose.
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> Unit
        }
        return matrix
    }

    companion object {
        private const val TAG = "MnnCutoutEngine"
        /**
         * The default idle time before native sessions are freed after the last cutout.
         */
        private const val DEFAULT_IDLE_RELEASE_MS = 45_000L
        /**
         * Caps the long edge of the upright decoded source and of the composed output.
         */
        private const val MAX_DECODE_PIXEL = 2048

        private fun sanitizeId(raw: String): String {
            return raw.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        }
    }
}
