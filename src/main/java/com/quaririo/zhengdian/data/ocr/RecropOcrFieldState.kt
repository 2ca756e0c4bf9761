/*
 * Current form values: text fields may be blank but not null, while brand and mode may be null.
 */
package com.quaririo.zhengdian.data.ocr

import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode

data class RecropOcrFieldState(
    val code: String,
    val brand: PickupBrand?,
    val mode: PickupMode?,
    val spec: String,
    val drinkName: String,
    val storeName: String,
)
