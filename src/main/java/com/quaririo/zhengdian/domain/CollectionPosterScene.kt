/*
 * Defines three poster scenes, each with a raw string key and a title string resource. Each scene
 * maps to the poster templates it offers, and fromRaw turns a stored key back into a scene.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.R

enum class CollectionPosterScene(
    val rawValue: String,
    val navTitleRes: Int,
) {
    MONTHLY("monthly", R.string.zd_6fdacc08d9),
    CUP_WALL("cupWall", R.string.zd_299c49dc89),
    STORE_STAMP("storeStamp", R.string.zd_3540aa438b);

    /**
     * Every template listed here names this same scene in its own scene field, so the two enums
     * must be edited together. A new list is built on each call.
     */
    fun getTemplates(): List<CollectionPosterTemplate> =
        when (this) {
            MONTHLY ->
                listOf(
                    CollectionPosterTemplate.MONTHLY_SPECIMEN,
                    CollectionPosterTemplate.MONTHLY_PHOTO_CALENDAR,
                    CollectionPosterTemplate.MONTHLY_RECEIPT,
                    CollectionPosterTemplate.MONTHLY_MAGAZINE_BENTO,
                    CollectionPosterTemplate.MONTHLY_CONTACT_SHEET,
                )
            CUP_WALL -> listOf(CollectionPosterTemplate.CUP_SPECIMEN_BOARD, CollectionPosterTemplate.CUP_STAMP_MATRIX)
            STORE_STAMP -> listOf(CollectionPosterTemplate.STORE_PUNCH_CARD, CollectionPosterTemplate.STORE_MENU_BOARD)
        }

    /**
     * This is a subset of getTemplates. MONTHLY keeps 2 of its 5 templates, CUP_WALL keeps both of
     * its templates, and STORE_STAMP keeps only STORE_PUNCH_CARD.
     */
    fun getCuratedTemplates(): List<CollectionPosterTemplate> =
        when (this) {
            MONTHLY -> listOf(CollectionPosterTemplate.MONTHLY_SPECIMEN, CollectionPosterTemplate.MONTHLY_PHOTO_CALENDAR)
            CUP_WALL -> listOf(CollectionPosterTemplate.CUP_SPECIMEN_BOARD, CollectionPosterTemplate.CUP_STAMP_MATRIX)
            STORE_STAMP -> listOf(CollectionPosterTemplate.STORE_PUNCH_CARD)
        }

    companion object {
        /**
         * The match is exact and case-sensitive, so "cupWall" gives CUP_WALL, while "cupwall" or
         * null gives null.
         */
        fun fromRaw(raw: String?): CollectionPosterScene? = entries.firstOrNull { it.rawValue == raw }
    }
}
