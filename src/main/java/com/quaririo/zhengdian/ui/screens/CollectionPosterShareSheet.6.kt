/*
 * Private helpers for the collection poster share sheet. The plain setters each overwrite one
 * Compose MutableState with a new value. The composable wrappers each make exactly one call to a
 * share-sheet composable, forwarding every argument unchanged. None of them reads state, keeps
 * state of its own or depends on call order.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import java.io.File
import java.time.YearMonth
import java.util.Locale

// State setters for the share sheet's controls.
private fun setTheme(state: MutableState<ShareCardTheme>, theme: ShareCardTheme) { state.value = theme }

private fun setStickerStyle(state: MutableState<CupStickerVisualStyle>, style: CupStickerVisualStyle) { state.value = style }

private fun setText(state: MutableState<String>, text: String) { state.value = text }

private fun setQrMode(state: MutableState<ShareQrMode>, mode: ShareQrMode) { state.value = mode }

/**
 * Replaces the whole set rather than editing it, so adding or removing one key means passing a new
 * set. If the state uses Compose's default structural equality policy, passing a set equal to the
 * current one does not trigger recomposition.
 */
private fun setSelection(state: MutableState<Set<String>>, selection: Set<String>) { state.value = selection }

// Wrappers that forward to the sheet's composables.
@Composable
private fun customizePanelEntry(scene: CollectionPosterScene, template: CollectionPosterTemplate, theme: ShareCardTheme, index: Int, count: Int, month: YearMonth, selected: Boolean, entries: List<String>, caption: String, hasLogo: Boolean, style: CupStickerVisualStyle, hasQr: Boolean, mode: ShareQrMode, locale: Locale, onPick: (String) -> Unit, onDone: () -> Unit, onFilter: () -> Unit, onSearch: (String) -> Unit, onToggle: () -> Unit, onStyle: (CupStickerVisualStyle) -> Unit, onQrMode: (ShareQrMode) -> Unit, onLocale: () -> Unit) { invokeCustomizePanel(scene, template, theme, index, count, month, selected, entries, caption, hasLogo, style, hasQr, mode, locale, onPick, onDone, onFilter, onSearch, onToggle, onStyle, onQrMode, onLocale) }

/**
 * Arguments are passed by position in a different order from this function's parameters, with
 * callbacks interleaved among the data values. onDone, onFilter, onToggle and onLocale are all ()
 * -> Unit, so the compiler will not catch it if any two of them are swapped.
 */
@Composable
private fun invokeCustomizePanel(scene: CollectionPosterScene, template: CollectionPosterTemplate, theme: ShareCardTheme, index: Int, count: Int, month: YearMonth, selected: Boolean, entries: List<String>, caption: String, hasLogo: Boolean, style: CupStickerVisualStyle, hasQr: Boolean, mode: ShareQrMode, locale: Locale, onPick: (String) -> Unit, onDone: () -> Unit, onFilter: () -> Unit, onSearch: (String) -> Unit, onToggle: () -> Unit, onStyle: (CupStickerVisualStyle) -> Unit, onQrMode: (ShareQrMode) -> Unit, onLocale: () -> Unit) { CollectionPosterCustomizePanel(scene, template, theme, onPick, index, count, onDone, month, selected, onFilter, entries, caption, onSearch, hasLogo, onToggle, style, onStyle, hasQr, mode, onQrMode, locale, onLocale) }

/**
 * Forwards all four arguments in the same order they are received.
 */
@Composable
private fun brandFilterPillLambda(title: String, dotColor: Color, isSelected: Boolean, onClick: () -> Unit) { BrandFilterPill_BAq54LU(title, dotColor, isSelected, onClick) }

/**
 * Keeps the content slot last so callers can pass it as a trailing lambda.
 */
@Composable
private fun previewShadowBoxLambda(template: CollectionPosterTemplate, elevated: Boolean, elevation: Float, modifier: Modifier, content: @Composable () -> Unit) { CollectionPosterPreviewShadowBox(template, elevated, elevation, modifier, content) }

/**
 * resolveFile turns a String key into a File.
 */
@Composable
private fun shareSheetLambda(target: CollectionPosterTarget, resolveFile: (String) -> File, weekStart: WeekStartPreference, cityDisplay: CityDisplay, onDismiss: () -> Unit) { CollectionPosterShareSheet(target, resolveFile, weekStart, cityDisplay, onDismiss) }

/**
 * allEntries and templatePreviews are both Map<String, String>, so swapping them still compiles.
 */
@Composable
private fun posterEntryPickerLambda(scene: CollectionPosterScene, entries: List<String>, selected: Set<String>, allEntries: Map<String, String>, templatePreviews: Map<String, String>, onPickTemplate: (String) -> Unit, onDone: () -> Unit) { PosterEntryPickerPanel(scene, entries, selected, allEntries, templatePreviews, onPickTemplate, onDone) }
