/*
 * Runs a cutout model on one input. It first reuses the kept session of the last backend that
 * succeeded, then walks the spec's backend chain, creating sessions for options not yet marked
 * failed. The active handle and option persist between calls, so a working session is reused until
 * it fails. Failed options stay skipped across later calls until a call exhausts the chain, which
 * clears the set. Callers use release to free the kept session.
 */
package com.quaririo.zhengdian.data.cutout

/**
 * 封装「优先使用上次成功 backend；缺失/失败时按链路回退并复用 session」的核心控制流。
 */
class CutoutBackendExecutor<Input>(
    private val spec: CutoutModelSpec,
    private val runner: CutoutBackendRunner<Input>,
) {
    /**
     * Nonzero only while a session that last succeeded is kept open; 0 means none is kept.
     */
    private var activeHandle: Long = 0L
    private var activeOption: MnnBackendOption? = null
    /**
     * Options skipped by the chain loop; successful calls leave this set as it is.
     */
    private val failedOptions = linkedSetOf<MnnBackendOption>()

    val currentBackend: MnnBackendOption?
        get() = activeOption

    fun execute(input: Input): BackendRunOutcome {
        val orderedBackends = spec.effectiveBackendChain
        var reason = "no_backend_available"
        // One mask byte per pixel of the square model input, e.g. an input size of 320 gives
        // 102400 bytes.
        val alphaSize = spec.inputSize * spec.inputSize

        val preferredHandle = activeHandle
        val preferredOption = activeOption
        if (preferredHandle != 0L && preferredOption != null) {
            val alpha = ByteArray(alphaSize)
            val preferredRunCode = runCatching {
                runner.runAlpha(
                    handle = preferredHandle,
                    input = input,
                    outAlpha = alpha,
                    normalizeInput = spec.normalizeInput,
                    applySigmoid = spec.applySigmoid,
                )
            }.onFailure { error ->
                reason = "run_exception(${preferredOption.label}): ${error.message}"
            }.getOrDefault(Int.MIN_VALUE)

            if (preferredRunCode == 0) {
                return BackendRunOutcome.Success(alphaMask = alpha, option = preferredOption)
            }

            if (preferredRunCode != Int.MIN_VALUE) {
                reason = "run_failed(${preferredOption.label}): code=$preferredRunCode"
            }
            // The kept session is closed and its option marked failed, so the chain loop below
            // does not retry it in this call.
            releaseActiveSession()
            failedOptions.add(preferredOption)
        }

        orderedBackends.forEach { option ->
            if (option in failedOptions) return@forEach

            val handle = runCatching {
                runner.createSession(option)
            }.onFailure { error ->
                reason = "create_exception(${option.label}): ${error.message}"
            }.getOrDefault(0L)

            if (handle == 0L) {
                // create_failed is set only while no earlier reason exists, so an exception
                // message or an earlier failure from this call is kept.
                if (reason == "no_backend_available") {
                    reason = "create_failed(${option.label})"
                }
                failedOptions.add(option)
                return@forEach
            }

            val alpha = ByteArray(alphaSize)
            val runCode = runCatching {
                runner.runAlpha(
                    handle = handle,
                    input = input,
                    outAlpha = alpha,
                    normalizeInput = spec.normalizeInput,
                    applySigmoid = spec.applySigmoid,
                )
            }.onFailure { error ->
                reason = "run_exception(${option.label}): ${error.message}"
            }.getOrDefault(Int.MIN_VALUE)

            if (runCode == 0) {
                // A fresh success becomes the kept session for later calls.
                activeHandle = handle
                activeOption = option
                return BackendRunOutcome.Success(alphaMask = alpha, option = option)
            }

            // A fresh session that failed is released at once; only a successful session is
            // retained.
            runCatching { runner.releaseSession(handle) }

            if (runCode != Int.MIN_VALUE) {
                reason = "run_failed(${option.label}): code=$runCode"
            }
            failedOptions.add(option)
        }

        // Every remaining option has failed. Clearing the set lets the next call retry the whole
        // chain, and reason holds the last failure recorded.
        failedOptions.clear()
        return BackendRunOutcome.Failed(reason = reason)
    }

    fun release() {
        releaseActiveSession()
    }

    private fun releaseActiveSession() {
        // The fields are reset before releaseSession runs, and runCatching swallows any exception
        // it throws.
        val handle = activeHandle
        activeHandle = 0L
        activeOption = null
        if (handle != 0L) {
            runCatching { runner.releaseSession(handle) }
        }
    }
}
