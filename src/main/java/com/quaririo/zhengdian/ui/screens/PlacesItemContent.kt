/*
 * Renders the places-list row at a given index and wires a tap action and a locate action to its
 * entry. A tap goes through PlacesRowTapAction, which is given the sheet state. A locate closes
 * the places sheet, selects the entry's pin and flies the map camera to it. Once the camera
 * settles, it resyncs the zoom mode against the latest style and selection. The State holders are
 * read when the callbacks run, so the callbacks see current values rather than the ones captured
 * when they were remembered.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import java.io.File
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

private class PlacesItemContent(
    private val items: List<EntryWithPhotos>,
    private val cities: CityDisplay?,
    private val fallbackTitle: String,
    private val resolvePhoto: (String?) -> File?,
    private val triggerHaptic: () -> Unit,
    private val onEntryClick: (String) -> Unit,
    private val pins: List<LocatedPin>,
    private val zoomModeState: ZoomModeState,
    private val latestActiveStyle: State<Style?>,
    private val latestSelectedEntryId: State<String?>,
    private var showPlacesSheet: MutableState<Boolean>,
    private var selectedEntryId: MutableState<String?>,
    private var mapLibreMap: MutableState<MapLibreMap?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // When cities is null, the row receives a null city label.
        val city = cities?.labelForEntry(item.entry.id)
        PlacesEatenRow(
            entryWithPhotos = item,
            cityLabel = city,
            fallbackTitle = fallbackTitle,
            resolvePhoto = resolvePhoto,
            onClick = remember(triggerHaptic, onEntryClick, item) {
                PlacesRowTapAction(triggerHaptic, onEntryClick, item, showPlacesSheet)
            },
            onLocate = remember(
                triggerHaptic,
                pins,
                item,
                zoomModeState,
                latestActiveStyle,
                latestSelectedEntryId,
            ) {
                {
                    triggerHaptic()
                    // Pins are matched by entry id. With no match, the sheet still closes, but the
                    // selection and the camera stay as they were.
                    val pin = pins.find { it.entryId == item.entry.id }
                    showPlacesSheet.value = false
                    if (pin != null) {
                        selectedEntryId.value = item.entry.id
                        // If the map has not been created yet, the entry is still selected, but
                        // the camera does not move.
                        val map = mapLibreMap.value
                        if (map != null) {
                            // Fly to the entry's pin, then resync the map once the camera settles.
                            map.animateCamera(
                                CameraUpdateFactory.newCameraPosition(
                                    CameraPosition.Builder().target(pin.latLng).zoom(16.0).build(),
                                ),
                                450,
                                cameraSettledCallback {
                                    // The State values are read only after the 450 ms animation
                                    // settles, so a style or selection that changed during the
                                    // flight is the one used.
                                    syncZoomMode(
                                        map,
                                        zoomModeState,
                                        latestActiveStyle.value,
                                        latestSelectedEntryId.value,
                                        selectedEntryId,
                                    )
                                },
                            )
                        }
                    }
                }
            },
        )
    }
}
