package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.map.CityCluster

/**
 * 居住城市药丸的渲染规格：所属的 [cluster]、样式图片 id [imageId] 与显示文本 [label]。
 */
internal data class CityPillRenderSpec(
    val cluster: CityCluster,
    val imageId: String,
    val label: String,
)
