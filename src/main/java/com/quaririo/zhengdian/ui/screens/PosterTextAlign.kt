package com.quaririo.zhengdian.ui.screens

/**
 * 海报文字对齐方式。
 */
enum class PosterTextAlign { LEFT, CENTER, RIGHT }
