/*
 * Defines three food categories, each with a raw key and a label resource.
 */
package com.quaririo.zhengdian.domain

import androidx.annotation.StringRes
import com.quaririo.zhengdian.R

enum class FoodCategory(
    val rawValue: String,
    @StringRes val labelRes: Int,
) {
    MEAL("meal", R.string.category_meal),
    DRINK("drink", R.string.category_drink),
    DESSERT("dessert", R.string.category_dessert);

    companion object {
        /**
         * Unlike EntryDisplayStyle.fromRaw, a null or unknown key gives null here, not a default.
         */
        fun fromRaw(raw: String?): FoodCategory? = entries.find { it.rawValue == raw }
    }
}
