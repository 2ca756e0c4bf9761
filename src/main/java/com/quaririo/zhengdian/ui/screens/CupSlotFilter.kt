/*
 * Three filter choices: all slots, collected only, or uncollected only.
 */
package com.quaririo.zhengdian.ui.screens

internal enum class CupSlotFilter {
    ALL,
    COLLECTED,
    UNCOLLECTED,
}
