/*
 * Wraps a no-argument callback that, on each call, forwards its captured action, view model,
 * controller, photo list and five state holders to openFullscreenViewer.
 */
package com.quaririo.zhengdian.ui.screens

private class AddEditEntryFullscreenLambda(
    private val action: () -> Unit,
    private val viewModel: com.quaririo.zhengdian.ui.ZhengdianViewModel,
    private val controller: FullscreenViewerController,
    private val state3: androidx.compose.runtime.MutableState<*>,
    private val photos4: androidx.compose.runtime.snapshots.SnapshotStateList<*>,
    private val state5: androidx.compose.runtime.MutableState<*>,
    private val state6: androidx.compose.runtime.MutableState<*>,
    private val state7: androidx.compose.runtime.MutableState<*>,
    private val state8: androidx.compose.runtime.MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        // The states are passed as shared references, so openFullscreenViewer sees their values at
        // call time, not their values at construction.
        openFullscreenViewer(action, viewModel, controller, state3, photos4, state5, state6, state7, state8)
    }
}
