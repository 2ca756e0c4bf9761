/*
 * Feeds the poster share screen's customization state into CollectionPosterCustomizePanel and
 * writes the user's choices back. Each MutableState passed to the constructor is read for the
 * panel's current values, and the lambdas given to the panel write to those same objects. Most
 * callbacks fire a haptic first. The theme, cup style and QR callbacks skip all work when the tap
 * changes nothing. Only the QR choice is also saved through savePreferredQrMode, so it can outlast
 * this panel.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CollectionPosterLogic
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import java.time.YearMonth
import java.util.Locale

/** 海报分享面板中「定制菜单(主题/饭/杯)」的动画内容。 */
internal class CollectionPosterCustomizeContent(
    private val scene: CollectionPosterScene,
    private val activeTemplate: CollectionPosterTemplate,
    private val posterThemeState: MutableState<ShareCardTheme>,
    private val triggerHaptic: () -> Unit,
    private val sourcePoolEntries: List<EntryWithPhotos>,
    private val selectedPoolEntries: List<EntryWithPhotos>,
    private val initialCupMonth: YearMonth?,
    private val selectedMonthOnlyForCupsState: MutableState<Boolean>,
    private val cupBrandGroups: List<CollectionPosterLogic.BrandFilterGroup>,
    private val selectedBrandFilterState: MutableState<String>,
    private val showCupStickersState: MutableState<Boolean>,
    private val cupVisualStyleState: MutableState<CupStickerVisualStyle>,
    private val hasStoreLocation: Boolean,
    private val effectiveQrMode: ShareQrMode,
    private val context: Context,
    private val locale: Locale,
    private val showingPickerSheetState: MutableState<Boolean>,
    private val preferredQrModeState: MutableState<ShareQrMode>,
    private val showingCustomizeSheetState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        // The values are read inside composition, so a change to any of these states recomposes
        // the panel. Toggles flip whatever value is current when the tap happens, not a value
        // captured earlier.
        CollectionPosterCustomizePanel(
            scene = scene,
            activeTemplate = activeTemplate,
            selectedTheme = posterThemeState.value,
            onThemeSelected = { theme ->
                if (posterThemeState.value != theme) {
                    // Haptic and write happen only on a real change, so tapping the theme that is
                    // already selected is silent.
                    triggerHaptic()
                    posterThemeState.value = theme
                }
            },
            sourcePoolCount = sourcePoolEntries.size,
            selectedPoolCount = selectedPoolEntries.size,
            onOpenPicker = {
                triggerHaptic()
                showingPickerSheetState.value = true
            },
            initialCupMonth = initialCupMonth,
            selectedMonthOnlyForCups = selectedMonthOnlyForCupsState.value,
            onMonthOnlyForCupsToggle = {
                triggerHaptic()
                selectedMonthOnlyForCupsState.value = !selectedMonthOnlyForCupsState.value
            },
            cupBrandGroups = cupBrandGroups,
            selectedBrandFilter = selectedBrandFilterState.value,
            onBrandFilterSelected = { id ->
                triggerHaptic()
                selectedBrandFilterState.value = id
            },
            showCupStickers = showCupStickersState.value,
            onShowCupStickersToggle = {
                triggerHaptic()
                showCupStickersState.value = !showCupStickersState.value
            },
            cupVisualStyle = cupVisualStyleState.value,
            onCupVisualStyleSelected = { style ->
                if (cupVisualStyleState.value != style || !showCupStickersState.value) {
                    // Choosing a style also shows the stickers, so a repeated pick still counts
                    // while they are hidden. For example, with style A selected and stickers off,
                    // tapping A makes the second test true, and the stickers turn on.
                    triggerHaptic()
                    cupVisualStyleState.value = style
                    showCupStickersState.value = true
                }
            },
            hasStoreLocation = hasStoreLocation,
            selectedQrMode = effectiveQrMode,
            onQrModeSelected = { mode ->
                if (preferredQrModeState.value != mode || effectiveQrMode != mode) {
                    // The test checks both the stored preference and effectiveQrMode, because the
                    // mode on screen is passed in apart from the preference. If the preference is
                    // already X but Y is shown, tapping X still saves again. State is set before
                    // saving, and the haptic fires last.
                    preferredQrModeState.value = mode
                    savePreferredQrMode(context, mode)
                    triggerHaptic()
                }
            },
            locale = locale,
            onDismiss = {
                triggerHaptic()
                showingCustomizeSheetState.value = false
            },
        )
    }
}
