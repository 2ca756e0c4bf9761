package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.domain.PickupBrand

/**
 * 解析后的杯贴品牌与展示文字。
 */
data class ResolvedCupStickerBrand(
    val brand: PickupBrand?,
    val displayLabel: String,
)
