/*
 * Three-way result of launching an install, where NEEDS_PERMISSION is kept apart from a plain
 * FAILED.
 */
package com.quaririo.zhengdian.data.update

enum class InstallLaunchOutcome {
    LAUNCHED,
    NEEDS_PERMISSION,
    FAILED,
}
