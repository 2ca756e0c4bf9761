/*
 * Shows a full-screen map dialog in which the user pans the map under a fixed center pin to choose
 * a point, then confirms it as a MapPickedLocation. The camera starts at a valid passed-in
 * coordinate, else at the newest entry that has a valid coordinate, else at a fallback city
 * center. Whenever the camera goes idle, the center is copied into Compose state, and a debounced
 * effect reverse-geocodes it into a city candidate tagged with the coordinate it was resolved for.
 * The "my location" button either fetches the device position or first requests location
 * permission. On confirm, buildMapPickedLocation keeps the candidate only if it was resolved for
 * the exact current center.
 */
package com.quaririo.zhengdian.ui.screens

import android.Manifest
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityResolutionSource
import com.quaririo.zhengdian.data.map.CityReverseGeocoder
import com.quaririo.zhengdian.data.map.CoordTransform
import com.quaririo.zhengdian.data.map.DeviceLocationFetcher
import com.quaririo.zhengdian.data.map.DeviceLocationResult
import com.quaririo.zhengdian.data.map.ResolvedCityCandidate
import com.quaririo.zhengdian.data.map.ShikeMapStyleLoader
import com.quaririo.zhengdian.ui.components.ConfigureFullscreenDialogWindow
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * Fallback map center, used only when neither the passed-in coordinate nor any entry has a valid
 * coordinate.
 */
private const val DEFAULT_SHANGHAI_LAT = 31.2304
private const val DEFAULT_SHANGHAI_LON = 121.4737

/**
 * Start zoom for each camera source: 15.5 for an explicit coordinate (also used after locating the
 * device), 12.5 for the newest entry and 11.0 for the fallback city.
 */
private const val ZOOM_EXISTING_COORD = 15.5
private const val ZOOM_RECENT_ENTRY = 12.5
private const val ZOOM_DEFAULT_CITY = 11.0

/**
 * Quiet period after the camera settles before reverse geocoding; any center change within it
 * restarts the wait.
 */
private const val REVERSE_GEOCODE_DEBOUNCE_MS = 220L

@Composable
fun MapLocationPickerSheet(
    isOpen: Boolean,
    initialLat: Double?,
    initialLon: Double?,
    entries: List<EntryWithPhotos>,
    onDismiss: () -> Unit,
    onConfirm: (MapPickedLocation) -> Unit,
) {
    // Returning early takes the whole body out of composition while closed, so every remembered
    // value, effect and the MapView are dropped and rebuilt fresh on the next open.
    if (!isOpen) return

    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val configuration = LocalConfiguration.current
    // Coroutines launched by the location button live in this scope and are cancelled when the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()
    val hapticFeedback = rememberShikeHaptic()

    // Picks the start camera as (lat, lon, zoom) in priority order. For example, with no initial
    // coordinate and two located entries, the one with the larger datetime wins at zoom 12.5.
    // Entries with missing or invalid coordinates are filtered out before that comparison.
    val initialCamera = remember(initialLat, initialLon, entries) {
        when {
            CoordTransform.isValidCoordinate(initialLat, initialLon) ->
                Triple(initialLat!!, initialLon!!, ZOOM_EXISTING_COORD)
            else -> {
                val latestEntry = entries
                    .filter { CoordTransform.isValidCoordinate(it.entry.latitude, it.entry.longitude) }
                    .maxByOrNull { it.entry.datetime }
                if (latestEntry != null) {
                    Triple(
                        latestEntry.entry.latitude!!,
                        latestEntry.entry.longitude!!,
                        ZOOM_RECENT_ENTRY,
                    )
                } else {
                    Triple(DEFAULT_SHANGHAI_LAT, DEFAULT_SHANGHAI_LON, ZOOM_DEFAULT_CITY)
                }
            }
        }
    }

    // Keyed on initialCamera, so a change to the initial coordinate or to the entry list resets
    // the stored center to the new start point.
    var centerLat by remember(initialCamera) { mutableDoubleStateOf(initialCamera.first) }
    var centerLon by remember(initialCamera) { mutableDoubleStateOf(initialCamera.second) }
    // True from a camera move start until the camera goes idle; it blocks geocoding and
    // confirmation and lifts the pin.
    var isDragging by remember { mutableStateOf(false) }
    var resolvedCandidate by remember { mutableStateOf<ResolvedCityCandidate?>(null) }
    // The coordinate the current candidate was resolved for; paired with resolvedCandidate, it
    // lets a stale result be told apart from a fresh one.
    var resolvedForCoord by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Only trust the candidate when it was resolved for the current map center.
    val currentCandidate = if (resolvedForCoord == (centerLat to centerLon)) {
        resolvedCandidate
    } else {
        null
    }
    val resolvedCity = currentCandidate?.displayName
    // Starts true, so a confirm before the first lookup finishes is reported as unfinished.
    var isResolvingCity by remember { mutableStateOf(true) }
    var isLocatingMe by remember { mutableStateOf(false) }
    var permissionHint by remember { mutableStateOf<String?>(null) }
    // Held as a MutableState object rather than a delegate so that moveToCurrentLocation can read
    // the live map from inside its coroutine.
    val mapLibreMapRef = remember { mutableStateOf<MapLibreMap?>(null) }

    // Recomputed whenever the configuration changes, so a locale change re-triggers the style
    // effect with the new language.
    val languageCode = remember(context, configuration) {
        ShikeMapStyleLoader.resolveContractLanguageCode(context)
    }

    // Permission counts as granted if either fine or coarse location was allowed; in that case the
    // location fetch starts at once without another tap.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (granted) {
            moveToCurrentLocation(
                scope = scope,
                context = context,
                mapLibreMapRef = mapLibreMapRef,
                isLocatingMe = isLocatingMe,
                setLocating = { isLocatingMe = it },
                setPermissionHint = { permissionHint = it },
                setLatLon = { lat, lon ->
                    centerLat = lat
                    centerLon = lon
                },
            )
        } else {
            permissionHint = context.getString(R.string.msg_location_permission_denied)
        }
    }

    // Restarts on every center or drag change. While dragging, it only marks the city as
    // resolving. Otherwise it waits out the debounce, and a newer center cancels this run before
    // the lookup. The result is stored together with the coordinate it was computed for.
    LaunchedEffect(centerLat, centerLon, isDragging) {
        if (isDragging) {
            isResolvingCity = true
            return@LaunchedEffect
        }
        isResolvingCity = true
        delay(REVERSE_GEOCODE_DEBOUNCE_MS)
        val coord = centerLat to centerLon
        resolvedCandidate = CityReverseGeocoder.resolveCityCandidate(context, coord.first, coord.second)
        resolvedForCoord = coord
        isResolvingCity = false
    }

    // Clears a shown hint after 3.5 s; setting a different hint restarts the countdown.
    LaunchedEffect(permissionHint) {
        if (permissionHint != null) {
            delay(3500)
            permissionHint = null
        }
    }

    // Platform default width and decor fitting are turned off so the dialog can cover the whole
    // screen, including behind the status bar.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        ConfigureFullscreenDialogWindow(!isDark)
        // Read only when the MapView is first created, because that remember is keyed on context
        // alone.
        val paperColorInt = colors.paper.toArgb()
        // MapLibre must be initialized before a MapView is constructed, hence the call order.
        // onCreate runs exactly once, here, because the view is remembered.
        val mapView = remember(context) {
            ShikeMapStyleLoader.ensureMapLibreInitialized(context)
            MapView(context, ShikeMapStyleLoader.createMapOptions(context, paperColorInt)).also {
                it.onCreate(null)
            }
        }
        // Forwards the host lifecycle to the MapView. The destroyed flag stops any callback after
        // onDestroy and ensures onDestroy runs only once, whether it comes from ON_DESTROY or from
        // disposal.
        DisposableEffect(lifecycleOwner, mapView) {
            var destroyed = false
            val observer = LifecycleEventObserver { _, event ->
                if (destroyed) return@LifecycleEventObserver
                when (event) {
                    Lifecycle.Event.ON_START -> mapView.onStart()
                    Lifecycle.Event.ON_RESUME -> mapView.onResume()
                    Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                    Lifecycle.Event.ON_STOP -> mapView.onStop()
                    Lifecycle.Event.ON_DESTROY -> {
                        destroyed = true
                        mapView.onDestroy()
                    }
                    else -> Unit
                }
            }
            // Registered on the application context, which outlives this dialog, so it must be
            // unregistered in onDispose or it would keep the MapView reachable.
            val lowMemoryCallbacks = object : ComponentCallbacks {
                override fun onLowMemory() {
                    if (!destroyed) mapView.onLowMemory()
                }

                override fun onConfigurationChanged(newConfig: Configuration) {
                    // no-op
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            context.applicationContext.registerComponentCallbacks(lowMemoryCallbacks)
            // Brings the map up to the owner's current state when the dialog opens while the host
            // is already started or resumed.
            val currentState = lifecycleOwner.lifecycle.currentState
            if (currentState.isAtLeast(Lifecycle.State.STARTED)) {
                mapView.onStart()
            }
            if (currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                mapView.onResume()
            }
            // Unhooks both callbacks before destroying the map so that no late event reaches a
            // destroyed view.
            onDispose {
                context.applicationContext.unregisterComponentCallbacks(lowMemoryCallbacks)
                lifecycleOwner.lifecycle.removeObserver(observer)
                if (!destroyed) {
                    destroyed = true
                    mapView.onDestroy()
                }
            }
        }

        // Configures the map once it is ready and wires camera events into Compose state. The
        // listeners are kept in locals so that onDispose can remove exactly those instances; if
        // the map never arrived, boundMap stays null and there is nothing to remove.
        DisposableEffect(mapView) {
            var boundMap: MapLibreMap? = null
            var cameraMoveStartedListener: MapLibreMap.OnCameraMoveStartedListener? = null
            var cameraIdleListener: MapLibreMap.OnCameraIdleListener? = null
            mapView.getMapAsync { map ->
                boundMap = map
                // Zoom is clamped to 2.0–18.5, and with rotation and tilt disabled the camera
                // stays north-up and flat.
                map.setMinZoomPreference(2.0)
                map.setMaxZoomPreference(18.5)
                map.uiSettings.apply {
                    isCompassEnabled = false
                    isLogoEnabled = false
                    isAttributionEnabled = false
                    isRotateGesturesEnabled = false
                    isTiltGesturesEnabled = false
                }
                // Set directly instead of animated, so the map opens already at the start point.
                map.cameraPosition = CameraPosition.Builder()
                    .target(LatLng(initialCamera.first, initialCamera.second))
                    .zoom(initialCamera.third)
                    .build()

                // Sets the flag on every move start, whatever reason code is passed, so
                // programmatic camera animations also count as dragging.
                val moveStartedListener = MapLibreMap.OnCameraMoveStartedListener {
                    isDragging = true
                }
                // Clears dragging before the target check, so an idle camera with a null or
                // invalid target still re-enables confirm but leaves the stored center unchanged.
                val idleListener = MapLibreMap.OnCameraIdleListener {
                    isDragging = false
                    val target = map.cameraPosition.target ?: return@OnCameraIdleListener
                    if (CoordTransform.isValidCoordinate(target.latitude, target.longitude)) {
                        centerLat = target.latitude
                        centerLon = target.longitude
                    }
                }
                cameraMoveStartedListener = moveStartedListener
                cameraIdleListener = idleListener
                map.addOnCameraMoveStartedListener(moveStartedListener)
                map.addOnCameraIdleListener(idleListener)

                // Published last, after the listeners are attached; this recomposition is what
                // lets the style effect below run.
                mapLibreMapRef.value = map
            }
            onDispose {
                boundMap?.let { map ->
                    cameraMoveStartedListener?.let { map.removeOnCameraMoveStartedListener(it) }
                    cameraIdleListener?.let { map.removeOnCameraIdleListener(it) }
                }
                // Cleared so that a pending location fetch animates nothing once the map is
                // released.
                mapLibreMapRef.value = null
            }
        }

        val map = mapLibreMapRef.value
        // Reapplies the style when the map first becomes available and again whenever dark mode or
        // the map language changes.
        LaunchedEffect(map, isDark, languageCode) {
            val currentMap = mapLibreMapRef.value ?: return@LaunchedEffect
            ShikeMapStyleLoader.applyStyle(currentMap, context, isDark, languageCode)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.paper),
            verticalArrangement = Arrangement.Top,
        ) {
            // Takes all height left over after the bottom card, so the map fills the space above
            // it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                AndroidView(
                    factory = { mapView },
                    modifier = Modifier.fillMaxSize(),
                )

                // A scrim that fades from mostly opaque paper to transparent, keeping the top
                // controls readable over any map tiles.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    colors.paper.copy(alpha = 0.94f),
                                    colors.paper.copy(alpha = 0.72f),
                                    Color.Transparent,
                                ),
                            ),
                        )
                        .statusBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .shadow(
                                    elevation = 4.dp,
                                    shape = CircleShape,
                                    ambientColor = colors.softShadow,
                                    spotColor = colors.softShadow,
                                )
                                .clip(CircleShape)
                                .background(
                                    color = colors.card.copy(alpha = 0.94f),
                                )
                                .border(
                                    width = 0.8.dp,
                                    color = colors.line,
                                    shape = CircleShape,
                                )
                                .clickable {
                                    hapticFeedback()
                                    onDismiss()
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Close,
                                contentDescription = stringResource(R.string.action_cancel),
                                modifier = Modifier.size(20.dp),
                                tint = colors.ink,
                            )
                        }

                        Surface(
                            modifier = Modifier.border(
                                width = 0.8.dp,
                                color = colors.line,
                                shape = CircleShape,
                            ),
                            shape = CircleShape,
                            tonalElevation = 0.dp,
                            shadowElevation = 3.dp,
                            color = colors.card.copy(alpha = 0.94f),
                        ) {
                            Text(
                                text = stringResource(R.string.action_cancel),
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                style = typography.titleMedium,
                                color = colors.ink,
                            )
                        }

                        // Same size as the 38 dp close button, so SpaceBetween leaves the middle
                        // label centered.
                        Spacer(modifier = Modifier.size(38.dp))
                    }
                }

                // Fully qualified because an AnimatedVisibility overload is also visible inside
                // ColumnScope.
                androidx.compose.animation.AnimatedVisibility(
                    visible = permissionHint != null,
                    enter = fadeIn(),
                    exit = fadeOut(),
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(start = 20.dp, end = 20.dp, top = 62.dp),
                ) {
                    // Content stays composed during the fade-out after the hint has become null,
                    // so orEmpty is needed to supply a string.
                    Text(
                        text = permissionHint.orEmpty(),
                        color = colors.ink,
                        style = typography.bodySmall,
                    )
                }

                // The Box and pin Canvas sizes place the pin tip about 1 dp above the exact center
                // of the map area (see CenterMapPin).
                CenterMapPin(
                    isDragging = isDragging,
                    accentColor = colors.accent,
                    borderColor = colors.border,
                    softShadow = colors.softShadow,
                    modifier = Modifier.align(Alignment.Center),
                )

                // Disabled while a fetch is running. With permission already held it fetches
                // directly; otherwise it requests fine and coarse permission together, and the
                // result callback above continues the flow.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 14.dp, bottom = 14.dp)
                        .size(42.dp)
                        .shadow(
                            elevation = 5.dp,
                            shape = CircleShape,
                            ambientColor = colors.softShadow,
                            spotColor = colors.softShadow,
                        )
                        .clip(CircleShape)
                        .background(colors.card.copy(alpha = 0.95f))
                        .border(0.8.dp, colors.line, CircleShape)
                        .clickable(enabled = !isLocatingMe) {
                            hapticFeedback()
                            if (DeviceLocationFetcher.hasLocationPermission(context)) {
                                moveToCurrentLocation(
                                    scope = scope,
                                    context = context,
                                    mapLibreMapRef = mapLibreMapRef,
                                    isLocatingMe = isLocatingMe,
                                    setLocating = { isLocatingMe = it },
                                    setPermissionHint = { permissionHint = it },
                                    setLatLon = { lat, lon ->
                                        centerLat = lat
                                        centerLon = lon
                                    },
                                )
                            } else {
                                permissionLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                    ),
                                )
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    if (isLocatingMe) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(17.dp),
                            strokeWidth = 2.dp,
                            color = colors.accent,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Filled.NearMe,
                            contentDescription = stringResource(R.string.action_my_location),
                            modifier = Modifier.size(19.dp),
                            tint = colors.accent,
                        )
                    }
                }
            }

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        // The stroke is inset by half its width so that it lies fully inside the
                        // bounds. Each corner arc uses a square of side 2r minus the stroke width;
                        // with r = 22 dp and stroke 0.8 dp, that is 43.2 dp starting at 0.4 dp.
                        // The arc's left point therefore falls at y = 0.4 + 21.6 = 22 dp, which is
                        // where moveTo starts.
                        val cornerRadius = 22.dp.toPx()
                        val strokeWidth = 0.8.dp.toPx()
                        val inset = strokeWidth / 2f
                        val arcDiameter = cornerRadius * 2f

                        // Hairline along the top edge and the two rounded top corners only.
                        val borderPath = Path().apply {
                            moveTo(inset, cornerRadius)
                            arcTo(
                                rect = androidx.compose.ui.geometry.Rect(
                                    inset,
                                    inset,
                                    inset + arcDiameter - strokeWidth,
                                    inset + arcDiameter - strokeWidth,
                                ),
                                startAngleDegrees = 180f,
                                sweepAngleDegrees = 90f,
                                forceMoveTo = false,
                            )
                            // Ends at x = width − r, the topmost point of the right arc's square,
                            // whose center is width − 0.4 − 21.6 = width − 22 dp, so the line
                            // joins that arc without a gap.
                            lineTo(size.width - cornerRadius, inset)
                            arcTo(
                                rect = androidx.compose.ui.geometry.Rect(
                                    size.width - inset - arcDiameter + strokeWidth,
                                    inset,
                                    size.width - inset,
                                    inset + arcDiameter - strokeWidth,
                                ),
                                startAngleDegrees = 270f,
                                sweepAngleDegrees = 90f,
                                forceMoveTo = false,
                            )
                        }

                        drawPath(
                            path = borderPath,
                            color = colors.line.copy(alpha = 0.75f),
                            style = Stroke(width = strokeWidth),
                        )
                    },
                shape = RoundedCornerShape(
                    topStart = 22.dp,
                    topEnd = 22.dp,
                    bottomEnd = 0.dp,
                    bottomStart = 0.dp,
                ),
                tonalElevation = 0.dp,
                shadowElevation = 10.dp,
                color = colors.card,
            ) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    // Blank while a lookup is pending or the stored candidate belongs to an older
                    // center.
                    Text(
                        text = resolvedCity.orEmpty(),
                        style = typography.titleMedium,
                        color = colors.ink,
                    )

                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows the live center, which updates on each camera idle even before the
                        // city is resolved.
                        Text(
                            text = formatCoordinateStamp(centerLat, centerLon),
                            modifier = Modifier.weight(1f),
                            color = colors.ink,
                            style = typography.bodySmall,
                        )
                        // Disabled while dragging. Tapping within the 220 ms debounce, or while
                        // the lookup is running, sends resolutionFinished = false, so no city is
                        // attached to the result.
                        Button(
                            onClick = {
                                hapticFeedback()
                                onConfirm(
                                    buildMapPickedLocation(
                                        latitude = centerLat,
                                        longitude = centerLon,
                                        candidate = currentCandidate,
                                        resolutionFinished = !isDragging && !isResolvingCity &&
                                            resolvedForCoord == (centerLat to centerLon),
                                    ),
                                )
                            },
                            enabled = !isDragging,
                        ) {
                            Text(stringResource(R.string.action_confirm))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Runs one device-location fetch and reports its outcome through the setters. The locating flag
 * and hint are changed synchronously before the coroutine starts. isLocatingMe is the value
 * captured at call time, so the guard only skips a call made while a fetch was already known to be
 * running.
 */
private fun moveToCurrentLocation(
    scope: CoroutineScope,
    context: Context,
    mapLibreMapRef: MutableState<MapLibreMap?>,
    isLocatingMe: Boolean,
    setLocating: (Boolean) -> Unit,
    setPermissionHint: (String?) -> Unit,
    setLatLon: (Double, Double) -> Unit,
) {
    if (isLocatingMe) return
    setLocating(true)
    setPermissionHint(null)
    // The finally block clears the locating flag even when the fetch throws or the scope is
    // cancelled.
    scope.launch {
        try {
            when (val result = DeviceLocationFetcher.fetchCurrentLocation(context)) {
                is DeviceLocationResult.Success -> {
                    val point = result.point
                    // The center is set right away. The 450 ms camera animation that follows ends
                    // in an idle event, which writes the camera's own target back into the center.
                    // If the map is not bound yet, only the stored center changes.
                    setLatLon(point.latitude, point.longitude)
                    mapLibreMapRef.value?.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder()
                                .target(LatLng(point.latitude, point.longitude))
                                .zoom(ZOOM_EXISTING_COORD)
                                .build(),
                        ),
                        450,
                    )
                }
                // Each failure result is turned into a hint string, which the hint effect shows
                // and then clears.
                DeviceLocationResult.PermissionDenied -> {
                    setPermissionHint(context.getString(R.string.msg_location_permission_denied))
                }
                DeviceLocationResult.ProviderDisabled -> {
                    setPermissionHint(context.getString(R.string.msg_location_provider_disabled))
                }
                DeviceLocationResult.TimeoutOrUnavailable -> {
                    setPermissionHint(context.getString(R.string.msg_location_unavailable))
                }
            }
        } finally {
            setLocating(false)
        }
    }
}

/**
 * Draws the fixed center marker as a shadow ellipse plus a pin, and animates both with isDragging:
 * the pin rises 10 dp while the shadow shrinks to 58% and fades from alpha 0.46 to 0.24. In the 96
 * dp tall box, the 48 dp pin canvas is centered at 24–72 dp and shifted up by 24 dp to 0–48 dp, so
 * its tip, 1 dp above the canvas bottom, sits at 47 dp, just above the box center at 48 dp, where
 * the shadow oval is centered.
 */
@Composable
private fun CenterMapPin(
    isDragging: Boolean,
    accentColor: Color,
    borderColor: Color,
    softShadow: Color,
    modifier: Modifier = Modifier,
) {
    val pinOffsetY by animateDpAsState(
        targetValue = if (isDragging) (-10).dp else 0.dp,
        label = "pinLift",
    )
    val shadowScale by animateFloatAsState(
        targetValue = if (isDragging) 0.58f else 1f,
        label = "pinShadowScale",
    )
    val shadowAlpha by animateFloatAsState(
        targetValue = if (isDragging) 0.24f else 0.46f,
        label = "pinShadowAlpha",
    )

    Box(
        modifier = modifier.size(width = 48.dp, height = 96.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .size(width = 24.dp, height = 10.dp),
        ) {
            // The oval scales around the canvas center; at scale 0.58 the 24×10 dp canvas gives a
            // 13.92×5.8 dp oval with top-left at (5.04, 2.1) dp.
            val shadowWidth = size.width * shadowScale
            val shadowHeight = size.height * shadowScale
            drawOval(
                color = softShadow.copy(alpha = shadowAlpha),
                topLeft = Offset(
                    x = (size.width - shadowWidth) / 2f,
                    y = (size.height - shadowHeight) / 2f,
                ),
                size = Size(shadowWidth, shadowHeight),
            )
        }

        Canvas(
            modifier = Modifier
                .size(width = 40.dp, height = 48.dp)
                .offset(y = (-24).dp + pinOffsetY),
        ) {
            // For the 40×48 dp canvas, radius = 14.4 dp, the head center is at y = 17.4 dp and the
            // tip at y = 47 dp.
            val radius = size.width * 0.36f
            val headCenter = Offset(size.width / 2f, radius + 3.dp.toPx())
            val tip = Offset(size.width / 2f, size.height - 1.dp.toPx())
            val bodyPath = Path().apply {
                moveTo(tip.x, tip.y)
                // The outline runs from the tip up the left side to the head's left edge, arches
                // over the top to the right edge, and mirrors back down to the tip. The control
                // points are symmetric about the vertical axis, so both sides match.
                cubicTo(
                    headCenter.x - 0.45f * radius,
                    headCenter.y + 1.15f * radius,
                    headCenter.x - radius,
                    headCenter.y + 0.55f * radius,
                    headCenter.x - radius,
                    headCenter.y,
                )
                cubicTo(
                    headCenter.x - radius,
                    headCenter.y - radius,
                    headCenter.x + radius,
                    headCenter.y - radius,
                    headCenter.x + radius,
                    headCenter.y,
                )
                cubicTo(
                    headCenter.x + radius,
                    headCenter.y + 0.55f * radius,
                    headCenter.x + 0.45f * radius,
                    headCenter.y + 1.15f * radius,
                    tip.x,
                    tip.y,
                )
                close()
            }

            // Filled first, then outlined in the border color with a 2.6 dp stroke, so the outline
            // is drawn over the fill edge.
            drawPath(path = bodyPath, color = accentColor)
            drawPath(
                path = bodyPath,
                color = borderColor,
                style = Stroke(width = 2.6.dp.toPx()),
            )
            // The inner dot has radius 0.36 × radius, about 5.2 dp at the default size.
            drawCircle(
                color = borderColor,
                radius = radius * 0.36f,
                center = headCenter,
            )
        }
    }
}

/**
 * Turns the picked center into a MapPickedLocation; the candidate is ignored unless
 * resolutionFinished is true. Depending on the candidate's source, its trimmed name fills either
 * the system-geocoder slot or the offline-catalog slot, never both. A blank name, or any other
 * source, leaves both slots null.
 */
fun buildMapPickedLocation(
    latitude: Double,
    longitude: Double,
    candidate: ResolvedCityCandidate?,
    resolutionFinished: Boolean,
): MapPickedLocation {
    val actualCity = if (resolutionFinished) {
        candidate
    } else {
        null
    }
    val systemCity = actualCity
        ?.takeIf { it.source == CityResolutionSource.SYSTEM_GEOCODER }
        ?.displayName
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    val offlineCity = actualCity
        ?.takeIf { it.source == CityResolutionSource.OFFLINE_CATALOG_RESCUE }
        ?.displayName
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    // Passed positionally in the order latitude, longitude, system city, offline city, finished
    // flag.
    return MapPickedLocation(
        latitude,
        longitude,
        systemCity,
        offlineCity,
        resolutionFinished,
    )
}

/**
 * Formats a coordinate as absolute values to four decimals with hemisphere letters; for example,
 * (31.2304, -121.4737) becomes "31.2304°N, 121.4737°W". Zero and -0.0 both count as N or E,
 * because -0.0 >= 0 is true.
 */
fun formatCoordinateStamp(lat: Double, lon: Double): String {
    val latHemisphere = if (lat >= 0) "N" else "S"
    val lonHemisphere = if (lon >= 0) "E" else "W"
    // Locale.US fixes the decimal separator to a period, whatever the device locale.
    return String.format(
        java.util.Locale.US,
        "%.4f°%s, %.4f°%s",
        abs(lat),
        latHemisphere,
        abs(lon),
        lonHemisphere,
    )
}
