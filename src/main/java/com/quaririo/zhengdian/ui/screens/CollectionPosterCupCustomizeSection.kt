/*
 * Builds the customization panel for a collection poster from hoisted state. Every value arrives
 * as a parameter and every tap is reported through a callback, so the pills, toggle and segmented
 * control only change when the caller recomposes with new values. When there is more than one
 * source, a tappable summary row opens the picker. Everything after that row appears only in the
 * cup wall scene: a scrollable row of month and brand filter pills, a sticker toggle for the stamp
 * matrix template, and a visual style selector. Which rows appear depends on scene,
 * activeTemplate, showCupStickers, cupBrandGroups and initialCupMonth.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.domain.CollectionPosterLogic
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.ui.theme.CupPaperTone
import com.quaririo.zhengdian.ui.theme.ShikeSegmented
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.time.YearMonth
import java.util.Locale

/**
 * Of the platform parameters, context is read only to resolve brand labels when matching groups to
 * PickupBrand entries. Locale formats the month pill label, and isDark is passed on to the brand
 * badge color lookup.
 */
@Composable
internal fun CollectionPosterCupCustomizeSection(
    scene: CollectionPosterScene,
    sourceCount: Int,
    selectedCount: Int,
    onOpenPicker: () -> Unit,
    activeTemplate: CollectionPosterTemplate,
    showCupStickers: Boolean,
    onToggleCupStickers: () -> Unit,
    cupVisualStyle: CupStickerVisualStyle,
    onSelectCupVisualStyle: (CupStickerVisualStyle) -> Unit,
    selectedMonthOnlyForCups: Boolean,
    initialCupMonth: YearMonth?,
    onToggleMonthOnlyForCups: () -> Unit,
    cupBrandGroups: List<CollectionPosterLogic.BrandFilterGroup>,
    selectedBrandFilter: String?,
    onSelectBrandFilter: (String?) -> Unit,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    context: Context,
    locale: Locale,
    isDark: Boolean,
    ) {
    // Each row is emitted conditionally, and spacedBy puts 12dp only between the rows that are
    // actually present, so a hidden row leaves no empty gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 14.dp,
                top = 14.dp,
                end = 14.dp,
                bottom = 14.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With zero or one source there is nothing to choose, so the picker row is skipped
        // entirely. Both format strings get selectedCount first and sourceCount second, for
        // example 3 then 5.
        if (sourceCount > 1) {
            val pickerSummary = if (scene == CollectionPosterScene.CUP_WALL) {
                stringResource(R.string.zd_7b69ae41d0, selectedCount, sourceCount)
            } else {
                stringResource(R.string.zd_db2c33c919, selectedCount, sourceCount)
            }
            // Clip comes before clickable so the press ripple follows the rounded corners. Padding
            // comes after clickable, so the 2dp margin is still inside the touch area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onOpenPicker)
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tabular numerals give every digit the same width, so the line does not shift
                // when the counts change.
                Text(
                    text = pickerSummary,
                    color = colors.ink,
                    style = typography.body.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontFeatureSettings = "tnum",
                    ),
                )
                // The arrow has no content description; the summary text in the same row gives the
                // row its meaning.
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.inkDim,
                )
            }
        }
        if (scene == CollectionPosterScene.CUP_WALL) {
            // The divider needs both the picker row above it and the filter row below it.
            // Otherwise it would sit at the top of the panel or above nothing.
            if (sourceCount > 1 && (cupBrandGroups.isNotEmpty() || initialCupMonth != null)) {
                HorizontalDivider(
                    thickness = 0.6.dp,
                    color = colors.line.copy(alpha = 0.55f),
                )
            }
            // This row also appears when there are no brand groups but a month is known. In that
            // case it holds only the month pill and the "all" pill.
            if (cupBrandGroups.isNotEmpty() || initialCupMonth != null) {
                // horizontalScroll lets a long list of brand pills extend sideways instead of
                // wrapping or being cut off.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The month pill appears only when a month is known. Each tap flips between
                    // limiting cups to that month and showing all time; the caller owns the flag.
                    if (initialCupMonth != null) {
                        // When the flag is set, the label is the month from
                        // formatChapterMonthLabel, and the accent fill, border and check icon
                        // below mark the pill as selected. When it is clear, the label is the
                        // all-time text and the pill uses neutral colors.
                        val monthPillLabel = if (selectedMonthOnlyForCups) {
                            formatChapterMonthLabel(initialCupMonth, true, locale)
                        } else {
                            stringResource(R.string.filter_all_time)
                        }
                        val monthPillContainer = if (selectedMonthOnlyForCups) {
                            colors.accent.copy(alpha = 0.14f)
                        } else {
                            colors.cell.copy(alpha = 0.82f)
                        }
                        val monthPillBorder = if (selectedMonthOnlyForCups) {
                            colors.accent.copy(alpha = 0.75f)
                        } else {
                            colors.line
                        }
                        // The modifier clips to CircleShape so the ripple is as round as the
                        // Surface shape drawn inside it.
                        Surface(
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable(onClick = onToggleMonthOnlyForCups),
                            shape = CircleShape,
                            color = monthPillContainer,
                            border = BorderStroke(0.9.dp, monthPillBorder),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The check icon and its 4dp spacer appear only in the selected
                                // state, so the pill widens when it is turned on.
                                if (selectedMonthOnlyForCups) {
                                    Icon(
                                        imageVector = Icons.Rounded.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(13.dp),
                                        tint = colors.accent,
                                    )
                                    Spacer(Modifier.width(4.dp))
                                }
                                Text(
                                    text = monthPillLabel,
                                    color = if (selectedMonthOnlyForCups) colors.accent else colors.inkDim,
                                    style = typography.caption.copy(
                                        fontWeight = if (selectedMonthOnlyForCups) {
                                            FontWeight.SemiBold
                                        } else {
                                            FontWeight.Medium
                                        },
                                        fontSize = 12.sp,
                                        fontFeatureSettings = "tnum",
                                    ),
                                )
                            }
                        }
                    }
                    // This pill is selected exactly when no brand filter is set, and tapping it
                    // sends null to clear the filter. Its label is formatted with the total source
                    // count.
                    val allFilterLabel = stringResource(R.string.zd_512e4a15c5, sourceCount)
                    BrandFilterPill(
                        title = allFilterLabel,
                        dotColor = null,
                        isSelected = selectedBrandFilter == null,
                        onClick = { onSelectBrandFilter(null) },
                    )
                    // Each group becomes a pill titled with its name and count, for example "X
                    // (4)". It is selected only when selectedBrandFilter equals group.brandName
                    // exactly, and a tap reports that same name.
                    cupBrandGroups.forEach { group ->
                        // Match the group either by the localized brand label or by the normalized raw name
                        val brand = PickupBrand.entries.firstOrNull {
                            context.getString(it.labelRes) == group.brandName ||
                                CollectionPosterLogic.normalizeBrandName(null, null, it.rawValue) == group.brandName
                        }
                        // The badge ARGB int comes from the resolved brand, or null, together with
                        // the theme flag, and is wrapped in a Compose Color for the dot.
                        val brandColor = Color(CupPaperTone.brandBadgeArgb(brand, isDark))
                        BrandFilterPill(
                            title = "${group.brandName} (${group.count})",
                            dotColor = brandColor,
                            isSelected = selectedBrandFilter == group.brandName,
                            onClick = { onSelectBrandFilter(group.brandName) },
                        )
                    }
                }
            }
            // Only the stamp matrix template offers the sticker on/off switch; a divider sets it
            // apart from the filters above.
            if (activeTemplate == CollectionPosterTemplate.CUP_STAMP_MATRIX) {
                HorizontalDivider(
                    thickness = 0.6.dp,
                    color = colors.line.copy(alpha = 0.55f),
                )
                ShareCustomizeToggleRow(
                    label = stringResource(R.string.share_toggle_cup_sticker),
                    checked = showCupStickers,
                    onToggle = onToggleCupStickers,
                )
            }
            // The style selector always shows for the specimen board, and for any other template
            // only while stickers are on. For example, stamp matrix with stickers off shows only
            // the toggle. Specimen board with stickers off shows the selector without a toggle.
            if (activeTemplate == CollectionPosterTemplate.CUP_SPECIMEN_BOARD || showCupStickers) {
                HorizontalDivider(
                    thickness = 0.6.dp,
                    color = colors.line.copy(alpha = 0.55f),
                )
                // The three styles are listed in a fixed order, each paired with its label from
                // cupStylePosterLabelRes. The control highlights cupVisualStyle and reports the
                // tapped style through onSelectCupVisualStyle.
                ShikeSegmented(
                    options = listOf(
                        CupStickerVisualStyle.RAW_STICKER to stringResource(
                            cupStylePosterLabelRes(CupStickerVisualStyle.RAW_STICKER),
                        ),
                        CupStickerVisualStyle.MONO_PAPER to stringResource(
                            cupStylePosterLabelRes(CupStickerVisualStyle.MONO_PAPER),
                        ),
                        CupStickerVisualStyle.PASTEL_PAPER to stringResource(
                            cupStylePosterLabelRes(CupStickerVisualStyle.PASTEL_PAPER),
                        ),
                    ),
                    selected = cupVisualStyle,
                    onSelect = onSelectCupVisualStyle,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
