/*
 * Turns the callback-based NSD resolve API into a single awaitable result; whichever callback
 * fires first completes the deferred, and any later completion is ignored.
 */
package com.quaririo.zhengdian.data.sync

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import kotlinx.coroutines.CompletableDeferred

/** `resolveSingleService` 使用的 `ResolveListener`：解析结果写入 `deferred`，失败时写入 null。 */
class DeferredResolveListener(
        private val deferred: CompletableDeferred<NsdServiceInfo?>,
) : NsdManager.ResolveListener {
    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
        // The errorCode is dropped, so callers cannot tell failure reasons apart and only see
        // null.
        deferred.complete(null)
    }

    override fun onServiceResolved(info: NsdServiceInfo) {
        deferred.complete(info)
    }
}
