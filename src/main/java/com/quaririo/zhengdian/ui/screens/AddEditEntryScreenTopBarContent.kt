/*
 * Renders the add/edit entry screen's top bar as a center-aligned Material 3 app bar built from
 * three composable pieces: a title, a navigation icon and an actions slot. The class is itself a
 * `@Composable () -> Unit`, so an instance can be passed anywhere such a lambda is expected. Its
 * `invoke` only routes constructor values into the pieces. The saving flag, the cut-out jobs, the
 * cut-out ids and the pending auto cut-out queue go by reference to both navigation and actions,
 * so a write made by one is visible to the other. Only the actions slot also receives the view
 * model, the session and every form field state.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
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
import kotlin.collections.ArrayDeque

/**
 * Plain values such as `canSave` and `entryId` are fixed for the life of an instance, so the bar
 * reflects a change only when a new instance is built. `pendingAutoCutoutIds` is a Kotlin
 * `ArrayDeque`, not snapshot state, so changing it does not by itself cause recomposition.
 */
internal class AddEditEntryScreenTopBarContent(
    private val colors: ZhengdianColors,
    private val entryId: String?,
    private val typography: ShikeTypography,
    private val pendingAutoCutoutIds: ArrayDeque<String>,
    private val triggerHaptic: () -> Unit,
    private val onBack: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val manualCutoutJob: MutableState<Job?>,
    private val cuttingDraftId: MutableState<String?>,
    private val serialAutoCutoutJob: MutableState<Job?>,
    private val activeAutoCutoutId: MutableState<String?>,
    private val cutoutBadgeJob: MutableState<Job?>,
    private val canSave: Boolean,
    private val onSavingChanged: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val initialSession: AddEntrySession?,
    private val viewModel: ZhengdianViewModel,
    private val editorImports: SnapshotStateList<CompletableDeferred<Boolean>>,
    private val draftPhotos: SnapshotStateList<DraftPhoto>,
    private val initialExifApplied: MutableState<Boolean>,
    private val userEditedDate: MutableState<Boolean>,
    private val datetimeMillis: MutableLongState,
    private val exifHintVisible: MutableState<Boolean>,
    private val store: MutableState<String>,
    private val latitude: MutableState<Double?>,
    private val longitude: MutableState<Double?>,
    private val city: MutableState<String>,
    private val locationPriority: MutableState<LocationSourcePriority>,
    private val locationHint: MutableState<String?>,
    private val cityCandidate: MutableState<String?>,
    private val locationNeedsLookup: MutableState<Boolean>,
    private val pickupCode: MutableState<String>,
    private val pickupStickerFile: MutableState<String?>,
    private val pickupBrand: MutableState<PickupBrand?>,
    private val createdAtMillis: MutableLongState,
    private val title: MutableState<String>,
    private val note: MutableState<String>,
    private val displayStyle: MutableState<EntryDisplayStyle>,
    private val pickupMode: MutableState<PickupMode?>,
    private val pickupSpec: MutableState<String>,
) : @Composable () -> Unit {

    // The opt-in is needed because `CenterAlignedTopAppBar` and `TopAppBarDefaults` carry Material
    // 3's experimental marker.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        // Zero window insets mean the bar adds no status-bar padding of its own, so any system-bar
        // spacing has to come from the enclosing layout. The transparent container lets the screen
        // background show through behind the title and icons.
        CenterAlignedTopAppBar(
            title = AddEditEntryScreenTopBarTitle(
                entryId = entryId,
                typography = typography,
            ),
            navigationIcon = AddEditEntryScreenTopBarNavigation(
                pendingAutoCutoutIds = pendingAutoCutoutIds,
                triggerHaptic = triggerHaptic,
                onBack = onBack,
                saving = saving,
                manualCutoutJob = manualCutoutJob,
                cuttingDraftId = cuttingDraftId,
                serialAutoCutoutJob = serialAutoCutoutJob,
                activeAutoCutoutId = activeAutoCutoutId,
                cutoutBadgeJob = cutoutBadgeJob,
                typography = typography,
                colors = colors,
            ),
            actions = AddEditEntryScreenTopBarActions(
                canSave = canSave,
                onSavingChanged = onSavingChanged,
                pendingAutoCutoutIds = pendingAutoCutoutIds,
                triggerHaptic = triggerHaptic,
                scope = scope,
                context = context,
                initialSession = initialSession,
                entryId = entryId,
                viewModel = viewModel,
                onBack = onBack,
                saving = saving,
                editorImports = editorImports,
                manualCutoutJob = manualCutoutJob,
                cuttingDraftId = cuttingDraftId,
                serialAutoCutoutJob = serialAutoCutoutJob,
                activeAutoCutoutId = activeAutoCutoutId,
                cutoutBadgeJob = cutoutBadgeJob,
                draftPhotos = draftPhotos,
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
                colors = colors,
                typography = typography,
            ),
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color.Transparent,
                scrolledContainerColor = colors.paper.copy(alpha = 0.94f),
                titleContentColor = colors.ink,
            ),
            scrollBehavior = null,
        )
    }
}
