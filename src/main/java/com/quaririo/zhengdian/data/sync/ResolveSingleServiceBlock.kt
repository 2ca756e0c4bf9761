/*
 * Turns one NSD resolve request into a suspending call that returns the resolved info.
 */
package com.quaririo.zhengdian.data.sync

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import kotlinx.coroutines.CompletableDeferred

/** `resolveSingleService` 的 suspend body：解析失败或发起解析时抛异常都返回 null。 */
internal class ResolveSingleServiceBlock(
        private val manager: NsdManager,
        private val serviceInfo: NsdServiceInfo,
) {
    suspend fun run(): NsdServiceInfo? {
        val deferred = CompletableDeferred<NsdServiceInfo?>()
        runCatching {
            manager.resolveService(serviceInfo, DeferredResolveListener(deferred))
        }.onFailure { deferred.complete(null) }
        return deferred.await()
    }
}
