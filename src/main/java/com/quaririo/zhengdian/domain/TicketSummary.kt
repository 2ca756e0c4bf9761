/*
 * Immutable totals for meals, stores, cities, stickers, days and photo categories, with a string
 * resource id and optional portrait parts.
 */
package com.quaririo.zhengdian.domain

data class TicketSummary(
    val totalMeals: Int,
    val storeCount: Int,
    val cityCount: Int,
    val stickerCount: Int,
    val activeDays: Int,
    val spanDays: Int,
    val firstDateMillis: Long?,
    val mealPhotoCount: Int,
    val drinkPhotoCount: Int,
    val dessertPhotoCount: Int,
    val portraitStringRes: Int,
    val portraitHead: PortraitTimeBucket? = null,
    val portraitTail: PortraitTail? = null,
) {
    /**
     * Recomputed on every read, e.g. 3 meal, 2 drink and 1 dessert photos give 6.
     */
    val categorizedPhotoCount: Int
        get() = mealPhotoCount + drinkPhotoCount + dessertPhotoCount
}
