package com.quaririo.zhengdian.ui.screens

/**
 * 分享卡照片布局方式。
 *
 * - [SINGLE]：单图
 * - [GRID]：多图拼合
 * - [STACK]：多图叠加
 */
enum class ShareCardLayout { SINGLE, GRID, STACK }
