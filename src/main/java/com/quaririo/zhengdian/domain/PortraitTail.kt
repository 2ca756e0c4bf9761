package com.quaririo.zhengdian.domain

/**
 * 画像后半维度：周末、甜品饮品、日常。
 */
enum class PortraitTail { WEEKEND, SWEET_AND_DRINK, DAILY }
