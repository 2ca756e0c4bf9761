/*
 * Result of one executor run: the alpha mask plus the backend that made it, or a failure reason.
 */
package com.quaririo.zhengdian.data.cutout

sealed interface BackendRunOutcome {
    data class Success(
        val alphaMask: ByteArray,
        val option: MnnBackendOption,
    ) : BackendRunOutcome

    data class Failed(val reason: String) : BackendRunOutcome
}
