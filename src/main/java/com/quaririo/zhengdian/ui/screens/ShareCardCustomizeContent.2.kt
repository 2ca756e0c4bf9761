package com.quaririo.zhengdian.ui.screens

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quaririo.zhengdian.data.db.PhotoEntity

import java.io.File

// 自定义面板内容
@Composable
fun AnimatedVisibilityScope.ShareCardCustomizeContent(
    cardThemeState: MutableState<ShareCardTheme>,
    triggerHaptic: () -> Unit,
    isMultiPhoto: Boolean,
    allPhotos: List<PhotoEntity>,
    activePhotos: List<PhotoEntity>,
    activeSingleIndex: Int,
    initialPage: Int,
    layoutState: MutableState<ShareCardLayout>,
    selectedSingleIdState: MutableState<String>,
    selectedCollageIdsState: MutableState<Set<String>>,
    resolvePhoto: (String) -> File?,
    hasCupSticker: Boolean,
    showStickerState: MutableState<Boolean>,
    hasNote: Boolean,
    showNoteState: MutableState<Boolean>,
    hasLocation: Boolean,
    effectiveQrMode: ShareQrMode,
    context: Context,
    preferredQrModeState: MutableState<ShareQrMode>,
    showingCustomizeSheetState: MutableState<Boolean>,
) {
    val theme = cardThemeState.value
    // Haptic and write happen only on a real change, so tapping the current theme does nothing.
    val onThemeChange = remember(cardThemeState, triggerHaptic) {
        { nextTheme: ShareCardTheme ->
            if (cardThemeState.value != nextTheme) {
                triggerHaptic()
                cardThemeState.value = nextTheme
            }
        }
    }
    val layout = layoutState.value
    // Same rule as themes: reselecting the current layout neither buzzes nor writes.
    val onLayoutChange = remember(layoutState, triggerHaptic) {
        { nextLayout: ShareCardLayout ->
            if (layoutState.value != nextLayout) {
                triggerHaptic()
                layoutState.value = nextLayout
            }
        }
    }
    // SINGLE replaces the selected id. Other layouts delegate to toggleCollageSelection, and the
    // haptic fires only if that returns a different set, so a refused toggle stays silent.
    val onPhotoSelect = remember(layoutState, selectedSingleIdState, triggerHaptic, selectedCollageIdsState) {
        { photo: PhotoEntity ->
            if (layoutState.value == ShareCardLayout.SINGLE) {
                if (selectedSingleIdState.value != photo.id) {
                    selectedSingleIdState.value = photo.id
                    triggerHaptic()
                }
            } else {
                val nextSelection = ShareCardLayoutMath.toggleCollageSelection(
                    selectedCollageIdsState.value,
                    photo.id,
                )
                if (nextSelection != selectedCollageIdsState.value) {
                    selectedCollageIdsState.value = nextSelection
                    triggerHaptic()
                }
            }
        }
    }
    val showSticker = showStickerState.value
    // Reads the state when invoked rather than the captured showSticker, so the remembered lambda
    // never flips a stale value.
    val onToggleSticker = remember(triggerHaptic, showStickerState) {
        {
            triggerHaptic()
            showStickerState.value = !showStickerState.value
        }
    }
    val showNote = showNoteState.value
    val onToggleNote = remember(triggerHaptic, showNoteState) {
        {
            triggerHaptic()
            showNoteState.value = !showNoteState.value
        }
    }
    // Also writes when the shown mode differs from the stored preference, so picking the displayed
    // mode still saves it and buzzes. preferredQrModeState is read at call time, not captured as a
    // key.
    val onQrModeChange = remember(effectiveQrMode, context, triggerHaptic) {
        { nextMode: ShareQrMode ->
            if (preferredQrModeState.value != nextMode || effectiveQrMode != nextMode) {
                preferredQrModeState.value = nextMode
                savePreferredQrMode(context, nextMode)
                triggerHaptic()
            }
        }
    }
    // Dismissing always buzzes and closes, with no change check.
    val onCustomizeDismiss = remember(triggerHaptic) {
        {
            triggerHaptic()
            showingCustomizeSheetState.value = false
        }
    }

    ShareCardCustomizePanel(
        theme = theme,
        onThemeChange = onThemeChange,
        isMultiPhoto = isMultiPhoto,
        allPhotos = allPhotos,
        activePhotos = activePhotos,
        activeSingleIndex = activeSingleIndex,
        initialPage = initialPage,
        layout = layout,
        onLayoutChange = onLayoutChange,
        onPhotoSelect = onPhotoSelect,
        resolvePhoto = resolvePhoto,
        hasCupSticker = hasCupSticker,
        showSticker = showSticker,
        onToggleSticker = onToggleSticker,
        hasNote = hasNote,
        showNote = showNote,
        onToggleNote = onToggleNote,
        hasLocation = hasLocation,
        qrMode = effectiveQrMode,
        onQrModeChange = onQrModeChange,
        onDismiss = onCustomizeDismiss,
    )
}
