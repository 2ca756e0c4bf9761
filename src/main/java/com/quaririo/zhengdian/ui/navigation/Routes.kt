/*
 * Holds the navigation route strings; each pattern with a placeholder has a builder that
 * substitutes a concrete value into it.
 */
package com.quaririo.zhengdian.ui.navigation

import android.net.Uri

object Routes {
    const val FEED = "feed"
    const val MAP = "map"
    const val ME = "me"

    const val ADD = "add"

    // 带参路由在调用方传入
    const val DETAIL = "detail/{entryId}"
    fun detail(entryId: String) = "detail/$entryId"

    const val EDIT = "edit/{entryId}"
    fun edit(entryId: String) = "edit/$entryId"

    const val DAY = "day/{epochDay}"
    fun day(epochDay: Long) = "day/$epochDay"

    const val CALENDAR = "calendar"
    const val SETTINGS = "settings"
    const val DEVICE_SYNC = "device_sync"

    const val CUP_WALL = "cup_wall"
    const val CUP_CODE_DETAIL = "cup_wall/{code}"
    /**
     * Unlike detail and edit, this encodes its argument, so a code containing a slash stays within
     * the single {code} segment.
     */
    fun cupCodeDetail(code: String) = "cup_wall/${Uri.encode(code)}"
}
