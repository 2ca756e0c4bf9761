package com.quaririo.zhengdian.ui.screens

private enum class CupSlotFilter {
    ALL,
    COLLECTED,
    UNCOLLECTED,
}
