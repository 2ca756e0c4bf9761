package com.quaririo.zhengdian.ui.screens

/**
 * 坐标/城市可由「手动地图选点 / 门店自带坐标」与「自动定位 L1 静默补点」交叉写入。
 * 约定：L3/L2 优先于 L1；L1 仅在无坐标且尚无来源时才补；L3 也可改写 L2 带来的坐标与城市。
 */
enum class LocationSourcePriority {
    /**
     * Only in NONE may the auto source write coordinates.
     */
    NONE,
    L1_AUTO,
    L2_STORE,
    L3_MANUAL,
}
