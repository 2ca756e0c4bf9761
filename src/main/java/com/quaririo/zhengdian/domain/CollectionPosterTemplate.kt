/*
 * Defines nine poster templates, each with a raw string key, its owning scene, a maximum capacity
 * and a label string resource. CollectionPosterScene groups these same constants by scene, and
 * fromRaw restores a template from its stored key.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.R

/**
 * The scene field and CollectionPosterScene.getTemplates describe the same grouping. Changing one
 * without the other leaves the two out of step.
 */
enum class CollectionPosterTemplate(
    val rawValue: String,
    val scene: CollectionPosterScene,
    val maxCapacity: Int,
    val labelRes: Int,
) {
    MONTHLY_SPECIMEN(
        rawValue = "monthlySpecimen",
        scene = CollectionPosterScene.MONTHLY,
        maxCapacity = 16,
        labelRes = R.string.zd_2023adaef7,
    ),
    /**
     * At 31, this is the highest maxCapacity of all nine templates. Capacities go as low as 2, for
     * CUP_STAMP_MATRIX.
     */
    MONTHLY_PHOTO_CALENDAR(
        rawValue = "monthlyPhotoCalendar",
        scene = CollectionPosterScene.MONTHLY,
        maxCapacity = 31,
        labelRes = R.string.zd_28f771d87d,
    ),
    MONTHLY_RECEIPT(
        rawValue = "monthlyReceipt",
        scene = CollectionPosterScene.MONTHLY,
        maxCapacity = 14,
        labelRes = R.string.zd_0471df02fd,
    ),
    MONTHLY_MAGAZINE_BENTO(
        rawValue = "monthlyMagazineBento",
        scene = CollectionPosterScene.MONTHLY,
        maxCapacity = 10,
        labelRes = R.string.zd_6f9140f10a,
    ),
    MONTHLY_CONTACT_SHEET(
        rawValue = "monthlyContactSheet",
        scene = CollectionPosterScene.MONTHLY,
        maxCapacity = 12,
        labelRes = R.string.zd_526d68eb11,
    ),
    CUP_SPECIMEN_BOARD(
        rawValue = "cupSpecimenBoard",
        scene = CollectionPosterScene.CUP_WALL,
        maxCapacity = 6,
        labelRes = R.string.zd_4b0bc79b02,
    ),
    CUP_STAMP_MATRIX(
        rawValue = "cupStampMatrix",
        scene = CollectionPosterScene.CUP_WALL,
        maxCapacity = 2,
        labelRes = R.string.zd_1b5b8c1be6,
    ),
    STORE_PUNCH_CARD(
        rawValue = "storePunchCard",
        scene = CollectionPosterScene.STORE_STAMP,
        maxCapacity = 6,
        labelRes = R.string.zd_ca5174a46e,
    ),
    STORE_MENU_BOARD(
        rawValue = "storeMenuBoard",
        scene = CollectionPosterScene.STORE_STAMP,
        maxCapacity = 6,
        labelRes = R.string.zd_d20758e5e9,
    );

    companion object {
        /**
         * A null or unknown key gives null rather than a default template, so callers must handle
         * the missing case.
         */
        fun fromRaw(raw: String?): CollectionPosterTemplate? = entries.firstOrNull { it.rawValue == raw }
    }
}
