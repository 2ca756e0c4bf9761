package com.quaririo.zhengdian.domain

/**
 * 画像的时段划分：早上、中午、下午、傍晚及深夜，
 * 以及各时段没有明显主导时的 BALANCED。
 */
enum class PortraitTimeBucket { MORNING, NOON, AFTERNOON, EVENING_AND_LATE, BALANCED }
