/*
 * Cleanup handle for a Compose disposable effect: when the effect leaves, dispose hands the cutout
 * queue, job and id holders to cancelCutoutJobs, then stops and clears the re-recognition job
 * itself.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.Job

class AddEditCutoutDisposable(
    private val pendingAutoCutoutIds: ArrayDeque<String>,
    private val manualCutoutJob: MutableState<Job?>,
    private val cuttingDraftId: MutableState<String?>,
    private val serialAutoCutoutJob: MutableState<Job?>,
    private val activeAutoCutoutId: MutableState<String?>,
    private val cutoutBadgeJob: MutableState<Job?>,
    private val rerecognizeJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        cancelCutoutJobs(
            pendingAutoCutoutIds,
            manualCutoutJob,
            cuttingDraftId,
            serialAutoCutoutJob,
            activeAutoCutoutId,
            cutoutBadgeJob,
        )
        // rerecognizeJob is not among the arguments to cancelCutoutJobs, so it must be cancelled
        // here; a null job means nothing is running and the call is skipped.
        rerecognizeJob.value?.cancel()
        // Clearing the holder keeps the state from pointing at a job that has already been
        // cancelled.
        rerecognizeJob.value = null
    }
}
