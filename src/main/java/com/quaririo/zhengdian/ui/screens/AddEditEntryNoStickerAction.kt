/*
 * Renders a tappable pill-shaped caption label that discards the current sticker and clears the
 * recognized pickup details. The click handler writes straight into state holders supplied by the
 * caller, so the owning screen sees the changes on its next recomposition. A tap fires the haptic
 * callback, passes the sticker and recognition holders to removeStickerOnly, and then blanks the
 * four pickup fields.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import kotlinx.coroutines.Job

/**
 * These holders must be the same instances the surrounding form reads, or the reset will not show
 * on screen.
 */
internal class AddEditEntryNoStickerAction(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
    private val triggerHaptic: () -> Unit,
    private val rerecognizeJob: MutableState<Job?>,
    private val rerecognizingSticker: MutableState<Boolean>,
    private val analyzingSticker: MutableState<Boolean>,
    private val recroppingOcr: MutableState<Boolean>,
    private val userClearedQuickSticker: MutableState<Boolean>,
    private val pickupStickerFile: MutableState<String?>,
    private val pickupRawSourceFileName: MutableState<String?>,
    private val recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    private val recropSuggestionFromRerecognize: MutableState<Boolean>,
    private val stickerScanNotice: MutableState<String?>,
    private val pickupCode: MutableState<String>,
    private val pickupBrand: MutableState<PickupBrand?>,
    private val pickupMode: MutableState<PickupMode?>,
    private val pickupSpec: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The label text comes from string resources, so it follows the device locale.
        val noStickerLabel = stringResource(R.string.action_no_sticker)
        val labelStyle = typography.caption.copy(fontWeight = FontWeight.Medium)
        val labelColor = colors.inkDim
        // CircleShape on a label wider than it is tall gives a pill with rounded ends.
        val labelShape = CircleShape
        val labelBackground = colors.cell
        // Modifier order matters here. Clip comes before background and clickable, so the fill and
        // the press ripple both stay inside the pill. Padding comes after clickable, so the padded
        // area is part of the tap target.
        Text(
            text = noStickerLabel,
            modifier = Modifier
                .clip(labelShape)
                .background(labelBackground)
                .clickable {
                    triggerHaptic()
                    removeStickerOnly(
                        rerecognizeJob,
                        rerecognizingSticker,
                        analyzingSticker,
                        recroppingOcr,
                        userClearedQuickSticker,
                        pickupStickerFile,
                        pickupRawSourceFileName,
                        recropOcrSuggestion,
                        recropSuggestionFromRerecognize,
                        stickerScanNotice,
                    )
                    // The pickup fields are cleared only after removeStickerOnly returns. Text
                    // fields become empty strings and the brand and mode choices become null.
                    pickupCode.value = ""
                    pickupBrand.value = null
                    pickupMode.value = null
                    pickupSpec.value = ""
                }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = labelColor,
            style = labelStyle,
        )
    }
}
