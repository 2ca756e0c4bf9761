/*
 * Lists the three ways a meal is collected, each with a stored raw string, a label resource and
 * keywords from PickupRules.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.R

/**
 * 取餐方式。
 *
 * - [PICKUP] 到店自取
 * - [DELIVERY] 外卖
 * - [DINE_IN] 堂食
 */
enum class PickupMode(
    val rawValue: String,
    val labelRes: Int,
    val keywords: List<String>,
) {
    PICKUP("pickup", R.string.pickup_mode_pickup, PickupRules.ModeKeywords.PICKUP),
    DELIVERY("delivery", R.string.pickup_mode_delivery, PickupRules.ModeKeywords.DELIVERY),
    DINE_IN("dineIn", R.string.pickup_mode_dine_in, PickupRules.ModeKeywords.DINE_IN),
    ;

    companion object {
        /**
         * This is an exact, case-sensitive match, so "dineIn" resolves but "dine_in" gives null.
         */
        fun fromRaw(raw: String?): PickupMode? = entries.firstOrNull { it.rawValue == raw }
    }
}
