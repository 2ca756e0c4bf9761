/*
 * Tests CutoutBackendExecutor against a fake runner that logs every create, run and release. The
 * logged order shows which backends were tried, which session was released, and which was kept.
 * The fake returns 0 from createSession to mean the session could not be made, and numbers real
 * handles from 1. The last test checks the chain that effectiveBackendChain derives from a model
 * spec.
 */
package com.quaririo.zhengdian.data.cutout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The backend fall-back that every MNN engine's run rests on. */
class CutoutBackendExecutorTest {
    /** Records every call; sessions of [failCreate] are not made, runs of [failRun] fail. */
    private class Runner(val failCreate: Set<String>, var failRun: Set<String>) : CutoutBackendRunner<String> {
        val calls = mutableListOf<String>()
        private val labels = mutableMapOf<Long, String>()

        override fun createSession(option: MnnBackendOption): Long {
            calls += "create ${option.label}"
            // A handle of 0 stands for a failed create, so the executor should move to the next
            // option.
            if (option.label in failCreate) return 0L
            // The handle is the session count plus one, so the first is 1. labels maps each handle
            // back to its backend label for the log.
            return (labels.size + 1L).also { labels[it] = option.label }
        }

        override fun runAlpha(handle: Long, input: String, outAlpha: ByteArray, normalizeInput: Boolean, applySigmoid: Boolean): Int {
            calls += "run ${labels[handle]}"
            // The failure code shows up in the executor's reason string as code=-4.
            if (labels[handle] in failRun) return MnnNativeBridge.ERR_INFERENCE_FAILED
            outAlpha.fill(7)
            return MnnNativeBridge.RESULT_OK
        }

        override fun releaseSession(handle: Long) {
            calls += "release ${labels[handle]}"
        }
    }

    /**
     * With inputSize 4 the mask holds 4×4 = 16 bytes, which is why all 16 are expected to be 7.
     */
    private val spec = CutoutModelSpec.defaultCnnSpec(inputSize = 4)

    @Test
    fun fallsBackAlongTheChainAndKeepsTheWorkingSession() {
        // The expected calls show the chain in order: OPENCL_LOW, then CPU_LOW, then CPU_NORMAL.
        // Here the first fails to create, the second fails to run and is released, and the third
        // succeeds.
        val runner = Runner(failCreate = setOf("OPENCL_LOW"), failRun = setOf("CPU_LOW"))
        val executor = CutoutBackendExecutor(spec, runner)

        val first = executor.execute("photo") as BackendRunOutcome.Success
        assertEquals("CPU_NORMAL", first.option.label)
        assertEquals(16, first.alphaMask.count { it == 7.toByte() })
        assertEquals(
            listOf("create OPENCL_LOW", "create CPU_LOW", "run CPU_LOW", "release CPU_LOW", "create CPU_NORMAL", "run CPU_NORMAL"),
            runner.calls,
        )

        // The kept session runs again without a new create.
        runner.calls.clear()
        executor.execute("photo")
        assertEquals(listOf("run CPU_NORMAL"), runner.calls)

        // Backends that failed before are skipped until a whole pass fails; then all are retried.
        runner.failRun = setOf("CPU_LOW", "CPU_NORMAL")
        // Both CPU backends now fail, so the whole pass fails and the reason names the last
        // backend tried.
        val failed = executor.execute("photo") as BackendRunOutcome.Failed
        assertEquals("run_failed(CPU_NORMAL): code=-4", failed.reason)
        runner.calls.clear()
        executor.execute("photo")
        assertTrue("create OPENCL_LOW" in runner.calls)
    }

    @Test
    fun theChainDropsVulkanAndEndsOnCpu() {
        // The chain given has a VULKAN option and a CPU LOW option with numThreads 0 and gpuMode
        // 3. The effective chain drops VULKAN, turns the CPU option into 1 thread and gpuMode 0,
        // and ends with CPU_NORMAL.
        val chain = CutoutModelSpec(
            modelId = "m",
            assetPath = "",
            externalFileName = "m.mnn",
            backendChain = listOf(
                MnnBackendOption(MnnBackendType.VULKAN, MnnPrecision.LOW),
                MnnBackendOption(MnnBackendType.CPU, MnnPrecision.LOW, numThreads = 0, gpuMode = 3),
            ),
        ).effectiveBackendChain
        assertEquals(listOf("CPU_LOW", "CPU_NORMAL"), chain.map { it.label })
        assertEquals(listOf(1, 0), chain.first().let { listOf(it.numThreads, it.gpuMode) })
    }
}
