/*
 * Four Long colour values: paper and ink for the light theme and for the dark theme.
 */
package com.quaririo.zhengdian.ui.screens

internal data class PastelSlotSpec(
    val lightPaper: Long,
    val lightInk: Long,
    val darkPaper: Long,
    val darkInk: Long,
)
