/*
 * Private record grouping a count, a latest timestamp, an optional photo id, one entry and a list
 * of millisecond dates.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

private data class BucketEntry(
    val count: Int,
    val latest: Long,
    val photoId: String?,
    val entry: EntryWithPhotos,
    val datesMillis: List<Long>,
)
