/*
 * Renders the editor's save action inside a row, hands the whole save flow to performSave and
 * shows its progress through the shared saving flag. The composable itself only reads canSave and
 * saving.value, and every other argument is passed straight through. Most of those arguments are
 * MutableState, MutableLongState or SnapshotStateList holders, so performSave gets the editor's
 * live state objects, which it can read and write, rather than plain values. While saving is true
 * the button is disabled and shows a small spinner in place of its label; otherwise the label's
 * colour follows canSave.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Declared as a RowScope extension, so callers can only place it inside a Row's content. The
 * parameter list mirrors performSave's, and colors and typography are used only for drawing the
 * button.
 */
@Composable
internal fun RowScope.AddEditEntrySaveButton(
    canSave: Boolean,
    onSavingChanged: (Boolean) -> Unit,
    pendingAutoCutoutIds: ArrayDeque<String>,
    triggerHaptic: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    initialSession: AddEntrySession?,
    entryId: String?,
    viewModel: ZhengdianViewModel,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    editorImports: SnapshotStateList<CompletableDeferred<Boolean>>,
    manualCutoutJob: MutableState<Job?>,
    cuttingDraftId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
    activeAutoCutoutId: MutableState<String?>,
    cutoutBadgeJob: MutableState<Job?>,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    initialExifApplied: MutableState<Boolean>,
    userEditedDate: MutableState<Boolean>,
    datetimeMillis: MutableLongState,
    exifHintVisible: MutableState<Boolean>,
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    locationPriority: MutableState<LocationSourcePriority>,
    locationHint: MutableState<String?>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
    pickupCode: MutableState<String>,
    pickupStickerFile: MutableState<String?>,
    pickupBrand: MutableState<PickupBrand?>,
    createdAtMillis: MutableLongState,
    title: MutableState<String>,
    note: MutableState<String>,
    displayStyle: MutableState<EntryDisplayStyle>,
    pickupMode: MutableState<PickupMode?>,
    pickupSpec: MutableState<String>,
    colors: ZhengdianColors,
    typography: ShikeTypography,
) {
    // onClick forwards canSave and each holder by name to performSave. canSave goes along too, so
    // performSave sees the value the button was last composed with. enabled combines canSave with
    // !saving.value, so the button ignores taps while a save is in progress. For example,
    // saving=true disables the button even when canSave is true.
    TextButton(
        onClick = {
            performSave(
                canSave = canSave,
                triggerHaptic = triggerHaptic,
                editorImports = editorImports,
                scope = scope,
                saving = saving,
                onSavingChanged = onSavingChanged,
                pendingAutoCutoutIds = pendingAutoCutoutIds,
                manualCutoutJob = manualCutoutJob,
                cuttingDraftId = cuttingDraftId,
                serialAutoCutoutJob = serialAutoCutoutJob,
                activeAutoCutoutId = activeAutoCutoutId,
                cutoutBadgeJob = cutoutBadgeJob,
                context = context,
                initialSession = initialSession,
                draftPhotos = draftPhotos,
                entryId = entryId,
                viewModel = viewModel,
                initialExifApplied = initialExifApplied,
                userEditedDate = userEditedDate,
                datetimeMillis = datetimeMillis,
                exifHintVisible = exifHintVisible,
                store = store,
                latitude = latitude,
                longitude = longitude,
                city = city,
                locationPriority = locationPriority,
                locationHint = locationHint,
                cityCandidate = cityCandidate,
                locationNeedsLookup = locationNeedsLookup,
                pickupCode = pickupCode,
                pickupStickerFile = pickupStickerFile,
                pickupBrand = pickupBrand,
                createdAtMillis = createdAtMillis,
                title = title,
                note = note,
                displayStyle = displayStyle,
                pickupMode = pickupMode,
                pickupSpec = pickupSpec,
                onBack = onBack,
            )
        },
        enabled = canSave && !saving.value,
        modifier = Modifier.padding(end = 4.dp),
    ) {
        // Reading saving.value here recomposes the content whenever the flag changes. When it is
        // true, the label is replaced by a 16dp spinner in the accent colour; when it is false,
        // the text returns.
        if (saving.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
        } else {
            // When canSave is false the button is already disabled, and the faint ink colour makes
            // that state visible. For example, canSave=false and saving=false give inkFaint text
            // and no click handling.
            Text(
                stringResource(R.string.action_save),
                color = if (canSave) colors.accent else colors.inkFaint,
                style = typography.body.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
