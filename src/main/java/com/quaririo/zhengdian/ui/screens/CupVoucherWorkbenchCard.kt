/*
 * Draws the cup voucher card of the entry form as one rounded column. From the top, it holds the
 * pickup code field with a brand picker, the pickup mode pills, the spec field, an optional
 * drink-name row, and the sticker row with its thumbnail, action label and adjust menu. Below
 * these sit an optional recognition suggestion row and a scan notice. The card keeps only local UI
 * state: whether the code field has focus and whether either dropdown is open. Every value comes
 * in as a parameter, and every change goes back out through a callback.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File

/**
 * The cup voucher of the form: pickup code and brand, mode, spec, the cover's drink name when
 * there are several photos, and the sticker slot with its adjust menu, the pending recognition
 * suggestion and the scan notice.
 */
@Composable
internal fun CupVoucherWorkbenchCard(
    pickupCode: String,
    onPickupCodeChange: (String) -> Unit,
    pickupBrand: PickupBrand?,
    onPickupBrandChange: (PickupBrand) -> Unit,
    hasMultiplePhotos: Boolean,
    coverName: String,
    onCoverNameChange: (String) -> Unit,
    pickupMode: PickupMode?,
    onPickupModeChange: (PickupMode?) -> Unit,
    pickupSpec: String,
    onPickupSpecChange: (String) -> Unit,
    stickerFile: File?,
    hasStickerCropSource: Boolean,
    isStickerBusy: Boolean,
    rerecognizing: Boolean,
    recropSummary: String?,
    recropFromRerecognize: Boolean,
    stickerScanNotice: String?,
    onApplyRecropSuggestion: () -> Unit,
    onOpenStickerViewer: () -> Unit,
    onRerecognizeSticker: () -> Unit,
    onChooseStickerSource: () -> Unit,
    onOpenStickerCropper: () -> Unit,
    onRemoveSticker: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val focusManager = LocalFocusManager.current
    // Drives both the glyph colour and the cursor colour of the code field.
    val codeFocused = remember { mutableStateOf(false) }
    // Open state of the brand dropdown, which is anchored to the chip.
    val showBrandMenu = remember { mutableStateOf(false) }
    // Open state of the sticker adjust dropdown, which is also handed to the menu content so it
    // can close itself.
    val showStickerMenu = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.card)
            .padding(horizontal = 14.dp, vertical = 4.dp),
    ) {
        // The first row holds the code field on the remaining width, a divider, and the brand
        // picker.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The typed glyphs show only while focused; PickupCodeDecoration draws the code otherwise.
            BasicTextField(
                value = pickupCode,
                onValueChange = onPickupCodeChange,
                modifier = Modifier.weight(1f).onFocusChanged { codeFocused.value = it.isFocused },
                singleLine = true,
                textStyle = typography.body.copy(
                    color = if (codeFocused.value) colors.ink else Color.Transparent,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                ),
                cursorBrush = SolidColor(if (codeFocused.value) colors.accent else Color.Transparent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                decorationBox = { inner -> PickupCodeDecoration(pickupCode, codeFocused.value, typography, colors, inner) },
            )
            // A 1 by 20 dp vertical rule between the code and the brand.
            Box(modifier = Modifier.width(1.dp).height(20.dp).background(colors.line))
            // The Box wraps the chip so the DropdownMenu anchors beneath it.
            Box {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { showBrandMenu.value = true }
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // A small icon next to the chip hints that tapping it opens a list.
                    CompactBrandChip(pickupBrand, colors.isDark, colors, typography)
                    Icon(Icons.Outlined.UnfoldMore, null, tint = colors.inkFaint, modifier = Modifier.size(14.dp))
                }
                DropdownMenu(
                    expanded = showBrandMenu.value,
                    onDismissRequest = { showBrandMenu.value = false },
                    containerColor = colors.card,
                ) {
                    // The menu is closed before the callback runs; onPickupBrandChange takes a
                    // non-null brand, so the brand can be switched here but never cleared.
                    BrandMenu(
                        selected = pickupBrand,
                        onSelect = {
                            showBrandMenu.value = false
                            onPickupBrandChange(it)
                        },
                        isNightMode = colors.isDark,
                        colors = colors,
                    )
                }
            }
        }
        HorizontalDivider(color = colors.line.copy(alpha = 0.7f))
        Row(modifier = Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A second tap on the chosen mode clears it.
            PickupMode.entries.forEach { mode ->
                ChoicePill(stringResource(mode.labelRes), mode == pickupMode) {
                    // takeUnless turns a tap on the already selected mode into null and passes any
                    // other mode through unchanged.
                    onPickupModeChange(mode.takeUnless { it == pickupMode })
                }
            }
        }
        // The spec field has no IME action set; the placeholder decoration receives the current
        // text along with the inner field.
        BasicTextField(
            value = pickupSpec,
            onValueChange = onPickupSpecChange,
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            singleLine = true,
            textStyle = typography.body.copy(color = colors.ink),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner -> CupVoucherPickupSpecPlaceholder(pickupSpec, typography, colors, inner) },
        )
        // With several photos the entry's title is the meal's; the drink's name stays on the cover.
        if (hasMultiplePhotos) {
            HorizontalDivider(color = colors.line.copy(alpha = 0.7f))
            // autoFocus is off, so the row does not take focus when it appears.
            InlineFormInputRow(coverName, onCoverNameChange, stringResource(R.string.hint_drink_name), autoFocus = false)
        }
        // The sticker row comes after this divider.
        HorizontalDivider(color = colors.line.copy(alpha = 0.7f))
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The thumbnail appears only once a sticker file exists, and tapping it opens the
            // full-screen viewer.
            if (stickerFile != null) {
                Box(modifier = Modifier.width(88.dp).clickable(onClick = onOpenStickerViewer)) {
                    // The card is drawn at aspect ratio 1 inside the 88 dp box.
                    CupStickerCard(1f, RoundedCornerShape(10.dp), colors, stickerFile, stringResource(R.string.label_sticker_photo)).Content()
                }
            }
            // The Box anchors the adjust menu to the action label.
            Box {
                // With a sticker, the label reads as adjust and opens the menu; without one it
                // reads as add and opens the source chooser; while busy it dims to 0.55 alpha and
                // ignores taps.
                Text(
                    text = stringResource(if (stickerFile != null) R.string.title_adjust_sticker else R.string.action_add_cup_sticker),
                    modifier = Modifier
                        .alpha(if (isStickerBusy) 0.55f else 1f)
                        .clip(CircleShape)
                        .background(colors.cell)
                        .clickable(enabled = !isStickerBusy) {
                            if (stickerFile != null) showStickerMenu.value = true else onChooseStickerSource()
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = colors.ink,
                    style = typography.caption.copy(fontWeight = FontWeight.Medium),
                )
                DropdownMenu(
                    expanded = showStickerMenu.value,
                    onDismissRequest = { showStickerMenu.value = false },
                    containerColor = colors.card,
                ) {
                    // Replace uses the same source chooser as add, and manual crop is offered
                    // according to hasStickerCropSource; remove is drawn in the accent colour.
                    StickerAdjustMenuPillDropdownContent(
                        onRerecognize = onRerecognizeSticker,
                        canManualCrop = hasStickerCropSource,
                        onManualCrop = onOpenStickerCropper,
                        onReplace = onChooseStickerSource,
                        colors = colors,
                        onRemove = onRemoveSticker,
                        typography = typography,
                        menuExpanded = showStickerMenu,
                        destructiveColor = colors.accent,
                    )
                }
            }
            // The spinner follows rerecognizing alone, not the wider isStickerBusy flag.
            if (rerecognizing) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = colors.accent, strokeWidth = 1.6.dp)
            }
        }
        // A pending suggestion: what recognition read where the user had typed something else.
        recropSummary?.let { summary ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The sparkle icon marks a suggestion that came from re-recognition rather than a
                // recrop.
                if (recropFromRerecognize) StickerAutoAwesomeIcon(colors)
                Text(summary, modifier = Modifier.weight(1f), color = colors.inkDim, style = typography.caption)
                // The apply action only calls the callback; copying the values and clearing the
                // suggestion happen in the caller.
                Text(
                    text = stringResource(R.string.action_apply),
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(onClick = onApplyRecropSuggestion)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = colors.accent,
                    style = typography.caption.copy(fontWeight = FontWeight.Medium),
                )
            }
        }
        // The notice sits last, under the suggestion row when both are shown.
        stickerScanNotice?.let { notice ->
            Text(notice, modifier = Modifier.padding(bottom = 10.dp), color = colors.inkDim, style = typography.caption)
        }
    }
}
