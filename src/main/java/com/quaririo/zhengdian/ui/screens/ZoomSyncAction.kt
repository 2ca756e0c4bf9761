/*
 * A no-argument action that runs syncZoomMode against the map and state it captured at
 * construction, always with persist set to true.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/**
 * It keeps State objects instead of their values, so each invocation gives syncZoomMode whatever
 * style and selection are current at that moment.
 */
private class ZoomSyncAction(
    val map: MapLibreMap,
    val zoomModeState: ZoomModeState,
    val latestActiveStyle: State<Style?>,
    val latestSelectedEntryId: State<String?>,
    val selectedEntryId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        syncZoomMode(
            zoomModeState = zoomModeState,
            latestActiveStyle = latestActiveStyle,
            latestSelectedEntryId = latestSelectedEntryId,
            selectedEntryId = selectedEntryId,
            map = map,
            persist = true,
        )
    }
}
