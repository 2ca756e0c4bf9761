/*
 * Wraps the add/edit entry form in a flat, outlined card that is placed as an item of a lazy list.
 * The function keeps no state of its own. Every MutableState, the MutableLongState and the photo
 * list come from the caller and pass unchanged to AddEditEntryCardContent. Edits made inside the
 * card therefore write straight back into the caller's state and recompose anything else that
 * reads it.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import kotlinx.coroutines.CoroutineScope

/** Card item of the entry list: a bordered surface holding the entry fields. */
@Composable
internal fun LazyItemScope.AddEditEntryItemContent(
    colors: ZhengdianColors,
    effectivePickupExpanded: Boolean,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    triggerHaptic: () -> Unit,
    titleState: MutableState<String>,
    userEditedTitleState: MutableState<Boolean>,
    showStorePickerState: MutableState<Boolean>,
    typography: ShikeTypography,
    storeState: MutableState<String>,
    userEditedStoreState: MutableState<Boolean>,
    latitudeState: MutableState<Double?>,
    longitudeState: MutableState<Double?>,
    cityState: MutableState<String>,
    locationPriorityState: MutableState<LocationSourcePriority>,
    locationHintState: MutableState<String?>,
    cityCandidateState: MutableState<String?>,
    locationNeedsLookupState: MutableState<Boolean>,
    datetimeMillisState: MutableLongState,
    showDatePickerState: MutableState<Boolean>,
    showMapPickerState: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    currentLocationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locatingCurrentState: MutableState<Boolean>,
    noteState: MutableState<String>,
) {
    // The outline comes from Modifier.border, while the Surface's own border is null and both
    // elevations are zero. The card is drawn flat in colors.card with a 0.8dp stroke at 65% of the
    // line colour. The border and the Surface share the same 16dp corner radius, so the stroke
    // follows the card's rounded edge. Changing one radius without the other would leave the
    // stroke and the fill misaligned at the corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = 0.8.dp,
                color = colors.line.copy(alpha = 0.65f),
                shape = RoundedCornerShape(16.dp),
            ),
        shape = RoundedCornerShape(16.dp),
        color = colors.card,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null,
    ) {
        // Arguments are passed by name, so their order here need not match the card's parameter
        // list. Context, the coroutine scope and the permission launcher are forwarded as they
        // are. Any location work started from the card runs in the caller's scope and reports
        // through the caller's launcher. That launcher's result maps each permission name to
        // whether it was granted.
        AddEditEntryCardContent(
            effectivePickupExpanded = effectivePickupExpanded,
            draftPhotos = draftPhotos,
            colors = colors,
            triggerHaptic = triggerHaptic,
            titleState = titleState,
            userEditedTitleState = userEditedTitleState,
            showStorePickerState = showStorePickerState,
            typography = typography,
            storeState = storeState,
            userEditedStoreState = userEditedStoreState,
            latitudeState = latitudeState,
            longitudeState = longitudeState,
            cityState = cityState,
            locationPriorityState = locationPriorityState,
            locationHintState = locationHintState,
            cityCandidateState = cityCandidateState,
            locationNeedsLookupState = locationNeedsLookupState,
            datetimeMillisState = datetimeMillisState,
            showDatePickerState = showDatePickerState,
            showMapPickerState = showMapPickerState,
            context = context,
            scope = scope,
            currentLocationPermissionLauncher = currentLocationPermissionLauncher,
            locatingCurrentState = locatingCurrentState,
            noteState = noteState,
        )
    }
}
