package com.quaririo.zhengdian.data.db

import androidx.room.DatabaseView

/**
 * 记录的取餐贴纸文件（视图 `entry_stickers`，取自 entries.pickupStickerFile），孤儿文件清理时计入引用。
 */
@DatabaseView(
    viewName = "entry_stickers",
    value = "SELECT id AS entryId, pickupStickerFile AS stickerFile FROM entries",
)
data class EntryStickerEntity(
    val entryId: String,
    val stickerFile: String?,
)
