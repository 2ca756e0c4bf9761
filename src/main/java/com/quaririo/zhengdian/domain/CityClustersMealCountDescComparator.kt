/*
 * Orders StickerCluster items by mealCount, largest first, taking no previous comparator.
 */
package com.quaririo.zhengdian.domain

class CityClustersMealCountDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as StickerCluster).mealCount, (a as StickerCluster).mealCount)
}
