/*
 * Maps each precision choice to the integer mode passed to native session creation.
 */
package com.quaririo.zhengdian.data.cutout

enum class MnnPrecision(val nativePrecisionMode: Int) {
    NORMAL(0),
    LOW(2),
}
