package com.quaririo.zhengdian.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.quaririo.zhengdian.domain.FoodCategory

/**
 * 记录里的一张照片（表 `photos`）。文件名相对于 [PhotoFileStore] 的目录。
 */
@Entity(tableName = "photos", indices = [Index("entryId")])
data class PhotoEntity(
    @PrimaryKey val id: String,
    val entryId: String,
    /** 展示用文件（抠图后即为抠图结果）。 */
    @ColumnInfo(name = "photoFile") val fileName: String?,
    /** 抠图前的原图。 */
    @ColumnInfo(name = "originalPhotoFile") val originalFileName: String? = null,
    val name: String? = null,
    val category: String? = null,
    val isCutout: Boolean = false,
    val archived: Boolean = false,
    val order: Int = 0,
) {
    val foodCategory: FoodCategory?
        get() = FoodCategory.fromRaw(category)
}
