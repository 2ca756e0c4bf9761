package com.quaririo.zhengdian.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 一条饮食记录（表 `entries`）。时间均为毫秒时间戳；deletedAt 非空即为同步用的删除标记。
 */
@Entity(tableName = "entries")
data class EntryEntity(
    @PrimaryKey val id: String,
    /** 用餐时间，列名沿用 `timestamp`。 */
    @ColumnInfo(name = "timestamp") val datetime: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
    val title: String = "",
    val store: String? = null,
    val city: String? = null,
    val note: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val displayStyle: String = "cover",
    val pickupCode: String? = null,
    val pickupBrand: String? = null,
    val pickupMode: String? = null,
    val pickupSpec: String? = null,
    val pickupStickerFile: String? = null,
) {
    /** 标题为空白时用 [fallback]。 */
    fun displayTitle(fallback: String): String = title.trim().ifEmpty { fallback }
}
