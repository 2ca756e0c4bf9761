/*
 * Holds two counts describing an export: entries and photo files.
 */
package com.quaririo.zhengdian.data.archive

data class ArchiveExportResult(
    val entryCount: Int,
    val photoFileCount: Int,
)
