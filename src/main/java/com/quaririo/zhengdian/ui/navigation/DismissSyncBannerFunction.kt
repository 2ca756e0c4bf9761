/*
 * Adapts dismissSyncBanner to a (Long?) -> Unit value, passing the id, null included, unchanged.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel

internal class DismissSyncBannerFunction(
    private val viewModel: ZhengdianViewModel,
) : (Long?) -> Unit {
    override fun invoke(id: Long?) {
        viewModel.dismissSyncBanner(id)
    }
}
