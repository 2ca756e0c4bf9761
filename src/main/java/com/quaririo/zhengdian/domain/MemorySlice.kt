/*
 * Models each kind of memory offered for review as a sealed set of plain data cases that share a
 * string id and a preview photo list. Four cases wrap one entry and derive both values from it.
 * The monthly recap instead takes its preview photos from the caller and keys its id on the month
 * alone.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import java.time.YearMonth

/**
 * 一项可供回看的记忆。
 *
 * 每种 case 都是纯数据。
 */
sealed interface MemorySlice {
    /** 稳定 ID，用于在队列里区分"当前查看的是哪一项"。 */
    val id: String

    /** 用于展示的预览照片，可能为空。 */
    val previewPhotos: List<PhotoEntity>

    /** 从往期里随机挑出的一条。 */
    data class RandomThrowback(
        val entry: EntryWithPhotos,
    ) : MemorySlice {
        // The kind prefix keeps ids distinct when the same entry appears as several kinds, such as
        // a throwback and the first meal.
        override val id: String = "random_throwback:${entry.entry.id}"
        // listOfNotNull yields an empty list when the entry has no cover photo, and one photo
        // otherwise.
        override val previewPhotos: List<PhotoEntity> = listOfNotNull(entry.coverPhoto)
    }

    /** 最早那一餐。 */
    data class FirstMeal(
        val entry: EntryWithPhotos,
    ) : MemorySlice {
        override val id: String = "first_meal:${entry.entry.id}"
        override val previewPhotos: List<PhotoEntity> = listOfNotNull(entry.coverPhoto)
    }

    /**
     * 某个月的回顾：餐数、店铺数、主力店铺及其光顾次数，
     * 以及该月的条目 [entries]。
     */
    data class MonthlyRecap(
        val yearMonth: YearMonth,
        val mealCount: Int,
        val storeCount: Int,
        val topStoreName: String?,
        val topStoreVisits: Int,
        override val previewPhotos: List<PhotoEntity>,
        val entries: List<EntryWithPhotos>,
    ) : MemorySlice {
        /**
         * YearMonth prints in ISO form, so March 2024 gives "monthly_recap:2024-03", and any two
         * recaps of one month share an id.
         */
        override val id: String = "monthly_recap:$yearMonth"
    }

    /** 往年的今天，[yearsAgo] 表示相隔的年数。 */
    data class OnThisDay(
        val entry: EntryWithPhotos,
        val yearsAgo: Int,
    ) : MemorySlice {
        /**
         * yearsAgo is not part of the id, so only the entry distinguishes these items.
         */
        override val id: String = "on_this_day:${entry.entry.id}"
        override val previewPhotos: List<PhotoEntity> = listOfNotNull(entry.coverPhoto)
    }

    /** 上个月的今天。 */
    data class LastMonthToday(
        val entry: EntryWithPhotos,
    ) : MemorySlice {
        override val id: String = "last_month_today:${entry.entry.id}"
        override val previewPhotos: List<PhotoEntity> = listOfNotNull(entry.coverPhoto)
    }
}
