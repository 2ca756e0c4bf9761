/*
 * Lists the monthly poster visual modes, each with a stored string and a label resource. next
 * cycles MIXED, POLAROID, STICKER, then wraps back to MIXED.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.R

enum class CollectionPosterMonthlyVisualMode(val rawValue: String, val labelRes: Int) {
    MIXED("mixed", R.string.zd_cc56637024),
    POLAROID("polaroid", R.string.zd_4dacb11fcc),
    STICKER("sticker", R.string.zd_0e8e115710),
    ;

    fun next(): CollectionPosterMonthlyVisualMode =
        when (this) {
            MIXED -> POLAROID
            POLAROID -> STICKER
            STICKER -> MIXED
        }
}
