/*
 * Describes which collection poster to build: a cup wall, one month, or one store stamp. Each case
 * exposes a string id and a fixed scene. The id joins a case prefix with the template raw value,
 * the YearMonth text or the store name.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.StoreSummary
import java.time.YearMonth

sealed interface CollectionPosterTarget {
    val id: String
    val scene: CollectionPosterScene

    data class CupWall(
        val entries: List<EntryWithPhotos>,
        val initialTemplate: CollectionPosterTemplate,
        val initialMonth: YearMonth? = null,
    ) : CollectionPosterTarget {
        /**
         * Only the template feeds the id, so cup walls that differ in entries or initialMonth
         * share the same id.
         */
        override val id: String = "cupWall-${initialTemplate.rawValue}"
        override val scene: CollectionPosterScene = CollectionPosterScene.CUP_WALL
    }

    data class Monthly(
        val entries: List<EntryWithPhotos>,
        val yearMonth: YearMonth,
    ) : CollectionPosterTarget {
        /**
         * YearMonth prints as year-month, so March 2024 gives "monthly-2024-03".
         */
        override val id: String = "monthly-$yearMonth"
        override val scene: CollectionPosterScene = CollectionPosterScene.MONTHLY
    }

    data class StoreStamp(
        val store: StoreSummary,
    ) : CollectionPosterTarget {
        /**
         * Stores with identical names get identical ids.
         */
        override val id: String = "storeStamp-${store.storeName}"
        override val scene: CollectionPosterScene = CollectionPosterScene.STORE_STAMP
    }
}
