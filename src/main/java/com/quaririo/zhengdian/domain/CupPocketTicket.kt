/*
 * Pairs a stored entry and its photos with a code, a lucky flag, and an optional brand and spec.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

data class CupPocketTicket(
    val entry: EntryWithPhotos,
    val code: String,
    val isLucky: Boolean,
    val brand: PickupBrand?,
    val spec: String?,
)
