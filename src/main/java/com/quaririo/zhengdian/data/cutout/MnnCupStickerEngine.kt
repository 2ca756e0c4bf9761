/*
 * Runs an on-device segmentation model over cup photos to locate a sticker, then flattens and
 * restores the sticker into a bitmap or JPEG. The segmentation model produces a mask in letterbox
 * coordinates. Flattening tries the optional UVDoc grid model first, then a curved fit of the
 * mask, then a cylindrical crop. All native work runs on one daemon thread and holds a single
 * mutex, so the cached segmentation executor, the unwarper session and the failed-backend set are
 * only touched there. Each inference cancels the pending idle release and schedules it again, so
 * unused native sessions are freed once the engine has sat idle for the delay.
 */
package com.quaririo.zhengdian.data.cutout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.data.media.PhotoCompressor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashSet
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The constructor only stores its arguments. Native libraries and sessions are created lazily by
 * warmUp or by the first inference, and are torn down by release or by the idle timer.
 */
class MnnCupStickerEngine(
    context: Context,
    internal val spec: CutoutModelSpec = CutoutModelSpec.cupStickerSegSpec(),
    private val unwarperSpec: CutoutModelSpec = CutoutModelSpec.cupStickerUnwarperSpec(),
    private val idleReleaseMillis: Long = DEFAULT_IDLE_RELEASE_MS
) {
    /**
     * Pairs a mask with the geometry used to build its input square, because every mask consumer
     * needs both to map pixels back to the upright bitmap.
     */
    private data class SegResult(val mask: ByteArray, val letterbox: LetterboxInfo)

    private val appContext = context.applicationContext
    /**
     * A single thread serializes native calls. It is a daemon thread, so it never keeps the
     * process alive.
     */
    private val inferenceDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "zhengdian-mnn-cupsticker").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps a failed warm-up or idle-release job from cancelling sibling jobs
     * launched on this scope.
     */
    private val lifecycleScope = CoroutineScope(SupervisorJob() + inferenceDispatcher)
    /**
     * Guards executor, the unwarper handle, option, path and failed set, and idleReleaseJob.
     * Methods whose names end in Locked assume the caller already holds it.
     */
    private val inferenceMutex = Mutex()

    /**
     * The executor is reused only while executorModelPath matches the resolved model path.
     * Otherwise getOrCreateExecutor replaces it.
     */
    private var executor: CutoutBackendExecutor<Bitmap>? = null
    private var executorModelPath: String? = null
    private var idleReleaseJob: Job? = null

    /**
     * A value of 0 means no native UVDoc session exists. Any nonzero handle must go through
     * releaseUnwarperSessionLocked so it is freed exactly once.
     */
    private var unwarperHandle: Long = 0L
    private var unwarperModelPath: String? = null
    private var unwarperOption: MnnBackendOption? = null
    /**
     * Backend options that failed for the current unwarper model path. Insertion order is kept.
     * The set is cleared when the path changes or when every option in the chain has failed.
     */
    private val unwarperFailedOptions = LinkedHashSet<MnnBackendOption>()

    /**
     * The first choice of model source. A non-empty file here wins over the packaged asset.
     */
    private val externalModelFile: File
        get() = File(File(appContext.filesDir, "models"), spec.externalFileName)

    /**
     * The asset is unpacked into the no-backup directory. The file name is the sanitized model id,
     * so an id with slashes or spaces still yields a flat file name.
     */
    private val unpackedAssetModelFile: File
        get() = File(File(appContext.noBackupFilesDir, "mnn_models"), sanitizeId(spec.modelId) + ".mnn")

    /**
     * This path is passed to the segmentation runner. The unwarper passes its own cache path only
     * to non-CPU backends.
     */
    private val gpuCacheFile: File
        get() = File(appContext.cacheDir, "mnn_shader_cache_${sanitizeId(spec.modelId)}.bin")

    private val externalUnwarperModelFile: File
        get() = File(File(appContext.filesDir, "models"), unwarperSpec.externalFileName)

    private val unpackedAssetUnwarperModelFile: File
        get() = File(
            File(appContext.noBackupFilesDir, "mnn_models"),
            sanitizeId(unwarperSpec.modelId) + ".mnn"
        )

    private val unwarperGpuCacheFile: File
        get() = File(appContext.cacheDir, "mnn_shader_cache_${sanitizeId(unwarperSpec.modelId)}.bin")

    /**
     * Checks three sources in order: a non-empty external file, a non-empty unpacked copy, and
     * finally whether the asset can be opened. It does not validate the model contents.
     */
    fun isModelReady(): Boolean {
        if (externalModelFile.isFile && externalModelFile.length() > 0L) return true
        if (unpackedAssetModelFile.isFile && unpackedAssetModelFile.length() > 0L) return true
        return hasAssetModel(spec.assetPath)
    }

    /** UVDoc 神经展平模型是否就绪。未就绪时自动提取回退到曲面拟合展平。 */
    fun isUnwarperModelReady(): Boolean {
        if (externalUnwarperModelFile.isFile && externalUnwarperModelFile.length() > 0L) return true
        if (unpackedAssetUnwarperModelFile.isFile && unpackedAssetUnwarperModelFile.length() > 0L) {
            return true
        }
        return hasAssetModel(unwarperSpec.assetPath)
    }

    /**
     * Returns at once. The preload runs on the inference thread, and any failure is swallowed, so
     * a later inference simply tries again.
     */
    fun warmUp() {
        if (!isModelReady()) return
        lifecycleScope.launch {
            inferenceMutex.withLock {
                // A preceding inference or warm-up may already have built the executor, so the
                // early return makes repeated warmUp calls cheap.
                if (executor != null) return@withLock
                val modelFile = resolveOrPrepareModelFile() ?: return@launch
                val backendChain = spec.effectiveBackendChain
                val needsOpenCl = backendChain.any { it.type == MnnBackendType.OPENCL }
                val needsVulkan = spec.allowVulkan && backendChain.any { it.type == MnnBackendType.VULKAN }
                if (!MnnNativeBridge.loadLibraries(needsOpenCl, needsVulkan)) return@launch
                runCatching { getOrCreateExecutor(modelFile.absolutePath) }
                // Even a warmed executor that is never used is released after the idle delay.
                scheduleIdleReleaseLocked()
            }
        }
    }

    /** 在已摆正位图上跑分割，返回 letterbox 坐标下的 mask 及对应的 letterbox 信息。 */
    private suspend fun runSegmentationMask(uprightBitmap: Bitmap): SegResult? {
        // A recycled or empty bitmap is rejected before the thread switch, so no native work is
        // queued for it.
        if (uprightBitmap.isRecycled || uprightBitmap.width <= 0 || uprightBitmap.height <= 0) {
            return null
        }
        // Switching to the inference thread before taking the mutex keeps every native call on the
        // single executor thread.
        return withContext(inferenceDispatcher) {
            inferenceMutex.withLock { runSegmentationLocked(uprightBitmap) }
        }
    }

    /**
     * Requires the mutex held on the inference thread. It returns null on a missing model, failed
     * library load, backend failure or any thrown error, and never propagates exceptions.
     */
    private fun runSegmentationLocked(uprightBitmap: Bitmap): SegResult? {
        // Cancels the pending idle release first, so the executor cannot be released while this
        // run uses it. A job already waiting on the mutex is also stopped, because Mutex waits are
        // cancellable.
        idleReleaseJob?.cancel()
        idleReleaseJob = null
        val startedAt = SystemClock.elapsedRealtime()
        // Elapsed time is measured from here, so the logged time includes model unpacking, library
        // loading and letterbox rendering, not just the backend run.
        val modelFile = resolveOrPrepareModelFile() ?: return null
        val backendChain = spec.effectiveBackendChain
        val needsOpenCl = backendChain.any { it.type == MnnBackendType.OPENCL }
        val needsVulkan = spec.allowVulkan && backendChain.any { it.type == MnnBackendType.VULKAN }
        if (!MnnNativeBridge.loadLibraries(needsOpenCl, needsVulkan)) return null

        var letterboxBitmap: Bitmap? = null
        return try {
            // The letterbox scales the photo into a square of spec.inputSize. The returned padX,
            // padY, scaledW and scaledH are reused later to map the mask back.
            val letterbox = CupStickerUnwarper.computeLetterbox(
                uprightBitmap.width,
                uprightBitmap.height,
                spec.inputSize
            )
            letterboxBitmap = renderLetterbox(uprightBitmap, letterbox)
            val modelPath = modelFile.absolutePath
            val executor = getOrCreateExecutor(modelPath)
            // Failure reasons are only logged. Callers see null and cannot tell a backend failure
            // from a missing model.
            when (val outcome = executor.execute(letterboxBitmap)) {
                is BackendRunOutcome.Failed -> {
                    android.util.Log.w(TAG, "Cup sticker seg failed: ${outcome.reason}")
                    null
                }
                is BackendRunOutcome.Success -> {
                    val totalElapsedMs = SystemClock.elapsedRealtime() - startedAt
                    android.util.Log.i(
                        TAG,
                        "Cup sticker seg done: backend=${outcome.option.label} elapsedMs=${totalElapsedMs.coerceAtLeast(0L)}"
                    )
                    SegResult(outcome.alphaMask, letterbox)
                }
            }
        } catch (error: Throwable) {
            android.util.Log.e(TAG, "Cup sticker seg error", error)
            null
        } finally {
            // The letterbox bitmap is owned here and is always recycled. The caller's upright
            // bitmap is never recycled in this method.
            if (letterboxBitmap != null && !letterboxBitmap.isRecycled) {
                letterboxBitmap.recycle()
            }
            // Runs on success, failure and exception alike, so the idle timer always restarts from
            // the end of the last inference.
            scheduleIdleReleaseLocked()
        }
    }

    /**
     * Returns the curved alignment only. It gives null when segmentation fails or the mask cannot
     * be fitted, and has no box fallback.
     */
    suspend fun detectStickerAlignment(uprightBitmap: Bitmap): StickerAlignment? {
        val seg = runSegmentationMask(uprightBitmap) ?: return null
        return CupStickerUnwarper.fitCurvedAlignmentFromMask(
            mask = seg.mask,
            maskSize = spec.inputSize,
            letterbox = seg.letterbox
        )
    }

    /**
     * Prefers the bounding box of a curved fit and falls back to the box the mask yields directly.
     * Null means both failed or segmentation failed.
     */
    suspend fun detectStickerBox(uprightBitmap: Bitmap): NormalizedBox? {
        val seg = runSegmentationMask(uprightBitmap) ?: return null
        val fitted = CupStickerUnwarper.fitCurvedAlignmentFromMask(
            mask = seg.mask,
            maskSize = spec.inputSize,
            letterbox = seg.letterbox
        )
        if (fitted != null) return fitted.boundingBox()
        return CupStickerUnwarper.extractStickerBoxFromMask(
            mask = seg.mask,
            maskSize = spec.inputSize,
            letterbox = seg.letterbox
        )
    }

    /**
     * 自动抠出卡面：分割 → 展平（神经解包优先，否则曲面拟合展平，再否则圆柱近似）→
     * 复原纸面外观，返回位图及其 JPEG 字节。
     */
    suspend fun autoExtractStickerBitmap(
        sourceFile: File,
        defaultCurvature: Float = 0.24f
    ): Pair<Bitmap, ByteArray>? = withContext(Dispatchers.Default) {
        // The photo is decoded upright with its longest edge capped at 1920. This bitmap is owned
        // here and recycled in the outer finally.
        val uprightBitmap = decodeUprightBitmap(sourceFile, 1920) ?: return@withContext null
        try {
            // Returning null here still reaches the finally below, so the decoded bitmap is not
            // leaked.
            val seg = runSegmentationMask(uprightBitmap) ?: return@withContext null

            // Picks the first tier that yields a bitmap. With a ready unwarper and a usable
            // context, the neural result is used. A null neural result or context falls through to
            // the curved fit, then to the cylindrical crop.
            val unwarped = run {
                // 1) 神经解包
                if (isUnwarperModelReady()) {
                    val context = CupStickerUnwarper.buildMaskUVDocContext(
                        mask = seg.mask,
                        maskSize = spec.inputSize,
                        letterbox = seg.letterbox,
                        srcW = uprightBitmap.width,
                        srcH = uprightBitmap.height
                    )
                    if (context != null) {
                        // The neural tier caps its output at 760, while both geometric tiers use
                        // 960.
                        val warped = runNeuralUnwarp(
                            uprightBitmap = uprightBitmap,
                            context = context,
                            maxOutputEdge = 760
                        )
                        if (warped != null) return@run warped
                    }
                }
                // 2) 曲面拟合展平
                val fitted = CupStickerUnwarper.fitCurvedAlignmentFromMask(
                    mask = seg.mask,
                    maskSize = spec.inputSize,
                    letterbox = seg.letterbox
                )
                // A successful curved fit ends the search, so the cylindrical crop only runs when
                // no alignment can be fitted from the mask.
                if (fitted != null) {
                    return@run CupStickerUnwarper.unwarpWithAlignment(
                        source = uprightBitmap,
                        alignment = fitted,
                        maxOutputEdge = 960
                    )
                }
                // 3) 圆柱近似
                val box = CupStickerUnwarper.extractStickerBoxFromMask(
                    mask = seg.mask,
                    maskSize = spec.inputSize,
                    letterbox = seg.letterbox
                ) ?: return@withContext null
                // This tier is reached only after a box was found. With no box the whole call
                // returns null, and the outer finally still recycles the upright bitmap.
                CupStickerUnwarper.unwarpCylindricalCrop(
                    source = uprightBitmap,
                    box = box,
                    curvature = defaultCurvature,
                    maxOutputEdge = 960
                )
            }

            // The unwarped intermediate is recycled as soon as restoration returns or throws,
            // unless it is the upright source, which the outer finally owns.
            val restored = try {
                CupStickerUnwarper.restorePaperAppearance(unwarped)
            } finally {
                // The identity check stops this finally from recycling the upright bitmap.
                if (unwarped != uprightBitmap && !unwarped.isRecycled) {
                    unwarped.recycle()
                }
            }
            // Compression at quality 92 either yields the bytes or recycles the restored bitmap
            // and returns null. An empty array is treated like a failed compression by the takeIf
            // and run chain below.
            val jpegBytes = ByteArrayOutputStream().use { out ->
                if (!restored.compress(Bitmap.CompressFormat.JPEG, 92, out)) {
                    if (restored != uprightBitmap && !restored.isRecycled) restored.recycle()
                    return@withContext null
                }
                out.toByteArray()
            }.takeIf { it.isNotEmpty() } ?: run {
                if (restored != uprightBitmap && !restored.isRecycled) restored.recycle()
                return@withContext null
            }
            // When restoration hands back the upright bitmap itself, a copy is returned, because
            // the outer finally is about to recycle the original.
            val outputBitmap = if (restored == uprightBitmap) {
                restored.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                restored
            }
            outputBitmap to jpegBytes
        } finally {
            // Recycles the decoded photo on every exit path, including the early null returns.
            if (!uprightBitmap.isRecycled) uprightBitmap.recycle()
        }
    }

    /**
     * The caller keeps ownership of uprightBitmap, and it is not recycled here. The JPEG variant
     * checks whether the result is the input bitmap before recycling it.
     */
    suspend fun unwarpWithAlignmentOrNeural(
        uprightBitmap: Bitmap,
        alignment: StickerAlignment,
        useNeuralUnwarp: Boolean = true,
        maxOutputEdge: Int = 960
    ): Bitmap? = withContext(Dispatchers.Default) {
        // 未启用神经展平或展平模型未就绪时，直接按给定姿态展平
        if (!useNeuralUnwarp || !isUnwarperModelReady()) {
            // With the neural path off or no unwarper model, segmentation is skipped entirely and
            // only the given alignment is used.
            return@withContext CupStickerUnwarper.unwarpWithAlignment(
                source = uprightBitmap,
                alignment = alignment,
                maxOutputEdge = maxOutputEdge
            )
        }
        // A failed segmentation returns null rather than falling back to the alignment, even
        // though an alignment was supplied.
        val seg = runSegmentationMask(uprightBitmap) ?: return@withContext null
        val context = CupStickerUnwarper.buildMaskUVDocContext(
            mask = seg.mask,
            maskSize = spec.inputSize,
            letterbox = seg.letterbox,
            srcW = uprightBitmap.width,
            srcH = uprightBitmap.height
        )
        val neural = if (context != null) {
            runNeuralUnwarp(
                uprightBitmap = uprightBitmap,
                context = context,
                maxOutputEdge = maxOutputEdge
            )
        } else {
            null
        }
        // The given alignment is the fallback whenever the UVDoc context or the neural grid is
        // unavailable.
        neural ?: CupStickerUnwarper.unwarpWithAlignment(
            source = uprightBitmap,
            alignment = alignment,
            maxOutputEdge = maxOutputEdge
        )
    }

    /**
     * 生成拉正并复原纸面外观后的 JPEG，在 Default 调度器上执行。
     */
    suspend fun unwarpWithAlignmentOrNeuralJpeg(
        uprightBitmap: Bitmap,
        alignment: StickerAlignment,
        useNeuralUnwarp: Boolean = true
    ): ByteArray? = withContext(Dispatchers.Default) {
        // The nested Default switch inside unwarpWithAlignmentOrNeural is a no-op here, because
        // this call already runs on Default.
        val corrected = unwarpWithAlignmentOrNeural(
            uprightBitmap = uprightBitmap,
            alignment = alignment,
            useNeuralUnwarp = useNeuralUnwarp
        ) ?: return@withContext null
        // The same ownership rule as autoExtractStickerBitmap applies: the intermediate is
        // recycled once restoration finishes, unless it is the caller's bitmap.
        val restored = try {
            CupStickerUnwarper.restorePaperAppearance(corrected)
        } finally {
            if (corrected != uprightBitmap && !corrected.isRecycled) {
                corrected.recycle()
            }
        }
        // The non-local return on a failed compress still runs the finally, so the restored bitmap
        // is recycled on every path.
        return@withContext try {
            ByteArrayOutputStream().use { output ->
                if (!restored.compress(Bitmap.CompressFormat.JPEG, 92, output)) return@withContext null
                output.toByteArray().takeIf { it.isNotEmpty() }
            }
        } finally {
            if (restored != uprightBitmap && !restored.isRecycled) restored.recycle()
        }
    }

    /**
     * Only the bytes are needed, so the bitmap from autoExtractStickerBitmap is recycled before
     * the bytes are returned.
     */
    suspend fun autoExtractStickerJpeg(
        sourceFile: File,
        defaultCurvature: Float = 0.24f
    ): ByteArray? = autoExtractStickerBitmap(sourceFile, defaultCurvature)?.let { (bitmap, bytes) ->
        if (!bitmap.isRecycled) bitmap.recycle()
        bytes
    }

    /**
     * Asynchronous: the release waits for the mutex, so an inference already running finishes
     * first. The call returns before the native resources are freed.
     */
    fun release() {
        lifecycleScope.launch {
            inferenceMutex.withLock {
                idleReleaseJob?.cancel()
                idleReleaseJob = null
                executor?.release()
                releaseUnwarperSessionLocked()
            }
        }
    }

    /**
     * Requires the mutex. The launched job takes the mutex itself after the delay, so it runs only
     * between inferences.
     */
    private fun scheduleIdleReleaseLocked() {
        // Zero or a negative delay turns idle release off, and sessions then live until release is
        // called.
        if (idleReleaseMillis <= 0L) return
        idleReleaseJob?.cancel()
        // Replacing the previous job keeps at most one pending release. With the default of 45000
        // ms, a session idle for 45 s is freed.
        idleReleaseJob = lifecycleScope.launch {
            delay(idleReleaseMillis)
            inferenceMutex.withLock {
                executor?.release()
                releaseUnwarperSessionLocked()
                idleReleaseJob = null
            }
        }
    }

    /**
     * The handle and option are cleared before the native release. A throwing release therefore
     * still leaves the engine in the no-session state.
     */
    private fun releaseUnwarperSessionLocked() {
        val handle = unwarperHandle
        unwarperHandle = 0L
        unwarperOption = null
        if (handle != 0L) {
            runCatching { MnnNativeBridge.nativeReleaseFloatSession(handle) }
        }
    }

    /**
     * Resizes the cropped region to the unwarper input size, runs the grid model, and warps the
     * source with the resulting grid. It returns null when input preparation or the grid fails.
     */
    internal suspend fun runNeuralUnwarp(
        uprightBitmap: Bitmap,
        context: UVDocCropContext,
        maxOutputEdge: Int = 760
    ): Bitmap? {
        // This input bitmap is owned here and recycled in the finally below, whatever the grid
        // outcome.
        val inputBitmap = CupStickerUnwarper.prepareUVDocInput(
            uprightBitmap,
            context,
            unwarperSpec.inputWidth,
            unwarperSpec.inputHeight
        ) ?: return null
        try {
            // A null grid means every backend failed or produced an invalid grid. The caller then
            // falls back to the geometric unwarp.
            val grid = runUnwarperGrid(inputBitmap) ?: return null
            return CupStickerUnwarper.finalizeUVDocUnwarp(
                uprightBitmap,
                grid,
                context,
                unwarperSpec.outputGridHeight,
                unwarperSpec.outputGridWidth,
                maxOutputEdge,
                true
            )
        } finally {
            if (!inputBitmap.isRecycled) inputBitmap.recycle()
        }
    }

    /** 运行 UVDoc 模型得到展平网格；按后端链依次尝试，失败的后端在本模型路径下跳过。 */
    private suspend fun runUnwarperGrid(inputBitmap: Bitmap): FloatArray? {
        // The native session is created for exactly inputWidth by inputHeight, so an input of any
        // other size is rejected before switching threads.
        if (inputBitmap.isRecycled ||
            inputBitmap.width != unwarperSpec.inputWidth ||
            inputBitmap.height != unwarperSpec.inputHeight
        ) {
            return null
        }
        return withContext(inferenceDispatcher) {
            inferenceMutex.withLock {
                // The same idle-cancel and reschedule bracket as segmentation, so neither session
                // is released while the grid model runs.
                idleReleaseJob?.cancel()
                idleReleaseJob = null
                val startedAt = SystemClock.elapsedRealtime()
                // The early returns exit only the withLock block. Both return null before the try
                // block, so no idle release is rescheduled for them.
                val modelFile = resolveOrPrepareUnwarperModelFile() ?: return@withLock null
                val backendChain = unwarperSpec.effectiveBackendChain
                val needsOpenCl = backendChain.any { it.type == MnnBackendType.OPENCL }
                val needsVulkan = unwarperSpec.allowVulkan && backendChain.any { it.type == MnnBackendType.VULKAN }
                if (!MnnNativeBridge.loadLibraries(needsOpenCl, needsVulkan)) return@withLock null

                try {
                    val modelPath = modelFile.absolutePath
                    // Changing the model file invalidates the cached session and forgets previous
                    // backend failures, because they belonged to another model.
                    if (unwarperModelPath != modelPath) {
                        releaseUnwarperSessionLocked()
                        unwarperFailedOptions.clear()
                        unwarperModelPath = modelPath
                    }
                    // The output holds gridSize x values followed by gridSize y values. With a
                    // grid 4 wide and 3 high, gridX is output[0..11] and gridY is output[12..23].
                    val gridSize = unwarperSpec.outputGridWidth * unwarperSpec.outputGridHeight
                    // The output buffer is shared by every backend attempt, and the array returned
                    // is the one filled by the last successful run.
                    val output = FloatArray(unwarperSpec.outputElementCount)
                    val outputShape = IntArray(4)

                    // 输出前半为 x 网格、后半为 y 网格，需为有效且未折叠的网格
                    fun runWithHandle(handle: Long, option: MnnBackendOption): Boolean {
                        // A thrown native error maps to the nonzero code -4, so it is handled like
                        // any failed return code.
                        val code = runCatching {
                            MnnNativeBridge.nativeRunFloatModel(handle, inputBitmap, null, null, output, outputShape)
                        }.getOrDefault(-4)
                        if (code != 0) {
                            Log.w(TAG, "UVDoc unwarp failed on ${option.label}: code=$code")
                            return false
                        }
                        // The grid is split into copies so the validity check sees separate x and
                        // y planes of outputGridHeight by outputGridWidth.
                        val gridX = FloatArray(gridSize) { output[it] }
                        val gridY = FloatArray(gridSize) { output[gridSize + it] }
                        if (!CupStickerUnwarper.isValidUVGrid2D(
                                gridX,
                                gridY,
                                unwarperSpec.outputGridHeight,
                                unwarperSpec.outputGridWidth
                            )
                        ) {
                            Log.w(TAG, "UVDoc produced invalid/folded grid on ${option.label}; falling back")
                            return false
                        }
                        return true
                    }

                    // The cached session is tried first. If it fails, it is released and its
                    // option is marked failed, so the chain loop below skips it.
                    val cachedHandle = unwarperHandle
                    val cachedOption = unwarperOption
                    if (cachedHandle != 0L && cachedOption != null) {
                        if (runWithHandle(cachedHandle, cachedOption)) {
                            val elapsedMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
                            Log.i(TAG, "UVDoc unwarp done: backend=${cachedOption.label} elapsedMs=$elapsedMs")
                            return@withLock output
                        }
                        releaseUnwarperSessionLocked()
                        unwarperFailedOptions.add(cachedOption)
                    }

                    // CPU sessions get a null cache path. Every other backend shares the unwarper
                    // shader cache file.
                    val shaderCachePath = unwarperGpuCacheFile.absolutePath
                    for (option in backendChain) {
                        if (option in unwarperFailedOptions) continue
                        // Options appear in chain order. Previously failed ones are skipped until
                        // the set is cleared.
                        val cachePath = if (option.type == MnnBackendType.CPU) null else shaderCachePath
                        val handle = runCatching {
                            MnnNativeBridge.nativeCreateFloatSession(
                                modelPath,
                                option.type.nativeForwardType,
                                option.precision.nativePrecisionMode,
                                option.numThreads,
                                option.effectiveGpuMode,
                                unwarperSpec.inputWidth,
                                unwarperSpec.inputHeight,
                                cachePath
                            )
                        }.getOrDefault(0L)
                        // A session that cannot be created is marked failed for this model path
                        // and never retried until the set is cleared.
                        if (handle == 0L) {
                            unwarperFailedOptions.add(option)
                            continue
                        }
                        // Only a session that produced a valid grid is kept as the cached handle.
                        // Any other created session is freed right away.
                        if (runWithHandle(handle, option)) {
                            unwarperHandle = handle
                            unwarperOption = option
                            val elapsedMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
                            Log.i(TAG, "UVDoc unwarp done: backend=${option.label} elapsedMs=$elapsedMs")
                            return@withLock output
                        }
                        // A session that ran but failed validation is released, and its option is
                        // excluded from further attempts.
                        runCatching { MnnNativeBridge.nativeReleaseFloatSession(handle) }
                        unwarperFailedOptions.add(option)
                    }
                    // When every option has failed, the set is emptied so the next call retries
                    // the whole chain instead of failing forever.
                    unwarperFailedOptions.clear()
                    null
                } catch (error: Throwable) {
                    Log.e(TAG, "UVDoc unwarp error", error)
                    null
                } finally {
                    scheduleIdleReleaseLocked()
                }
            }
        }
    }

    /**
     * Reuses the executor only for the same model path. A different path releases the old executor
     * first, so at most one executor holds native resources.
     */
    private fun getOrCreateExecutor(modelPath: String): CutoutBackendExecutor<Bitmap> {
        val current = executor
        if (current != null && executorModelPath == modelPath) return current
        current?.release()
        val gpuCachePath = gpuCacheFile.absolutePath
        val runner = MnnCupStickerEngineRunner(gpuCachePath, modelPath, this)
        val created = CutoutBackendExecutor(spec, runner)
        executor = created
        executorModelPath = modelPath
        return created
    }

    /**
     * The output is always a square of lb.inputSize. The source is scaled into the padded
     * rectangle, and the area outside it keeps the fixed fill colour.
     */
    private fun renderLetterbox(src: Bitmap, lb: LetterboxInfo): Bitmap {
        val bitmap = Bitmap.createBitmap(lb.inputSize, lb.inputSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The background is filled first so the padding bands hold a constant colour rather than
        // transparent pixels.
        canvas.drawColor(Color.rgb(124, 116, 104))
        canvas.drawBitmap(
            src,
            null,
            Rect(lb.padX, lb.padY, lb.padX + lb.scaledW, lb.padY + lb.scaledH),
            null
        )
        return bitmap
    }

    /**
     * Existence is tested by opening the asset. A blank path or any open error yields false.
     */
    private fun hasAssetModel(assetPath: String): Boolean {
        if (assetPath.isBlank()) return false
        return runCatching { appContext.assets.open(assetPath).use { true } }.getOrDefault(false)
    }

    private fun resolveOrPrepareModelFile(): File? =
        resolveOrPrepareFile(externalModelFile, spec.assetPath, unpackedAssetModelFile)

    private fun resolveOrPrepareUnwarperModelFile(): File? =
        resolveOrPrepareFile(externalUnwarperModelFile, unwarperSpec.assetPath, unpackedAssetUnwarperModelFile)

    /** 优先用外部模型文件；否则把 asset 解包到目标路径（大小与 asset 一致时直接复用）。 */
    private fun resolveOrPrepareFile(externalFile: File, assetPath: String, targetFile: File): File? {
        // A non-empty external file always takes priority, and the asset is not consulted.
        if (externalFile.isFile && externalFile.length() > 0L) return externalFile
        if (assetPath.isBlank()) return null
        // openFd can throw, for example for a compressed asset. The length is then null, and any
        // non-empty unpacked copy is accepted.
        val assetLength = runCatching { appContext.assets.openFd(assetPath).use { it.length } }.getOrNull()
        // An unpacked copy is reused when it is non-empty and its size matches the asset, or when
        // the asset size is unknown. A size mismatch triggers a fresh unpack.
        if (targetFile.isFile && targetFile.length() > 0L &&
            (assetLength == null || assetLength <= 0L || targetFile.length() == assetLength)
        ) {
            return targetFile
        }
        return runCatching {
            appContext.assets.open(assetPath).use { input ->
                targetFile.parentFile?.mkdirs()
                // The asset is written to a temporary sibling first, so an interrupted copy never
                // leaves a partial file under the target name.
                val tempFile = File(targetFile.parentFile, targetFile.name + ".tmp")
                if (tempFile.exists()) tempFile.delete()
                FileOutputStream(tempFile).buffered().use { output -> input.copyTo(output) }
                // An empty copy is discarded, and the function returns null without touching an
                // existing target.
                if (tempFile.length() <= 0L) {
                    tempFile.delete()
                    return@use null
                }
                if (targetFile.exists()) targetFile.delete()
                // If the rename fails, the temporary file is copied over the target and then
                // deleted.
                if (!tempFile.renameTo(targetFile)) {
                    tempFile.copyTo(targetFile, overwrite = true)
                    tempFile.delete()
                }
                targetFile
            }
        }.getOrNull()
    }

    companion object {
        private const val DEFAULT_IDLE_RELEASE_MS = 45_000L
        private const val TAG = "MnnCupStickerEngine"

        /**
         * Replaces every character other than letters, digits, dot, underscore and hyphen. For
         * example, "cup/seg v2" becomes "cup_seg_v2".
         */
        private fun sanitizeId(raw: String): String = Regex("[^a-zA-Z0-9._-]").replace(raw, "_")
    }
}

/** 按 EXIF 方向摆正并把长边缩到 maxEdge 以内。 */
internal fun decodeUprightBitmap(sourceFile: File, maxEdge: Int): Bitmap? {
    // Any exception during decoding, EXIF reading or transformation yields null. The explicit
    // returns inside the block return null from the function directly.
    return runCatching {
        if (!sourceFile.isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
        // The first decode reads only the bounds. A file the decoder cannot read reports no
        // positive size and is rejected here.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val decodeOptions = BitmapFactory.Options().apply {
            // Subsampling at decode time reduces memory. The exact downscale is then applied
            // through the matrix below.
            inSampleSize = PhotoCompressor.calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bitmap = BitmapFactory.decodeFile(sourceFile.absolutePath, decodeOptions) ?: return null
        // An unreadable EXIF block is treated as normal orientation, so the bitmap is used as
        // decoded.
        val orientation = runCatching {
            ExifInterface(sourceFile.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // Orientation transforms go into the matrix first and the scale is appended after them, so
        // one createBitmap call does both.
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        val swapsAxes = PhotoCompressor.orientationSwapsAxes(orientation)
        val longestEdge = maxOf(
            if (swapsAxes) bitmap.height else bitmap.width,
            if (swapsAxes) bitmap.width else bitmap.height
        )
        // Example: a decoded 2000 by 1500 bitmap with maxEdge 1920 gives scale 0.96 and an output
        // of 1920 by 1440.
        if (longestEdge > maxEdge) {
            val scale = maxEdge.toFloat() / longestEdge
            matrix.postScale(scale, scale)
        }
        // An identity matrix means no rotation, flip or scaling, and the decoded bitmap is
        // returned as is.
        if (!matrix.isIdentity) {
            val transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // The decoded bitmap is recycled only when createBitmap returned a distinct object.
            if (transformed != bitmap && !bitmap.isRecycled) {
                bitmap.recycle()
            }
            bitmap = transformed
        }
        bitmap
    }.getOrNull()
}
