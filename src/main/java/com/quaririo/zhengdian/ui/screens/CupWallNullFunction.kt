package com.quaririo.zhengdian.ui.screens

import java.io.File

/**
 * 始终返回 null 的照片解析函数。
 */
internal val CupWallNullFunction: (String?) -> File? = { null }
