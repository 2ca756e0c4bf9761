/*
 * Lists the bottom navigation tabs in declaration order, each pairing a route with a
 * string-resource label and an outlined icon.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.EventNote
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector

import com.quaririo.zhengdian.R

enum class BottomTab(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector,
) {
    /**
     * These route strings equal Routes.FEED, Routes.MAP and Routes.ME.
     */
    FEED("feed", R.string.nav_journal, Icons.AutoMirrored.Outlined.EventNote),
    MAP("map", R.string.nav_map, Icons.Outlined.Map),
    ME("me", R.string.nav_me, Icons.Outlined.Person),
}
