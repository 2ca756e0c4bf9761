/*
 * Holds two import counts: entries imported and duplicates skipped.
 */
package com.quaririo.zhengdian.data.archive

data class ArchiveImportResult(
    val importedCount: Int,
    val skippedDuplicateCount: Int,
)
