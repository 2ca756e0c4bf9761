/*
 * Connects a MapLibre MapView to Compose state. One disposable effect forwards host lifecycle and
 * memory signals to the view, and another configures the map once it is ready. That second effect
 * installs tap and camera listeners that turn hits on rendered features into selection changes and
 * camera moves. A shared destroyed flag makes onDestroy run at most once, whether the lifecycle
 * event or disposal reaches it first. The map is published to mapState only after its listeners
 * are registered, and disposal removes those listeners and clears the map and ready state.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.RectF
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.quaririo.zhengdian.data.map.CityCluster
import com.quaririo.zhengdian.data.map.isCityPillMode
import kotlin.jvm.internal.Ref
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * These accessors only read or write the wrapped holder's value, with no checks or conversion.
 */
private fun readQuery(state: MutableState<String?>) = state.value

private fun readPreviewFlag(state: MutableState<Boolean>) = state.value

private fun writePreviewFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedPin(state: MutableState<LocatedPin>) = state.value

private fun readMap(state: MutableState<MapLibreMap?>) = state.value

private fun readLoadedStyle(state: MutableState<Style?>) = state.value

/**
 * Reads intValue directly, so the int is not boxed the way State<Int>.value would be.
 */
private fun readZoomStep(state: MutableIntState) = state.intValue

private fun readSyncedFlag(state: MutableState<Boolean>) = state.value

private fun writeSyncedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSheetSize(state: MutableState<IntSize>) = state.value

private fun writeSheetSize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

private fun readVisibleFlag(state: MutableState<Boolean>) = state.value

private fun writeVisibleFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCameraStep(state: MutableIntState) = state.intValue

/**
 * Forwards lifecycle and memory signals to mapView until the host is destroyed or the effect
 * leaves composition, whichever comes first.
 */
private fun DisposableEffectScope.mapLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    mapView: MapView,
): DisposableEffectResult {
    // The observer, the memory callbacks and onDispose all share this flag; once it is true,
    // mapView gets no further lifecycle or memory calls.
    val destroyed = Ref.BooleanRef()
    val observer = LifecycleEventObserver { _, event ->
        if (destroyed.element) return@LifecycleEventObserver
        when (event) {
            Lifecycle.Event.ON_START -> mapView.onStart()
            Lifecycle.Event.ON_RESUME -> mapView.onResume()
            Lifecycle.Event.ON_PAUSE -> mapView.onPause()
            Lifecycle.Event.ON_STOP -> mapView.onStop()
            // The flag is set before onDestroy so that later events and the disposal path skip the
            // view.
            Lifecycle.Event.ON_DESTROY -> {
                destroyed.element = true
                mapView.onDestroy()
            }

            else -> Unit
        }
    }

    // onLowMemory is deprecated, so the suppression is needed to still override it.
    @Suppress("DEPRECATION")
    val callbacks = object : ComponentCallbacks2 {
        @Suppress("DEPRECATION")
        override fun onLowMemory() {
            if (!destroyed.element) {
                mapView.onLowMemory()
            }
        }

        override fun onConfigurationChanged(newConfig: Configuration) = Unit

        // Only trim levels at or above TRIM_MEMORY_RUNNING_LOW reach the map: RUNNING_MODERATE (5)
        // is ignored, while RUNNING_LOW (10) and UI_HIDDEN (20) call onLowMemory.
        override fun onTrimMemory(level: Int) {
            if (!destroyed.element && level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                mapView.onLowMemory()
            }
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // The callbacks are registered on the application context, so they stay attached until
    // onDispose unregisters them from that same context.
    context.applicationContext.registerComponentCallbacks(callbacks)
    // Catch up with lifecycle events that happened before the observer was added.
    val state = lifecycleOwner.lifecycle.currentState
    // A host already in RESUMED gets onStart and then onResume, in that order, matching the
    // sequence the observer would have sent.
    if (state.isAtLeast(Lifecycle.State.STARTED)) {
        mapView.onStart()
    }
    if (state.isAtLeast(Lifecycle.State.RESUMED)) {
        mapView.onResume()
    }

    // The observer and callbacks are detached before onDestroy, so nothing can be forwarded during
    // or after teardown.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        context.applicationContext.unregisterComponentCallbacks(callbacks)
        if (!destroyed.element) {
            destroyed.element = true
            mapView.onDestroy()
        }
    }
}

/**
 * Waits for the map asynchronously, then limits zoom, sets gestures and installs the listeners,
 * keeping references so onDispose can detach exactly those instances.
 */
private fun DisposableEffectScope.mapEffect(
    mapView: MapView,
    cameraMovingState: MutableState<Boolean>,
    zoomModeState: ZoomModeState,
    loadedStyleState: State<Style?>,
    selectedIdState: State<String?>,
    selectedIdHolder: MutableState<String?>,
    cameraStepState: MutableIntState,
    densityState: State<Float>,
    clustersState: State<Map<String, CityCluster>>,
    onPlacePickedState: State<() -> Unit>,
    pinsState: State<List<LocatedPin>>,
    mapState: MutableState<MapLibreMap?>,
    mapReadyState: MutableState<Boolean>,
): DisposableEffectResult {
    // These refs stay null until getMapAsync delivers the map; if disposal happens first,
    // onDispose has nothing to remove.
    val mapRef = Ref.ObjectRef<MapLibreMap?>()
    val clickListenerRef = Ref.ObjectRef<MapLibreMap.OnMapClickListener?>()
    val cameraMoveRef = Ref.ObjectRef<MapLibreMap.OnCameraMoveListener?>()
    val cameraIdleRef = Ref.ObjectRef<MapLibreMap.OnCameraIdleListener?>()
    mapView.getMapAsync { map ->
        mapRef.element = map
        // Zoom gestures and camera updates are clamped to the range 1.5 to 18.5.
        map.setMinZoomPreference(1.5)
        map.setMaxZoomPreference(18.5)
        map.uiSettings.apply {
            isCompassEnabled = false
            isLogoEnabled = false
            isAttributionEnabled = false
            isRotateGesturesEnabled = true
            isTiltGesturesEnabled = false
        }
        val cameraMoveListener = MapLibreMap.OnCameraMoveListener {
            onCameraMove(
                map,
                cameraMovingState,
                zoomModeState,
                loadedStyleState,
                selectedIdState,
                selectedIdHolder,
            )
        }
        val cameraIdleListener = MapLibreMap.OnCameraIdleListener {
            onCameraIdle(
                map,
                cameraMovingState,
                cameraStepState,
                zoomModeState,
                loadedStyleState,
                selectedIdState,
                selectedIdHolder,
            )
        }
        // Hits are checked in order of priority: in pill mode city pills, then orphan entries;
        // otherwise the selected highlight, then unclustered entries. The listener returns true
        // only when it handled the tap.
        val clickListener = MapLibreMap.OnMapClickListener { latLng: LatLng ->
            val screenPoint = map.projection.toScreenLocation(latLng)
            // The tap radius is 22 dp in pixels; at density 3.0 that is 66 px, which gives a 132
            // by 132 px square around the tap.
            val tap = 22f * readDensity(densityState)
            val hitRect = RectF(
                screenPoint.x - tap,
                screenPoint.y - tap,
                screenPoint.x + tap,
                screenPoint.y + tap,
            )
            val pillMode = isCityPillMode(map.cameraPosition.zoom)

            if (pillMode) {
                // City pills are wider than tall, so they get a wider hit area.
                val pillTap = 28f * readDensity(densityState)
                val pillHitRect = RectF(
                    screenPoint.x - pillTap,
                    screenPoint.y - 22f * readDensity(densityState),
                    screenPoint.x + pillTap,
                    screenPoint.y + 22f * readDensity(densityState),
                )
                val clusterFeature = queryTopFeature(
                    map = map,
                    point = screenPoint,
                    hitRect = pillHitRect,
                    layerId = "city-pills-layer",
                )
                // If the cluster id is missing or not in the current clusters map, the tap falls
                // through to the orphan check.
                val clusterId = clusterFeature?.getStringProperty("cluster_id")
                val cluster = clusterId?.let { readClusters(clustersState)[it] }
                if (cluster != null) {
                    // The selection is cleared before the camera flies to the cluster, and zoom
                    // mode is synced with force once the flight completes.
                    readOnEntryPicked(onPlacePickedState).invoke()
                    writeSelectedId(selectedIdHolder, null)
                    flyToCityCluster(
                        map = map,
                        cluster = cluster,
                        density = readDensity(densityState),
                    ) {
                        syncZoomMode(
                            zoomModeState = zoomModeState,
                            styleState = loadedStyleState,
                            selectedIdState = selectedIdState,
                            selectedIdHolder = selectedIdHolder,
                            map = map,
                            force = true,
                        )
                    }
                    return@OnMapClickListener true
                }

                val orphanFeature = queryTopFeature(
                    map = map,
                    point = screenPoint,
                    hitRect = hitRect,
                    layerId = "city-orphans-layer",
                )
                // A null or blank entry_id counts as no hit.
                val selectedId = orphanFeature?.getStringProperty("entry_id")
                if (!selectedId.isNullOrBlank()) {
                    readOnEntryPicked(onPlacePickedState).invoke()
                    writeSelectedId(selectedIdHolder, selectedId)
                    // The camera target comes first from the pin list, then from the feature's own
                    // geometry, and finally from the tapped point.
                    val target = readPins(pinsState)
                        .firstOrNull { it.entryId == selectedId }
                        ?.latLng
                        ?: orphanFeature?.featureLatLng()
                        ?: latLng
                    // Zoom only ever increases here: a camera at 11 animates to 13.5, while one at
                    // 15 stays at 15. After the 450 ms move, zoom mode is synced with force.
                    map.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder()
                                .target(target)
                                .zoom(map.cameraPosition.zoom.coerceAtLeast(13.5))
                                .build()
                        ),
                        450,
                        cameraSettledCallback {
                            syncZoomMode(
                                zoomModeState = zoomModeState,
                                styleState = loadedStyleState,
                                selectedIdState = selectedIdState,
                                selectedIdHolder = selectedIdHolder,
                                map = map,
                                force = true,
                            )
                        }
                    )
                    return@OnMapClickListener true
                }

                // A tap on empty space in pill mode clears any selection and returns false, so the
                // tap is not consumed.
                if (readSelectedId(selectedIdState) != null) {
                    writeSelectedId(selectedIdHolder, null)
                }
                return@OnMapClickListener false
            }

            // The selected highlight is checked before normal entries, so a tap on the current pin
            // reselects it without the pick callback or a camera move.
            val selectedFeature = queryTopFeature(
                map = map,
                point = screenPoint,
                hitRect = hitRect,
                layerId = "entries-selected",
            )
            val selectedHighlightId = selectedFeature?.getStringProperty("entry_id")
            if (!selectedHighlightId.isNullOrBlank()) {
                writeSelectedId(selectedIdHolder, selectedHighlightId)
                return@OnMapClickListener true
            }

            val feature = queryTopFeature(
                map = map,
                point = screenPoint,
                hitRect = hitRect,
                layerId = "entries-unclustered",
            )
            val normalId = feature?.getStringProperty("entry_id")
            if (!normalId.isNullOrBlank()) {
                readOnEntryPicked(onPlacePickedState).invoke()
                writeSelectedId(selectedIdHolder, normalId)
                val target = readPins(pinsState)
                    .firstOrNull { it.entryId == normalId }
                    ?.latLng
                    ?: feature?.featureLatLng()
                    ?: latLng
                // Like the orphan path, this moves the camera, but in 380 ms and with no
                // completion callback, so syncZoomMode is not forced here.
                map.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(target)
                            .zoom(map.cameraPosition.zoom.coerceAtLeast(13.5))
                            .build()
                    ),
                    380,
                )
                return@OnMapClickListener true
            }

            // A miss outside pill mode clears any selection and leaves the tap unconsumed.
            if (readSelectedId(selectedIdState) != null) {
                writeSelectedId(selectedIdHolder, null)
            }
            false
        }
        // The listeners are stored before they are added, so onDispose removes the same instances
        // that were registered.
        clickListenerRef.element = clickListener
        cameraMoveRef.element = cameraMoveListener
        cameraIdleRef.element = cameraIdleListener
        map.addOnMapClickListener(clickListener)
        map.addOnCameraMoveListener(cameraMoveListener)
        map.addOnCameraIdleListener(cameraIdleListener)
        // The map is published last, so anything reading mapState sees a map whose listeners are
        // already attached.
        writeMap(mapState, map)
    }

    return onDispose {
        mapRef.element?.let { map ->
            clickListenerRef.element?.let(map::removeOnMapClickListener)
            cameraMoveRef.element?.let(map::removeOnCameraMoveListener)
            cameraIdleRef.element?.let(map::removeOnCameraIdleListener)
        }
        // Disposal clears the recorded pill mode, the ready flag, every ref and mapState, so no
        // state kept here still points at this map.
        zoomModeState.lastAppliedPillMode = null
        mapReadyState.value = false
        clickListenerRef.element = null
        cameraMoveRef.element = null
        cameraIdleRef.element = null
        mapRef.element = null
        mapState.value = null
    }
}
