package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

/**
 * 收获引擎：保存后提示与店铺归并的纯逻辑。
 */
object HarvestEngine {
    /** 去掉首尾空白后的店名；空白或缺省 → null。 */
    fun trimmedStore(entry: EntryWithPhotos): String? =
        entry.entry.store?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * 判定一次新记录保存后的收获提示，按稀有程度取第一个命中的：
     * 新城市（[city] 非空）→ 新点亮的杯贴号码 → 再次光顾的店铺 → 第几餐。
     * [previous] 是保存前的全部记录，不含 [saved]。
     */
    fun evaluatePostSaveToast(
        previous: List<EntryWithPhotos>,
        saved: EntryWithPhotos,
        city: String?,
    ): PostSaveToastEvent {
        val preview = saved.coverPhoto
        val entryId = saved.entry.id
        if (city != null) {
            return PostSaveToastEvent.NewCity(city = city, previewPhoto = preview, entryId = entryId)
        }

        val code = saved.entry.pickupCode?.trim().orEmpty()
        val number = PickupCode.wallNumber(code)
        if (number != null) {
            val lit = previous.mapNotNullTo(mutableSetOf()) { item ->
                item.entry.pickupCode?.trim()?.let(PickupCode::wallNumber)
            }
            if (number !in lit) {
                return PostSaveToastEvent.NewCupCode(
                    code = CollectionPosterLogic.formatCupDisplayCode(code),
                    litCount = lit.size + 1,
                    brand = saved.pickupBrandValue,
                    previewPhoto = preview,
                    entryId = entryId,
                )
            }
        }

        val store = trimmedStore(saved)
        if (store != null) {
            val earlierVisits = previous.count { trimmedStore(it) == store }
            if (earlierVisits > 0) {
                return PostSaveToastEvent.RegularStore(
                    storeName = store,
                    visitCount = earlierVisits + 1,
                    previewPhoto = preview,
                    entryId = entryId,
                )
            }
        }

        return PostSaveToastEvent.DefaultEntry(
            totalMeals = previous.size + 1,
            previewPhoto = preview,
            entryId = entryId,
        )
    }
}
