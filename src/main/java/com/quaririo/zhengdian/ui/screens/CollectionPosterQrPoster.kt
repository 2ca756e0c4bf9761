package com.quaririo.zhengdian.ui.screens

/** 把二维码内容包成一个独立的 [PosterImage]。 */
private fun buildQrPosterImage(
    effectiveQrMode: ShareQrMode,
    storeLocationQrUrl: String,
    posterTheme: androidx.compose.runtime.MutableState<ShareCardTheme>,
): PosterImage = CollectionPosterTemplatesRenderer.renderQrPosterImage(
    qrMode = effectiveQrMode,
    storeUrl = storeLocationQrUrl,
    theme = posterTheme.value,
)
