package com.quaririo.zhengdian.data.update

import java.io.File

/**
 * Progress of an in-app update download; only ReadyToInstall holds a file that passed its SHA-256
 * check.
 */
sealed interface AppUpdateDownloadState {
    data object Idle : AppUpdateDownloadState

    /** [progress] runs from 0 to 1. */
    data class Downloading(val progress: Float) : AppUpdateDownloadState

    data object Verifying : AppUpdateDownloadState

    data class ReadyToInstall(val apkFile: File) : AppUpdateDownloadState

    data class Failed(val message: String) : AppUpdateDownloadState
}
