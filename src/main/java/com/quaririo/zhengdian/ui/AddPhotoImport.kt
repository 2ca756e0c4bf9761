/*
 * Per-photo import state: pending, ready with the copied file's name, or failed.
 */
package com.quaririo.zhengdian.ui

/**
 * 单张照片的导入结果。
 */
sealed interface AddPhotoImport {
    data object Pending : AddPhotoImport
    data class Ready(val fileName: String) : AddPhotoImport

    /**
     * 复制失败的单张照片。
     */
    data object Failed : AddPhotoImport
}
