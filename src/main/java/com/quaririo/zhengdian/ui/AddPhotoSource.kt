package com.quaririo.zhengdian.ui

import java.util.UUID

/**
 * 待导入的照片：带一个稳定 id（不用可能重复的 uri 当 key，防多选相同文件时进度串台）。
 */
data class AddPhotoSource(val uri: String, val id: String = UUID.randomUUID().toString())
