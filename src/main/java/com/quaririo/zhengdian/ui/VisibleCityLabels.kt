/*
 * Keeps city label caching in step with the screen while it is in the foreground. While the
 * lifecycle is resumed, changes to the presentation or the visible groups trigger a short
 * debounce, then a refresh of the cache for those groups. Each refresh gets a liveness check that
 * reads the current state whenever it is called.
 */
package com.quaririo.zhengdian.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quaririo.zhengdian.data.map.CityGroupId
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityLookup
import com.quaririo.zhengdian.data.map.CityPresentation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** 界面处于前台时，观察当前可见的城市分组并刷新其城市标签缓存。 */
@Composable
fun ObserveVisibleCityLabels(
    cache: CityLabelCache,
    presentation: CityPresentation?,
    enabled: Boolean,
    visibleGroups: () -> List<CityGroupId>,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // rememberUpdatedState lets the long-running effect read the newest arguments without being
    // restarted by them.
    val currentPresentation by rememberUpdatedState(presentation)
    val currentVisibleGroups by rememberUpdatedState(visibleGroups)
    // Only these keys restart the effect, so turning enabled off cancels all collection and
    // refreshing.
    LaunchedEffect(lifecycle, cache, enabled) {
        if (!enabled) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // A new cycle is made on each resume and shared by every refresh until the next pause.
            val cycle = CityLabelCache.ForegroundCycle()
            // snapshotFlow emits when either read value changes, and collectLatest cancels the
            // running delay or refresh.
            snapshotFlow { currentPresentation to currentVisibleGroups() }
                .collectLatest { (p, visible) ->
                    if (p == null || visible.isEmpty()) return@collectLatest
                    // 短暂等待，期间若可见分组变化则本次刷新被取消。
                    delay(180L)
                    // 仅当界面仍在前台且该分组仍可见、请求未变时才视为有效。
                    val live = { request: CityLookup ->
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                            currentPresentation?.requestFor(request.id) == request &&
                            currentVisibleGroups().contains(request.id)
                    }
                    cache.refresh(
                        p,
                        visible,
                        cycle,
                        live,
                    )
                }
        }
    }
}
