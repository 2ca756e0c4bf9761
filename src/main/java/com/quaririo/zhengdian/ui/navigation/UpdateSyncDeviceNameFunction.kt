/*
 * Adapts updateSyncDeviceName to a (String) -> Unit value, passing the name through with no
 * trimming or checks.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel

internal class UpdateSyncDeviceNameFunction(
    private val viewModel: ZhengdianViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.updateSyncDeviceName(name)
    }
}
