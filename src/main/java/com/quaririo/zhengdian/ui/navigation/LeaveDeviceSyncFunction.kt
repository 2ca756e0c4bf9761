/*
 * Exposes leaveDeviceSync as a no-argument function value; each invoke makes one call.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel

internal class LeaveDeviceSyncFunction(
    private val viewModel: ZhengdianViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.leaveDeviceSync()
    }
}
