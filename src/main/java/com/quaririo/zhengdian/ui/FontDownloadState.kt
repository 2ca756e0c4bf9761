/*
 * Sealed set of four font download states, where only Failed carries data.
 */
package com.quaririo.zhengdian.ui

/** 字体下载状态。 */
sealed interface FontDownloadState {
    data object Idle : FontDownloadState

    data object Downloading : FontDownloadState

    data class Failed(
        /** 失败原因。 */
        val message: String,
    ) : FontDownloadState

    data object Ready : FontDownloadState
}
