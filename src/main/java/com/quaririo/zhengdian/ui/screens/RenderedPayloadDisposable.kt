/*
 * Effect result that clears the shared rendered-payload state on disposal, but only when the
 * controller no longer reports showing.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class RenderedPayloadDisposable(
    private val controller: FullscreenViewerController,
    private val renderedPayloadDelegate: MutableState<FullscreenViewerPayload?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (!controller.isShowing) {
            renderedPayloadDelegate.value = null
        }
    }
}
