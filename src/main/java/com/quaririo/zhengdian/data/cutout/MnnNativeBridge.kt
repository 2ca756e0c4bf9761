/*
 * Loads the MNN native libraries on demand and exposes the JNI entry points for alpha, float-model
 * and OCR sessions, each addressed by a Long handle. loadLibraries should return true before any
 * external function is used, because JNI resolves them only from loaded libraries. Load state
 * lives in volatile flags changed inside the synchronized loader. Required libraries are retried
 * on later calls until they succeed, while optional backends are tried at most once. Emulators
 * whose CPU flags include sve2 or sme2 are refused before any library is touched.
 */
package com.quaririo.zhengdian.data.cutout

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import java.io.File
import java.util.Locale

object MnnNativeBridge {
    private const val TAG = "MnnNativeBridge"

    /**
     * Failures use negative codes and success is zero.
     */
    const val ERR_INVALID_HANDLE = -1
    const val ERR_INVALID_INPUT = -2
    const val ERR_NON_FINITE_OUTPUT = -3
    const val ERR_INFERENCE_FAILED = -4
    const val RESULT_OK = 0

    /**
     * Emulator environments may enable SVE2/SME2 and then crash with SIGILL
     * while loading the MNN core; the skip is logged only once.
     */
    @Volatile
    private var unsupportedEmulatorLogged = false

    /**
     * Reads /proc/cpuinfo only on emulator hardware. A read failure yields empty text, which never
     * matches, so loading goes ahead.
     */
    private fun isUnsupportedEmulatorMnnHost(): Boolean {
        val hardware = Build.HARDWARE.orEmpty()
        val emulatorHardware = hardware.equals("ranchu", ignoreCase = true) ||
            hardware.equals("goldfish", ignoreCase = true)
        if (!emulatorHardware) return false
        val cpuInfo = runCatching { File("/proc/cpuinfo").readText() }
            .getOrDefault("")
        return isUnsupportedEmulatorMnnAbi(hardware, cpuInfo)
    }

    /**
     * Takes the hardware name and cpuinfo text as plain strings and repeats the hardware check, so
     * it gives the full answer on its own.
     */
    internal fun isUnsupportedEmulatorMnnAbi(hardware: String, cpuInfo: String): Boolean {
        val emulatorHardware = hardware.equals("ranchu", ignoreCase = true) ||
            hardware.equals("goldfish", ignoreCase = true)
        if (!emulatorHardware) return false
        // Splitting on any whitespace turns the text into whole tokens, so only a complete flag
        // matches. For example, "Features: fp asimd sve2" gives a set containing sve2, while a
        // token like sve2x would not match.
        val flags = cpuInfo.lowercase(Locale.ROOT)
            .split(Regex("""\s+"""))
            .toSet()
        return flags.contains("sve2") || flags.contains("sme2")
    }

    /**
     * Lazy loading of the MNN native runtime. Optional backends (`MNN_CL`,
     * `MNN_Vulkan`) are attempted at most once and never throw; failures are logged.
     *
     * Returns true when the bridge JNI library and the MNN core are loaded,
     * false when the runtime cannot host any inference at all.
     */
    @Synchronized
    fun loadLibraries(needOpenCl: Boolean, needVulkan: Boolean): Boolean {
        // This check runs on every call, ahead of the cached flags, so an affected emulator always
        // gets false. The warning is logged only once.
        if (isUnsupportedEmulatorMnnHost()) {
            if (!unsupportedEmulatorLogged) {
                unsupportedEmulatorLogged = true
                Log.w(
                    TAG,
                    "Skipping MNN native libraries on Android emulator (${Build.HARDWARE}) exposing sve2/sme2 to avoid SIGILL",
                )
            }
            return false
        }
        // The core library is loaded first. If it fails, neither optional backend nor the JNI
        // library is tried, and the next call tries the core again.
        if (!coreLoaded) {
            coreLoaded = loadOptionalOrRequired("MNN", required = true)
            if (!coreLoaded) return false
        }
        // Marked as attempted before loading, so a failure is logged once and never retried.
        // Optional results never change the return value.
        if (needOpenCl && !openClAttempted) {
            openClAttempted = true
            loadOptionalOrRequired("MNN_CL", required = false)
        }
        if (needVulkan && !vulkanAttempted) {
            vulkanAttempted = true
            loadOptionalOrRequired("MNN_Vulkan", required = false)
        }
        // A failure leaves jniLoaded false, so a later call retries it. The optional backends are
        // not retried then, because they were already marked as attempted.
        if (!jniLoaded) {
            jniLoaded = loadOptionalOrRequired("zhengdian_mnn", required = true)
        }
        return coreLoaded && jniLoaded
    }

    private fun loadOptionalOrRequired(libName: String, required: Boolean): Boolean {
        return try {
            System.loadLibrary(libName)
            true
        } catch (e: Throwable) {
            if (required) {
                Log.e(TAG, "Failed to load required native library: $libName", e)
            } else {
                Log.w(TAG, "Optional native backend library unavailable: $libName (${e.message})")
            }
            false
        }
    }

    /**
     * The core and JNI flags record success, while the attempted flags record that a try happened
     * whatever its outcome.
     */
    @Volatile
    private var coreLoaded = false

    @Volatile
    private var jniLoaded = false

    @Volatile
    private var openClAttempted = false

    @Volatile
    private var vulkanAttempted = false

    external fun nativeCreateSession(
        modelPath: String,
        forwardType: Int,
        precisionMode: Int,
        numThreads: Int,
        gpuMode: Int,
        expectedInputSize: Int,
        cacheFilePath: String?,
    ): Long

    /**
     * Takes the expected width and height separately instead of the single input size used by
     * nativeCreateSession.
     */
    external fun nativeCreateFloatSession(
        modelPath: String,
        forwardType: Int,
        precisionMode: Int,
        numThreads: Int,
        gpuMode: Int,
        expectedInputWidth: Int,
        expectedInputHeight: Int,
        cacheFilePath: String?,
    ): Long

    external fun nativeRunAlpha(
        handle: Long,
        bitmap: Bitmap,
        outAlpha: ByteArray,
        normalizeInput: Boolean,
        applySigmoid: Boolean,
    ): Int

    /**
     * meanRgb and scaleRgb may be null. Output goes into the caller-allocated outFloats and
     * outShape arrays.
     */
    external fun nativeRunFloatModel(
        handle: Long,
        bitmap: Bitmap,
        meanRgb: FloatArray?,
        scaleRgb: FloatArray?,
        outFloats: FloatArray,
        outShape: IntArray,
    ): Int

    external fun nativeReleaseFloatSession(handle: Long)

    external fun nativeOcrCreate(modelPath: String, numThreads: Int): Long

    external fun nativeOcrRunDet(handle: Long, bitmap: Bitmap, outProb: FloatArray): Int

    external fun nativeOcrRunRec(handle: Long, bitmap: Bitmap, outIndices: IntArray, outProbs: FloatArray): Int

    external fun nativeOcrRelease(handle: Long)

    /**
     * Each session kind has its own release entry point, and the runner pairs nativeCreateSession
     * with this one.
     */
    external fun nativeRelease(handle: Long)
}
