/*
 * Adapts MapLibre's map-ready callback to onFoodMapReady. It carries the screen's shared
 * references and Compose state until the map exists, then forwards all of them together with the
 * ready map.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.OnMapReadyCallback
import org.maplibre.android.maps.Style

/**
 * The Ref.ObjectRef fields are mutable boxes, so anything onFoodMapReady stores in them is seen by
 * every other holder of the same box. The State fields are kept as State so their values are read
 * when the map becomes ready, not when this object is built.
 */
internal class FoodMapMapReadyCallback(
    val mapRef: Ref.ObjectRef<MapLibreMap?>,
    val styleRef: Ref.ObjectRef<Style?>,
    val selectedRef: Ref.ObjectRef<MapLibreMap?>,
    val pendingRef: Ref.ObjectRef<Style?>,
    val sheetOpen: MutableState<String?>,
    val zoomModeState: ZoomModeState,
    val latestActiveStyle: State<Style?>,
    val latestSelectedEntryId: State<String?>,
    val selectedEntryId: MutableState<String?>,
    val zoomTick: MutableIntState,
    val latestEntries: State<List<FoodMapEntryUi>>,
    val latestLocated: State<List<FoodMapEntryUi>>,
    val latestZoom: State<Double>,
    val latestCenter: State<LatLng>,
    val latestSheetOpen: MutableState<String?>,
) : OnMapReadyCallback {
    override fun onMapReady(map: MapLibreMap) {
        onFoodMapReady(
            mapRef,
            styleRef,
            selectedRef,
            pendingRef,
            sheetOpen,
            zoomModeState,
            latestActiveStyle,
            latestSelectedEntryId,
            selectedEntryId,
            zoomTick,
            latestEntries,
            latestLocated,
            latestZoom,
            latestCenter,
            latestSheetOpen,
            map,
        )
    }
}
