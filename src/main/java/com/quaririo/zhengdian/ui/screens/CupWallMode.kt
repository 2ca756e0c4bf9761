/*
 * Two display modes, WALL and GRID, in that declaration order.
 */
package com.quaririo.zhengdian.ui.screens

enum class CupWallMode {
    WALL,
    GRID,
}
