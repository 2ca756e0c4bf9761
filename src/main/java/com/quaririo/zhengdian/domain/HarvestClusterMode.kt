/*
 * Two cluster modes, with no raw keys or labels attached to them.
 */
package com.quaririo.zhengdian.domain

enum class HarvestClusterMode {
    BY_CITY,
    BY_FLAVOR,
}
