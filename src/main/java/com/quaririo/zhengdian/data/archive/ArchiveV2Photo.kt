package com.quaririo.zhengdian.data.archive

import kotlinx.serialization.Serializable

/**
 * 单张照片的元信息。
 *
 * @param id 照片唯一标识
 * @param file 内嵌文件名，可为 null
 * @param originalFile 原始照片文件名
 * @param name 自定义名称
 * @param category 分类
 * @param isCutout 是否为抠图照片
 * @param archived 是否归档
 * @param order 照片显示顺序
 */
@Serializable
data class ArchiveV2Photo(
    val id: String,
    val file: String? = null,
    val originalFile: String? = null,
    val name: String? = null,
    val category: String? = null,
    val isCutout: Boolean = false,
    val archived: Boolean = false,
    val order: Int = 0,
)
