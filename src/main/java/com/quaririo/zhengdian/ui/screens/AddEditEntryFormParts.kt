/*
 * Building blocks for an add/edit entry form in Compose: borderless text rows, a pickup-code field
 * decoration, brand and category pickers, and helpers for the form's store location and cut-out
 * jobs. The location helpers share one pattern. They snapshot the caller's MutableState holders
 * into a FormStoreLocationState with currentStoreLocationState, pass it to a
 * LocationPriorityReducer function, and write the resulting transition back with
 * commitStoreLocationTransition. The source priority travels with the snapshot, so the reducer can
 * decide whether a new position may replace the current one. Every holder is owned by the caller;
 * these functions only read and assign their values.
 */
package com.quaririo.zhengdian.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.map.CoordTransform
import com.quaririo.zhengdian.data.map.DeviceLocationFetcher
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Date and time of the form's time row. */
internal val editDateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** One borderless text row of the fields card; the placeholder shows while the value is empty. */
@Composable
internal fun InlineFormInputRow(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    autoFocus: Boolean,
    minLines: Int = 1,
    maxLines: Int = 1,
) {
    // The FocusRequester is remembered so the same instance stays attached to the field across
    // recompositions.
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val focusRequester = remember { FocusRequester() }
    if (autoFocus) {
        // LaunchedEffect(Unit) runs once each time the row enters composition, not on every
        // recomposition. runCatching keeps a failed focus request from throwing out of the effect.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder and the text field share one start-aligned Box. The placeholder
        // therefore sits where the first character will appear, and it disappears as soon as the
        // value is non-empty.
        if (value.isEmpty()) {
            Text(text = placeholder, color = colors.inkFaint, style = typography.body)
        }
        // singleLine follows maxLines, so only maxLines = 1 gives a single-line field; with
        // minLines = 2 and maxLines = 4 the field wraps and grows up to four lines.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            textStyle = typography.body.copy(color = colors.ink),
            singleLine = maxLines == 1,
            minLines = minLines,
            maxLines = maxLines,
            cursorBrush = SolidColor(colors.accent),
        )
    }
}

/** The pickup code field's look: the label while empty, the code in large glyphs while unfocused. */
@Composable
internal fun PickupCodeDecoration(
    value: String,
    focused: Boolean,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    innerTextField: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.CenterStart) {
        // There are three cases. Empty and unfocused shows the cup-number label. Non-empty and
        // unfocused shows the value semi-bold in a monospace font. When focused there is no
        // overlay, so only the editable text is visible.
        when {
            value.isEmpty() && !focused ->
                Text(stringResource(R.string.label_cup_no), color = colors.inkFaint, style = typography.body)
            !focused ->
                Text(
                    value,
                    color = colors.ink,
                    style = typography.body.copy(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace),
                )
        }
        // innerTextField is composed in every case, so the field stays editable and focusable.
        // While unfocused, the overlay text is drawn beneath it in the same Box.
        innerTextField()
    }
}

/** The chosen brand's name, or the brand picker's prompt when none is chosen. */
@Composable
internal fun CompactBrandChip(
    brand: PickupBrand?,
    isNightMode: Boolean,
    colors: ZhengdianColors,
    typography: ShikeTypography,
) {
    // Color precedence: no brand gives inkFaint, then night mode gives ink, otherwise inkDim.
    Text(
        text = stringResource(brand?.labelRes ?: R.string.cup_choose_brand),
        color = if (brand == null) colors.inkFaint else if (isNightMode) colors.ink else colors.inkDim,
        style = typography.caption.copy(fontWeight = FontWeight.Medium),
        maxLines = 1,
    )
}

/** The brand picker's menu rows, one per known brand. */
@Composable
internal fun ColumnScope.BrandMenu(
    selected: PickupBrand?,
    onSelect: (PickupBrand) -> Unit,
    isNightMode: Boolean,
    colors: ZhengdianColors,
) {
    // Every enum entry gets a row. With selected = null no row takes the accent color, and picking
    // a row only calls onSelect, so the caller must update the selection.
    PickupBrand.entries.forEach { brand ->
        DropdownMenuItem(
            text = {
                Text(
                    stringResource(brand.labelRes),
                    color = if (brand == selected) colors.accent else if (isNightMode) colors.ink else colors.inkDim,
                )
            },
            onClick = { onSelect(brand) },
        )
    }
}

/** One choice of a pill row. */
@Composable
internal fun RowScope.ChoicePill(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = ZhengdianTheme.colors
    // Modifier order matters here. clip comes before background, so the fill is circular.
    // clickable comes before padding, so the whole padded pill, not just the glyphs, takes taps.
    Text(
        text = label,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) colors.accent else colors.cell)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (selected) colors.onAccent else colors.ink,
        style = ZhengdianTheme.typography.caption.copy(fontWeight = FontWeight.Medium),
    )
}

/** The food categories as pills; [selected] is highlighted. */
@Composable
internal fun CategoryPillRow(selected: FoodCategory?, onSelected: (FoodCategory) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null selection highlights no pill. Tapping a pill only reports the category to the
        // caller.
        FoodCategory.entries.forEach { category ->
            ChoicePill(stringResource(category.labelRes), category == selected) { onSelected(category) }
        }
    }
}

/**
 * A valid coordinate pair wins over the city. For example, latitude null with city "Hangzhou"
 * gives CITY_ONLY, while a city of only spaces fails isNotBlank and gives EMPTY.
 */
internal fun resolveLocationRowMode(latitude: Double?, longitude: Double?, city: String): LocationRowMode = when {
    CoordTransform.isValidCoordinate(latitude, longitude) -> LocationRowMode.LOCATED
    city.isNotBlank() -> LocationRowMode.CITY_ONLY
    else -> LocationRowMode.EMPTY
}

/** The located row's title: the place followed by [prefix] of it, or [locatedLabel] alone. */
internal fun formatLocatedTitle(place: String, locatedLabel: String, prefix: (String) -> String): String =
    place.trim().let { if (it.isEmpty()) locatedLabel else "$it ${prefix(it)}" }

/**
 * Reads the current value of each holder into one immutable snapshot, so the reducer sees a
 * consistent state rather than the individual holders.
 */
internal fun currentStoreLocationState(
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    priority: MutableState<LocationSourcePriority>,
): FormStoreLocationState = FormStoreLocationState(
    name = store.value,
    location = FormLocationState(latitude.value, longitude.value, city.value),
    priority = priority.value,
)

/** Writes a reducer transition back into the form's state holders. */
internal fun commitStoreLocationTransition(
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    priority: MutableState<LocationSourcePriority>,
    locationHint: MutableState<String?>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
    next: StoreLocationTransition,
) {
    // Every location field is assigned from the reducer's result, even when unchanged, so the
    // holders always mirror the transition's state.
    val state = next.next
    store.value = state.name
    latitude.value = state.location.latitude
    longitude.value = state.location.longitude
    city.value = state.location.city
    priority.value = state.priority
    // The hint is cleared only when the transition actually applied a location. A rejected
    // position leaves any existing hint in place.
    if (next.locationApplied) locationHint.value = null
    // If a reverse geocode is wanted, the old city candidate is dropped and a lookup is flagged.
    // If the new location is invalid, both are cleared so no lookup runs. A valid location that
    // needs no geocode leaves the candidate and flag as they were.
    if (next.shouldReverseGeocode) {
        cityCandidate.value = null
        locationNeedsLookup.value = true
    } else if (!state.location.hasValidLocation) {
        cityCandidate.value = null
        locationNeedsLookup.value = false
    }
}

internal fun clearLocation(
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    priority: MutableState<LocationSourcePriority>,
    locationHint: MutableState<String?>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
) {
    // The snapshot must be taken before the commit, because the commit overwrites the same holders
    // the reducer reads from.
    val current = currentStoreLocationState(store, latitude, longitude, city, priority)
    commitStoreLocationTransition(
        store, latitude, longitude, city, priority, locationHint, cityCandidate, locationNeedsLookup,
        LocationPriorityReducer.clearLocationOnly(current),
    )
    // This clears the hint unconditionally. The commit clears it only when locationApplied is
    // true, which a clear may not report.
    locationHint.value = null
}

/** A device or photo position, applied only while no source holds the location. */
internal fun applyAutoLocationL1(
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    locationPriority: MutableState<LocationSourcePriority>,
    locationHint: MutableState<String?>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
    lat: Double,
    lon: Double,
): Boolean {
    // The snapshot includes the current priority, so the reducer can refuse this lower-priority
    // source when another source already holds the location.
    val current = currentStoreLocationState(store, latitude, longitude, city, locationPriority)
    val next = LocationPriorityReducer.applyAutoLocationL1(current, lat, lon)
    commitStoreLocationTransition(
        store, latitude, longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup, next,
    )
    // The result tells the caller whether the position was taken. It is false when the reducer
    // kept an existing location; the holders are still written back either way.
    return next.locationApplied
}

/** A position the user asked for (current location or the map), applied over any other source. */
internal fun applyManualLocationL3(
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    locationPriority: MutableState<LocationSourcePriority>,
    locationHint: MutableState<String?>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
    lat: Double,
    lon: Double,
    explicitCity: String?,
) {
    // explicitCity goes to the reducer as given, null included. Unlike the L1 path, nothing is
    // returned, because this source overrides the others.
    val current = currentStoreLocationState(store, latitude, longitude, city, locationPriority)
    commitStoreLocationTransition(
        store, latitude, longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup,
        LocationPriorityReducer.applyManualLocationL3(current, lat, lon, explicitCity),
    )
}

/** The "current location" chip: fetches at once when allowed, else asks for the permission first. */
internal fun requestCurrentLocationOnDemand(
    transientHaptic: () -> Unit,
    context: Context,
    currentLocationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationHint: MutableState<String?>,
    scope: CoroutineScope,
    locatingCurrent: MutableState<Boolean>,
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    priority: MutableState<LocationSourcePriority>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
) {
    // The haptic feedback and the hint reset happen before the permission check, so the user gets
    // feedback and a stale hint disappears even when only a permission dialog follows.
    transientHaptic()
    locationHint.value = null
    if (!DeviceLocationFetcher.hasLocationPermission(context)) {
        // Both fine and coarse location are requested together. This call then returns without
        // fetching, and nothing more happens here until the launcher reports its result.
        currentLocationPermissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        )
        return
    }
    // The locating flag is raised before the coroutine starts, so the UI shows the locating state
    // at once. The flag is handed to fetchCurrentLocationAndApply together with all the location
    // holders.
    locatingCurrent.value = true
    scope.launch {
        fetchCurrentLocationAndApply(
            context, store, latitude, longitude, city, priority, locationHint, cityCandidate, locationNeedsLookup,
            locatingCurrent,
        )
    }
}

/** The cancel button's label, faded while a save runs. */
@Composable
internal fun AddEditEntryCancelLabel(typography: ShikeTypography, colors: ZhengdianColors, saving: Boolean) {
    // Only the color changes while saving; the label text stays the same.
    Text(
        stringResource(R.string.action_cancel),
        color = if (saving) colors.inkFaint else colors.inkDim,
        style = typography.body,
    )
}

/** Stops queued and running cut-out work of the form. */
internal fun cancelCutoutJobs(
    pendingAutoCutoutIds: ArrayDeque<String>,
    manualCutoutJob: MutableState<kotlinx.coroutines.Job?>,
    cuttingDraftId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<kotlinx.coroutines.Job?>,
    activeAutoCutoutId: MutableState<String?>,
    cutoutBadgeJob: MutableState<kotlinx.coroutines.Job?>,
) {
    // The queue is emptied first, so no queued id is left to be started once the running jobs are
    // cancelled.
    pendingAutoCutoutIds.clear()
    // Each job is cancelled and then its holder set to null. Job cancellation is cooperative, so a
    // running job stops at its next suspension point. The ?. makes an empty holder a no-op.
    manualCutoutJob.value?.cancel()
    manualCutoutJob.value = null
    // The draft and active ids are reset together with their jobs, so no id is left marked as in
    // progress without a job behind it.
    cuttingDraftId.value = null
    serialAutoCutoutJob.value?.cancel()
    serialAutoCutoutJob.value = null
    activeAutoCutoutId.value = null
    cutoutBadgeJob.value?.cancel()
    cutoutBadgeJob.value = null
}
