package com.quaririo.zhengdian.data.db

import androidx.room.Embedded
import androidx.room.Relation
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupCode
import com.quaririo.zhengdian.domain.PickupMode

/**
 * 记录连同它的照片。
 */
data class EntryWithPhotos(
    @Embedded val entry: EntryEntity,
    @Relation(parentColumn = "id", entityColumn = "entryId")
    val photos: List<PhotoEntity>,
) {
    /** 按 order 排序，同序按 id。 */
    val sortedPhotos: List<PhotoEntity>
        get() = photos.sortedWith(compareBy<PhotoEntity> { it.order }.thenBy { it.id })

    /** 未归档的照片。 */
    val visiblePhotos: List<PhotoEntity>
        get() = sortedPhotos.filterNot { it.archived }

    /** 封面：第一张未归档的照片。 */
    val coverPhoto: PhotoEntity?
        get() = visiblePhotos.firstOrNull()

    val resolvedDisplayStyle: EntryDisplayStyle
        get() = EntryDisplayStyle.fromRaw(entry.displayStyle)

    val pickupBrandValue: PickupBrand?
        get() = PickupBrand.fromRaw(entry.pickupBrand)

    val pickupModeValue: PickupMode?
        get() = PickupMode.fromRaw(entry.pickupMode)

    val pickupSpecItems: List<String>
        get() = entry.pickupSpec?.let(PickupCode::specItems).orEmpty()

    fun displayTitle(fallback: String): String = entry.displayTitle(fallback)
}
