/*
 * Runs the add and edit form for one entry: AddEditEntryScreen keeps every field, flag and
 * background job as remembered state and hands those holders to helpers that load, import, cut
 * out, read stickers and resolve places. Effects keyed on the entry id and the session start
 * loading, photo-progress collection with sticker analysis beside it, a silent camera-location
 * fetch and the city lookup. The top-bar builders wrap the cancel and save buttons as composable
 * lambdas. applyPhotoProgress merges ready imports into the drafts in session order and applies
 * EXIF data once; performSave stops cut-out work, waits for imports, then writes the entry and
 * photos.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.map.CoordTransform
import com.quaririo.zhengdian.data.map.DeviceLocationFetcher
import com.quaririo.zhengdian.data.media.PhotoExifMeta
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.AddPhotoImport
import com.quaririo.zhengdian.ui.AddPhotoProgress
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.navigation.awaitDragToExpand
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The add/edit form. The routes open it with [editEntryId] (null adds a new entry); the add sheet
 * opens it with the session whose photos it receives, first compact, then the full form once the
 * session expands.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddEditEntryScreen(
    editEntryId: String?,
    viewModel: ZhengdianViewModel,
    onBack: () -> Unit,
    initialSession: AddEntrySession? = null,
    fullscreenViewer: FullscreenViewerController = LocalFullscreenViewerController.current,
    onDismissLockedChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    val triggerHaptic = rememberShikeHaptic()
    val focusManager = LocalFocusManager.current
    val journal by viewModel.cityJournal.collectAsStateWithLifecycle()
    // Stays empty until the journal flow has a value; the store and map pickers receive this list.
    val entries = journal?.entries ?: emptyList()
    // False outside a session; inside one it follows the session's compact flow. While true, the
    // column turns drags into expansion and the pickup section stays hidden.
    val compact = initialSession?.compact?.collectAsStateWithLifecycle()?.value ?: false

    // Ordered photo drafts, archived ones included. The preview shows only unarchived drafts,
    // while save writes every draft with its index in this full list as its order.
    val draftPhotos = remember { mutableStateListOf<DraftPhoto>() }
    // Completion signals for photo imports started from the editor; performSave waits for all of
    // them before it reads the drafts.
    val editorImports = remember { mutableStateListOf<CompletableDeferred<Boolean>>() }
    val title = remember { mutableStateOf("") }
    val store = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    // A city suggestion rather than a chosen city: save falls back to it only when the city field
    // is blank.
    val cityCandidate = remember { mutableStateOf<String?>(null) }
    val locationNeedsLookup = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    // Starts at the moment the form opens; a photo's EXIF capture time replaces it until the user
    // confirms a date and time.
    val datetimeMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Zero means no creation time is known. Save keeps this value only when editing and it is
    // above zero, and otherwise stamps the current time.
    val createdAtMillis = remember { mutableLongStateOf(0L) }
    val latitude = remember { mutableStateOf<Double?>(null) }
    val longitude = remember { mutableStateOf<Double?>(null) }
    // Records which source set the coordinates; it travels with the coordinates, city and store
    // into each location helper and LocationPriorityReducer call.
    val locationPriority = remember { mutableStateOf(LocationSourcePriority.NONE) }
    val locationHint = remember { mutableStateOf<String?>(null) }
    val displayStyle = remember { mutableStateOf(EntryDisplayStyle.COVER) }
    val manuallyPickedStyle = remember { mutableStateOf(false) }
    val pickupCode = remember { mutableStateOf("") }
    val pickupBrand = remember { mutableStateOf<PickupBrand?>(null) }
    val pickupMode = remember { mutableStateOf<PickupMode?>(null) }
    val pickupSpec = remember { mutableStateOf("") }
    val pickupStickerFile = remember { mutableStateOf<String?>(null) }
    val pickupSectionExpanded = remember { mutableStateOf(false) }
    // Flags for fields the user has touched. Of those read in this document, userEditedDate is set
    // by the time confirmation and checked by applyExifToForm, and userEditedStore is set by both
    // store-picker actions.
    val userEditedPickupCode = remember { mutableStateOf(false) }
    val userEditedPickupBrand = remember { mutableStateOf(false) }
    val userEditedPickupMode = remember { mutableStateOf(false) }
    val userEditedPickupSpec = remember { mutableStateOf(false) }
    val userEditedTitle = remember { mutableStateOf(false) }
    val userEditedStore = remember { mutableStateOf(false) }
    val userEditedDate = remember { mutableStateOf(false) }
    // Guards applyPhotoProgress so EXIF data fills the form at most once.
    val initialExifApplied = remember { mutableStateOf(false) }
    val exifHintVisible = remember { mutableStateOf(false) }
    // Can point past the end when drafts shrink; reads go through safeCurrentIndex or getOrNull.
    val currentIndex = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val standaloneCategory = remember { mutableStateOf<FoodCategory?>(null) }
    // True from the start of a save until the view model reports success or failure; performSave
    // returns early while it is set.
    val saving = remember { mutableStateOf(false) }
    val showStorePicker = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    val showTimePicker = remember { mutableStateOf(false) }
    val pendingPickedDate = remember { mutableStateOf<LocalDate?>(null) }
    val showMapPicker = remember { mutableStateOf(false) }
    val locatingCurrent = remember { mutableStateOf(false) }
    // A plain ArrayDeque, as are the id sets below: changing them never triggers recomposition, so
    // they hold bookkeeping rather than anything drawn.
    val pendingAutoCutoutIds = remember { ArrayDeque<String>() }
    // Job and id holders for cut-out and recognition work, kept so the cancel button, performSave
    // and the disposal below can reach whatever is running.
    val manualCutoutJob = remember { mutableStateOf<Job?>(null) }
    val cuttingDraftId = remember { mutableStateOf<String?>(null) }
    val serialAutoCutoutJob = remember { mutableStateOf<Job?>(null) }
    val activeAutoCutoutId = remember { mutableStateOf<String?>(null) }
    val cutoutBadgeJob = remember { mutableStateOf<Job?>(null) }
    val rerecognizeJob = remember { mutableStateOf<Job?>(null) }
    // Shared by the photo workbench, the cup voucher card, the source sheet and the sticker cropper.
    val activeSourceSheet = remember { mutableStateOf<MediaSourcePurpose?>(null) }
    val previewMode = remember { mutableStateOf(PhotoPreviewMode.SINGLE) }
    val cropperOptions = remember { mutableStateOf<List<CropSourceOption>>(emptyList()) }
    val cropperInitialFileName = remember { mutableStateOf<String?>(null) }
    // Passed to the cropper as its flattened-only mode and read again when a crop is saved.
    val cropperFallbackOnly = remember { mutableStateOf(false) }
    val pickupRawSourceFileName = remember { mutableStateOf<String?>(null) }
    val recropOcrSuggestion = remember { mutableStateOf<RecropOcrDiffPlan?>(null) }
    val recropSuggestionFromRerecognize = remember { mutableStateOf(false) }
    val stickerScanNotice = remember { mutableStateOf<String?>(null) }
    val analyzingSticker = remember { mutableStateOf(false) }
    val refiningSticker = remember { mutableStateOf(false) }
    val recroppingOcr = remember { mutableStateOf(false) }
    val rerecognizingSticker = remember { mutableStateOf(false) }
    val userClearedQuickSticker = remember { mutableStateOf(false) }
    val stickerRefineSweepTick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val initialStickerAnalysisDone = remember { mutableStateOf(false) }
    val initialStickerAnalysisStarted = remember { mutableStateOf(false) }
    val manuallyCutoutToggledIds = remember { mutableSetOf<String>() }
    val attemptedAutoCutoutIds = remember { mutableSetOf<String>() }
    val manuallyCategorizedIds = remember { mutableSetOf<String>() }
    // Unlike the plain sets above, this is a snapshot list, so adding or removing an id recomposes
    // whatever reads it.
    val settledCutoutBadgeIds = remember { mutableStateListOf<String>() }
    val precomputedDemoCutout = remember { mutableStateOf<CutoutPhotoOutcome.Success?>(null) }
    val quickCoverStageSizePx = remember { mutableStateOf(IntSize.Zero) }
    val lastQuickStageRevealAtMs = remember { mutableStateOf(0L) }
    // Keyed on Unit, so it is set up once when the form enters composition and its disposal runs
    // when the form leaves, with the queue and every job holder in reach.
    DisposableEffect(Unit) {
        AddEditCutoutDisposable(
            pendingAutoCutoutIds, manualCutoutJob, cuttingDraftId, serialAutoCutoutJob, activeAutoCutoutId,
            cutoutBadgeJob, rerecognizeJob,
        )
    }

    // Any granted permission, a coarse one alone included, counts as success. An empty or
    // all-denied result only sets the denial hint.
    val currentLocationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        if (grants.values.any { it }) {
            // Set before the coroutine starts so the busy state shows at once, not after the first
            // suspension.
            locatingCurrent.value = true
            scope.launch {
                fetchCurrentLocationAndApply(
                    context, store, latitude, longitude, city, locationPriority, locationHint, cityCandidate,
                    locationNeedsLookup, locatingCurrent,
                )
            }
        } else {
            locationHint.value = context.getString(R.string.msg_location_permission_denied)
        }
    }

    // Reruns whenever editEntryId changes, null included, and a load still running is cancelled
    // when it does.
    LaunchedEffect(editEntryId) {
        loadEntryIntoState(
            editEntryId, viewModel, draftPhotos, title, store, city, cityCandidate, locationNeedsLookup, note,
            datetimeMillis, createdAtMillis, latitude, longitude, locationPriority, displayStyle,
            manuallyPickedStyle, pickupCode, pickupBrand, pickupMode, pickupSpec, pickupStickerFile,
            pickupSectionExpanded, userEditedPickupCode, userEditedPickupBrand, userEditedPickupMode,
            userEditedPickupSpec, userEditedTitle, userEditedStore, currentIndex, standaloneCategory,
        )
    }
    // The photo workbench's fixed values.
    val density = LocalDensity.current
    // Values computed in this composition and handed to the cut-out and sticker helpers:
    // presentedInSheet is true whenever a session exists, and sessionCompact is null outside one.
    val presentedInSheet = initialSession != null
    val sessionCompact = initialSession?.let { compact }
    val debugDemoMode = initialSession?.debugQuickMotionDemo
    // Theme colours become ARGB ints here, once per composition, because the helpers take plain
    // ints.
    val accentArgb = colors.accent.toArgb()
    val borderArgb = colors.border.toArgb()
    val shadowArgb = colors.softShadow.toArgb()
    // Reads the system animator setting, which is false when animator durations are scaled to
    // zero.
    val animationsEnabled = android.animation.ValueAnimator.areAnimatorsEnabled()
    val coverAspectRatio = remember { mutableStateOf(0f) }
    // Uses the unclamped index; getOrNull turns an out-of-range index into null.
    val coverSource = draftPhotos.getOrNull(currentIndex.intValue)?.originalFileName
    // Keyed on the cover's file name, so the ratio is reread only when the cover changes. The file
    // is resolved and decoded on the IO dispatcher; a null name, a missing file or a path that is
    // not a regular file leaves the ratio at 0f.
    LaunchedEffect(coverSource) {
        coverAspectRatio.value = withContext(Dispatchers.IO) {
            viewModel.resolvePhotoFile(coverSource)?.takeIf { it.isFile }?.let(::readOrientedAspectRatio)
        } ?: 0f
    }
    val visibleDrafts = draftPhotos.filter { !it.archived }
    // indexOfFirst gives -1 when every draft is archived or there are none, and the clamp turns
    // that into 0. Example: drafts [archived, visible, visible] give coverIndex 1.
    val coverIndex = draftPhotos.indexOfFirst { !it.archived }.coerceAtLeast(0)
    // The sticker analysis runs as a child coroutine so collectAddPhotoProgress can run beside it;
    // both are cancelled when the session changes or the form leaves. coverIndex, sessionCompact,
    // density and the ARGB ints are plain values read when the effect starts and are not refreshed
    // while it runs.
    LaunchedEffect(initialSession) {
        launch {
            runInitialStickerAnalysis(
                initialSession, initialSession?.sources?.firstOrNull()?.id, viewModel, draftPhotos, saving,
                userClearedQuickSticker, initialStickerAnalysisDone, initialStickerAnalysisStarted, analyzingSticker,
                context, density, presentedInSheet, editEntryId, sessionCompact, quickCoverStageSizePx, accentArgb,
                borderArgb, shadowArgb, isDark, precomputedDemoCutout, lastQuickStageRevealAtMs, refiningSticker,
                debugDemoMode, manuallyCutoutToggledIds, attemptedAutoCutoutIds, pendingAutoCutoutIds, scope,
                activeAutoCutoutId, serialAutoCutoutJob, coverIndex, animationsEnabled, settledCutoutBadgeIds,
                cutoutBadgeJob, manuallyPickedStyle, displayStyle, manuallyCategorizedIds, pickupStickerFile,
                pickupRawSourceFileName, pickupCode, pickupBrand, pickupMode, pickupSpec, title, store,
                userEditedPickupCode, userEditedPickupBrand, userEditedPickupMode, userEditedPickupSpec, userEditedTitle,
                userEditedStore, pickupSectionExpanded, standaloneCategory, stickerRefineSweepTick,
            )
        }
        // Runs in the effect's own coroutine beside the analysis child; both receive
        // initialStickerAnalysisDone and the same cut-out queue and job holders.
        collectAddPhotoProgress(
            initialSession, draftPhotos, initialExifApplied, userEditedDate, datetimeMillis, exifHintVisible, store,
            latitude, longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup, saving,
            initialStickerAnalysisDone, editEntryId, debugDemoMode, viewModel, manuallyCutoutToggledIds,
            attemptedAutoCutoutIds, pendingAutoCutoutIds, scope, activeAutoCutoutId, serialAutoCutoutJob,
            presentedInSheet, sessionCompact, coverIndex, context, precomputedDemoCutout, density, quickCoverStageSizePx,
            accentArgb, borderArgb, shadowArgb, isDark, lastQuickStageRevealAtMs, animationsEnabled,
            settledCutoutBadgeIds, cutoutBadgeJob, manuallyPickedStyle, displayStyle,
        )
    }
    LaunchedEffect(initialSession) {
        // Only camera captures, and only when location permission is already held, so no
        // permission prompt is shown from here.
        if (initialSession?.fromCameraCapture == true && DeviceLocationFetcher.hasLocationPermission(context)) {
            fetchSilentCameraLocationIfAuthorized(
                context, store, latitude, longitude, city, locationPriority, locationHint, cityCandidate,
                locationNeedsLookup,
            )
        }
    }
    // Reruns, cancelling the previous lookup, whenever either coordinate, the lookup flag or the
    // map picker's visibility changes.
    LaunchedEffect(latitude.value, longitude.value, locationNeedsLookup.value, showMapPicker.value) {
        resolveCityCandidateForLocation(
            context, latitude, longitude, locationNeedsLookup, showMapPicker, saving, cityCandidate,
        )
    }

    // Clamps to a real index. Examples: with 3 drafts an index of 5 becomes 2; with no drafts the
    // range is 0..0, so 0.
    val safeCurrentIndex = currentIndex.intValue.coerceIn(0, (draftPhotos.size - 1).coerceAtLeast(0))
    // Without a draft at that index, the standalone category stands in.
    val currentCategory = draftPhotos.getOrNull(safeCurrentIndex)?.category ?: standaloneCategory.value
    // Never shown in compact mode; otherwise shown when the section was expanded or when the
    // current or any photo is a drink.
    val showPickup = !compact && (
        pickupSectionExpanded.value ||
            currentCategory == FoodCategory.DRINK ||
            draftPhotos.any { it.category == FoodCategory.DRINK }
        )
    // Something must exist to save: a session source, a draft photo, or a non-blank title, note or
    // store. A date or location alone does not enable saving, and whitespace-only text does not
    // count.
    val canSave = initialSession?.sources?.isNotEmpty() == true || draftPhotos.isNotEmpty() ||
        title.value.isNotBlank() || note.value.isNotBlank() || store.value.isNotBlank()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (initialSession != null && compact) {
                    // Only a compact session intercepts drags; the key is the session, so the
                    // handler restarts for a new one.
                    Modifier.pointerInput(initialSession) { awaitDragToExpand(initialSession) }
                } else {
                    Modifier
                },
            ),
    ) {
        // The builder returns a composable lambda, which the trailing () invokes right away.
        AddEditEntryScreenTopBarContent(
            colors, editEntryId, typography, pendingAutoCutoutIds, triggerHaptic, onBack, saving, manualCutoutJob,
            cuttingDraftId, serialAutoCutoutJob, activeAutoCutoutId, cutoutBadgeJob, canSave, onDismissLockedChange,
            scope, context, initialSession, viewModel, editorImports, draftPhotos, initialExifApplied, userEditedDate,
            datetimeMillis, exifHintVisible, store, latitude, longitude, city, locationPriority, locationHint,
            cityCandidate, locationNeedsLookup, pickupCode, pickupStickerFile, pickupBrand, createdAtMillis, title,
            note, displayStyle, pickupMode, pickupSpec,
        )()
        // A throwaway entry for the preview, with an empty id and zero timestamps. Its photos are
        // only the visible drafts, numbered from 0 among themselves, so their order can differ
        // from the one save assigns across all drafts.
        val previewEntry = EntryWithPhotos(
            EntryEntity(
                id = "", datetime = datetimeMillis.longValue, createdAt = 0L, updatedAt = 0L, title = title.value,
                store = store.value, displayStyle = displayStyle.value.rawValue,
            ),
            visibleDrafts.mapIndexed { index, draft ->
                PhotoEntity(id = draft.id, entryId = "", fileName = draft.displayFileName, isCutout = draft.isCutout, order = index)
            },
        )
        // The trailing lambda draws the cover stage for a given draft at 240 dp, and the returned
        // composable is invoked with empty padding.
        AddEditEntryScreenContent(
            presentedInSheet, triggerHaptic, safeCurrentIndex, manuallyCategorizedIds, editEntryId, debugDemoMode,
            viewModel, manuallyCutoutToggledIds, attemptedAutoCutoutIds, pendingAutoCutoutIds, scope, context, density,
            sessionCompact, accentArgb, borderArgb, shadowArgb, isDark, coverIndex, animationsEnabled,
            initialSession?.startWithSticker == true, draftPhotos.getOrNull(safeCurrentIndex), visibleDrafts,
            previewEntry, fullscreenViewer, colors, typography, showPickup,
            analyzingSticker.value || refiningSticker.value || recroppingOcr.value || rerecognizingSticker.value,
            currentLocationPermissionLauncher, draftPhotos, saving, activeSourceSheet, standaloneCategory,
            pickupSectionExpanded, activeAutoCutoutId, serialAutoCutoutJob, precomputedDemoCutout, quickCoverStageSizePx,
            lastQuickStageRevealAtMs, settledCutoutBadgeIds, cutoutBadgeJob, manuallyPickedStyle, displayStyle,
            previewMode, cuttingDraftId, manualCutoutJob, currentIndex, exifHintVisible, recropOcrSuggestion,
            pickupRawSourceFileName, pickupStickerFile, pickupCode, userEditedPickupCode, pickupBrand,
            userEditedPickupBrand, pickupMode, userEditedPickupMode, pickupSpec, userEditedPickupSpec,
            rerecognizingSticker, recropSuggestionFromRerecognize, stickerScanNotice, title, store, cropperOptions,
            cropperInitialFileName, cropperFallbackOnly, analyzingSticker, recroppingOcr, rerecognizeJob,
            userClearedQuickSticker, stickerRefineSweepTick, userEditedTitle, userEditedStore, showStorePicker, latitude,
            longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup, datetimeMillis,
            showDatePicker, showMapPicker, locatingCurrent, note,
        ) { draft ->
            CoverDraftStage(
                draft, density, viewModel, debugDemoMode, 240.dp, cuttingDraftId, activeAutoCutoutId,
                analyzingSticker, rerecognizingSticker, recroppingOcr, coverAspectRatio, quickCoverStageSizePx,
                animationsEnabled, colors, draftPhotos, settledCutoutBadgeIds, typography, triggerHaptic,
                manuallyCutoutToggledIds, pendingAutoCutoutIds, scope, presentedInSheet, editEntryId,
                sessionCompact, accentArgb, borderArgb, shadowArgb, isDark, context, saving, serialAutoCutoutJob,
                cutoutBadgeJob, manuallyPickedStyle, displayStyle, precomputedDemoCutout, manualCutoutJob,
            )
        }(PaddingValues())
    }

    // Both store actions mark the store as user-edited, build the next store and location state
    // with LocationPriorityReducer from a snapshot of the current one, and write it back through
    // commitStoreLocationTransition. Picking a store also closes the sheet; clearing leaves it
    // open.
    StorePickerSheet(
        visible = showStorePicker.value,
        entries = entries,
        currentStore = store.value,
        onDismiss = { showStorePicker.value = false },
        onPick = { picked ->
            userEditedStore.value = true
            showStorePicker.value = false
            commitStoreLocationTransition(
                store, latitude, longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup,
                LocationPriorityReducer.applyStoreSelectionL2(
                    currentStoreLocationState(store, latitude, longitude, city, locationPriority),
                    picked,
                ),
            )
        },
        onClearStore = {
            userEditedStore.value = true
            commitStoreLocationTransition(
                store, latitude, longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup,
                LocationPriorityReducer.clearStoreOnly(
                    currentStoreLocationState(store, latitude, longitude, city, locationPriority),
                ),
            )
        },
    )
    // Confirming closes the picker first, then applies the picked coordinates and city as a manual
    // L3 location.
    MapLocationPickerSheet(
        isOpen = showMapPicker.value,
        initialLat = latitude.value,
        initialLon = longitude.value,
        entries = entries,
        onDismiss = { showMapPicker.value = false },
        onConfirm = { picked ->
            showMapPicker.value = false
            applyManualLocationL3(
                store, latitude, longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup,
                picked.latitude, picked.longitude, picked.city,
            )
        },
    )
    // Hosts the photo-source sheets for whichever purpose activeSourceSheet holds, together with
    // the state those imports and crops write into.
    AddEditEntryPhotoSourceHost(
        activeSourceSheet, initialSession, editEntryId, viewModel, draftPhotos, editorImports, currentIndex, previewMode,
        standaloneCategory, saving, userEditedDate, datetimeMillis, exifHintVisible, store, latitude, longitude, city,
        locationPriority, locationHint, cityCandidate, locationNeedsLookup, pickupStickerFile, pickupRawSourceFileName,
        pickupCode, pickupBrand, pickupMode, pickupSpec, title, userEditedPickupCode, userEditedPickupBrand,
        userEditedPickupMode, userEditedPickupSpec, userEditedTitle, userEditedStore, pickupSectionExpanded,
        userClearedQuickSticker, recropOcrSuggestion, analyzingSticker, stickerScanNotice, recropSuggestionFromRerecognize,
        cropperOptions, cropperInitialFileName, cropperFallbackOnly, manuallyCutoutToggledIds, attemptedAutoCutoutIds,
        pendingAutoCutoutIds, activeAutoCutoutId, serialAutoCutoutJob, precomputedDemoCutout, quickCoverStageSizePx,
        lastQuickStageRevealAtMs, settledCutoutBadgeIds, cutoutBadgeJob, manuallyPickedStyle, displayStyle,
        manuallyCategorizedIds,
    )
    // The cropper shows while any source options exist, and emptying the list closes it. On a crop
    // the list is cleared before the save and recognition coroutine starts, so the sheet closes
    // without waiting for that work.
    if (cropperOptions.value.isNotEmpty()) {
        CupStickerCropperSheet(
            sourceOptions = cropperOptions.value,
            initialFileName = cropperInitialFileName.value,
            isFallbackFlattenedOnly = cropperFallbackOnly.value,
            onDismiss = { cropperOptions.value = emptyList() },
            onCropped = { sourceFileName, bytes ->
                cropperOptions.value = emptyList()
                scope.launch {
                    // Reads cropperFallbackOnly when the coroutine runs, not when the crop was
                    // made.
                    saveCroppedStickerAndRecognize(
                        cropperFallbackOnly.value, sourceFileName, viewModel, bytes, context, pickupStickerFile,
                        pickupRawSourceFileName, stickerRefineSweepTick, userClearedQuickSticker, pickupSectionExpanded,
                        rerecognizeJob, rerecognizingSticker, recropOcrSuggestion, recropSuggestionFromRerecognize,
                        stickerScanNotice, recroppingOcr, pickupCode, pickupBrand, pickupMode, pickupSpec, title, store,
                        userEditedPickupCode, userEditedPickupBrand, userEditedPickupMode, userEditedPickupSpec,
                        userEditedTitle, userEditedStore,
                    )
                }
            },
            onAutoDetect = viewModel::detectCupStickerAlignment,
        )
    }
    if (showDatePicker.value) {
        // The material date picker works in UTC-midnight millis, so the local date is re-expressed
        // at UTC midnight. Example: 01:00 in a UTC+8 zone is 17:00 UTC of the previous day, so
        // passing the raw millis would select the day before.
        val currentZdt = Instant.ofEpochMilli(datetimeMillis.longValue).atZone(ZoneId.systemDefault())
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = currentZdt.toLocalDate().atStartOfDay(java.time.ZoneOffset.UTC)
                .toInstant().toEpochMilli(),
        )
        // Dismissing only closes the dialog; the OK button receives the picker state, the pending
        // date and both dialog flags.
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                DatePickerOkButton(
                    datePickerState, currentZdt, userEditedDate, pendingPickedDate, datetimeMillis, showDatePicker,
                    showTimePicker, colors,
                )
            },
            dismissButton = { CancelDatePickerButton(showDatePicker, colors) },
        ) {
            DatePickerDialogContent(datePickerState)
        }
    }
    if (showTimePicker.value) {
        // Reads the stored time in the system zone, so the picker starts at the entry's local hour
        // and minute on a 24-hour dial.
        val currentZdt = Instant.ofEpochMilli(datetimeMillis.longValue).atZone(ZoneId.systemDefault())
        val timePickerState = rememberTimePickerState(currentZdt.hour, currentZdt.minute, is24Hour = true)
        // Confirming combines the pending picked date, or the current local date when none is
        // pending, with the chosen hour and minute in the system zone, so seconds and millis
        // become zero. It marks the date as user-edited and clears the pending date; cancelling
        // only closes the dialog.
        AlertDialog(
            onDismissRequest = { showTimePicker.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val date = pendingPickedDate.value ?: currentZdt.toLocalDate()
                        userEditedDate.value = true
                        datetimeMillis.longValue = date.atTime(timePickerState.hour, timePickerState.minute)
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        pendingPickedDate.value = null
                        showTimePicker.value = false
                    },
                ) { Text(stringResource(R.string.action_ok), color = colors.accent) }
            },
            dismissButton = {
                TextButton(onClick = { showTimePicker.value = false }) {
                    Text(stringResource(R.string.action_cancel), color = colors.inkDim)
                }
            },
            text = { TimePicker(state = timePickerState) },
        )
    }
}

/**
 * Returns the title as a composable lambda: the add label when no entry id is given, the edit
 * label otherwise.
 */
internal fun AddEditEntryScreenTopBarTitle(entryId: String?, typography: ShikeTypography): @Composable () -> Unit = {
    Text(
        stringResource(if (entryId == null) R.string.action_add_entry else R.string.action_edit),
        style = typography.sectionTitle,
    )
}

/**
 * Wraps the cancel button, with the saving flag and the cut-out queue and job holders it receives,
 * as a composable lambda.
 */
internal fun AddEditEntryScreenTopBarNavigation(
    pendingAutoCutoutIds: ArrayDeque<String>,
    triggerHaptic: () -> Unit,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    manualCutoutJob: MutableState<Job?>,
    cuttingDraftId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
    activeAutoCutoutId: MutableState<String?>,
    cutoutBadgeJob: MutableState<Job?>,
    typography: ShikeTypography,
    colors: ZhengdianColors,
): @Composable () -> Unit = {
    AddEditEntryCancelButton(
        pendingAutoCutoutIds, triggerHaptic, onBack, saving, manualCutoutJob, cuttingDraftId, serialAutoCutoutJob,
        activeAutoCutoutId, cutoutBadgeJob, typography, colors,
    )
}

/**
 * Wraps the save button as a RowScope composable lambda, passing through every field holder and
 * job holder the save reads.
 */
internal fun AddEditEntryScreenTopBarActions(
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
): @Composable RowScope.() -> Unit = {
    AddEditEntrySaveButton(
        canSave, onSavingChanged, pendingAutoCutoutIds, triggerHaptic, scope, context, initialSession, entryId,
        viewModel, onBack, saving, editorImports, manualCutoutJob, cuttingDraftId, serialAutoCutoutJob,
        activeAutoCutoutId, cutoutBadgeJob, draftPhotos, initialExifApplied, userEditedDate, datetimeMillis,
        exifHintVisible, store, latitude, longitude, city, locationPriority, locationHint, cityCandidate,
        locationNeedsLookup, pickupCode, pickupStickerFile, pickupBrand, createdAtMillis, title, note, displayStyle,
        pickupMode, pickupSpec, colors, typography,
    )
}

/**
 * Copies one progress snapshot of the add session into the form: each photo that became ready
 * joins the drafts in the session's order, and the first photo's EXIF time and place fill the
 * date (unless the user set it) and the location (only while no other source holds it), once.
 */
internal fun applyPhotoProgress(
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
    progress: AddPhotoProgress,
) {
    // The session's file keys, in the map's iteration order, define the photo order.
    val order = progress.files.keys.toList()
    // Skips imports not yet ready and ids already among the drafts, so repeated snapshots add each
    // photo once.
    progress.files.forEach { (id, import) ->
        if (import is AddPhotoImport.Ready && draftPhotos.none { it.id == id }) {
            val rank = order.indexOf(id)
            // The position counts the drafts whose ids rank earlier, so the new draft lands before
            // the first later one. Example: order [a, b, c] and drafts [c]; b has rank 1 and no
            // draft ranks in 0 until 1, so b goes to 0, giving [b, c]. Ids outside the session
            // rank -1 and are never counted.
            val position = draftPhotos.count { order.indexOf(it.id) in 0 until rank }
            draftPhotos.add(position, DraftPhoto(id = id, originalFileName = import.fileName))
        }
    }
    // A snapshot without EXIF returns here without setting the flag, so a later snapshot can still
    // apply it; the flag is set before applying.
    val exif = progress.exif ?: return
    if (initialExifApplied.value) return
    initialExifApplied.value = true
    applyExifToForm(
        exif, userEditedDate, datetimeMillis, exifHintVisible, store, latitude, longitude, city, locationPriority,
        locationHint, cityCandidate, locationNeedsLookup,
    )
}

/** A photo's capture time fills the date unless edited; its GPS place fills the location (L1). */
internal fun applyExifToForm(
    exif: PhotoExifMeta,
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
) {
    val takenAt = exif.takenAtMillis
    // The capture time is used only while the user has not set the date, and the hint shows
    // whenever it is used.
    if (takenAt != null && !userEditedDate.value) {
        datetimeMillis.longValue = takenAt
        exifHintVisible.value = true
    }
    val lat = exif.latitude
    val lon = exif.longitude
    // Both coordinates must be present, or applyAutoLocationL1 is not called; the hint shows only
    // when it returns true.
    if (lat != null && lon != null &&
        applyAutoLocationL1(
            store, latitude, longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup,
            lat, lon,
        )
    ) {
        exifHintVisible.value = true
    }
}

/**
 * Saves the form: stops cut-out work, waits for the photos still being imported, then writes the
 * entry and its photos through the view model and leaves the form once saved.
 */
internal fun performSave(
    canSave: Boolean,
    triggerHaptic: () -> Unit,
    editorImports: SnapshotStateList<CompletableDeferred<Boolean>>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    onSavingChanged: (Boolean) -> Unit,
    pendingAutoCutoutIds: ArrayDeque<String>,
    manualCutoutJob: MutableState<Job?>,
    cuttingDraftId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
    activeAutoCutoutId: MutableState<String?>,
    cutoutBadgeJob: MutableState<Job?>,
    context: Context,
    initialSession: AddEntrySession?,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    entryId: String?,
    viewModel: ZhengdianViewModel,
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
    onBack: () -> Unit,
) {
    // Returns when nothing can be saved or a save is already running, so a repeated tap does
    // nothing.
    if (!canSave || saving.value) return
    triggerHaptic()
    // Cut-out work is cancelled before the saving flag is raised and before any waiting begins.
    cancelCutoutJobs(
        pendingAutoCutoutIds, manualCutoutJob, cuttingDraftId, serialAutoCutoutJob, activeAutoCutoutId,
        cutoutBadgeJob,
    )
    saving.value = true
    onSavingChanged(true)
    scope.launch {
        // Waits on a copy of the list taken now; imports added afterwards are not waited for.
        editorImports.toList().awaitAll()
        if (initialSession != null) {
            // For a session, every source photo is awaited and the latest snapshot is applied
            // again, so photos that became ready after the last collected snapshot reach the
            // drafts before they are read.
            initialSession.awaitPhotos(initialSession.sources.map { it.id })
            applyPhotoProgress(
                draftPhotos, initialExifApplied, userEditedDate, datetimeMillis, exifHintVisible, store, latitude,
                longitude, city, locationPriority, locationHint, cityCandidate, locationNeedsLookup,
                initialSession.progress.value,
            )
        }
        // One timestamp serves both fields, so a new entry's createdAt equals its updatedAt.
        val now = System.currentTimeMillis()
        // Edits keep their id; a new entry gets a random UUID.
        val id = entryId ?: UUID.randomUUID().toString()
        // Coordinates are kept only as a valid pair; otherwise both are saved as null.
        val located = CoordTransform.isValidCoordinate(latitude.value, longitude.value)
        // Text fields are trimmed and blanks become null. The city falls back to the trimmed
        // candidate: a blank city with candidate " X " saves "X", and both blank saves null.
        // createdAt keeps the loaded value only for edits with a positive one.
        val entry = EntryEntity(
            id = id,
            datetime = datetimeMillis.longValue,
            createdAt = if (entryId != null && createdAtMillis.longValue > 0L) createdAtMillis.longValue else now,
            updatedAt = now,
            title = title.value.trim(),
            store = store.value.trim().ifEmpty { null },
            city = city.value.trim().ifEmpty { cityCandidate.value?.trim().orEmpty() }.ifEmpty { null },
            note = note.value.trim().ifEmpty { null },
            latitude = latitude.value.takeIf { located },
            longitude = longitude.value.takeIf { located },
            displayStyle = displayStyle.value.rawValue,
            pickupCode = pickupCode.value.trim().ifEmpty { null },
            pickupBrand = pickupBrand.value?.rawValue,
            pickupMode = pickupMode.value?.rawValue,
            pickupSpec = pickupSpec.value.trim().ifEmpty { null },
            pickupStickerFile = pickupStickerFile.value,
        )
        // Every draft is written, archived ones too, with its index in the full list as its order.
        val photos = draftPhotos.toList().mapIndexed { index, draft ->
            val cutout = draft.isCutout && !draft.cutoutFileName.isNullOrBlank()
            PhotoEntity(
                id = draft.id,
                entryId = id,
                fileName = draft.displayFileName,
                originalFileName = draft.originalFileName.takeIf { cutout },
                name = draft.name.trim().ifEmpty { null },
                category = draft.category?.rawValue,
                isCutout = cutout,
                archived = draft.archived,
                order = index,
            )
        }
        // New entries ask for highlighting. Success clears the saving state and leaves the form;
        // failure only clears it, leaving the form open to try again.
        viewModel.saveEntry(
            entry = entry,
            photos = photos,
            highlightOnSaved = entryId == null,
            onSaved = {
                saving.value = false
                onSavingChanged(false)
                onBack()
            },
            onFailed = {
                saving.value = false
                onSavingChanged(false)
            },
        )
    }
}
