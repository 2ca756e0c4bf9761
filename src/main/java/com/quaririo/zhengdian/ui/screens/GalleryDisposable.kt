/*
 * Effect result that, when disposed, hands its gallery payload to the controller's
 * dismissIfMatching.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class GalleryDisposable(
    private val controller: FullscreenViewerController,
    private val payload: FullscreenViewerPayload.Gallery,
) : DisposableEffectResult {
    override fun dispose() {
        controller.dismissIfMatching(payload)
    }
}
