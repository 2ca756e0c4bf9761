package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.domain.CollectionPosterLogic
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.time.YearMonth
import java.util.Locale

// Bottom panel for customizing the collection poster: theme, scene filters and QR mode.
@Composable
private fun CollectionPosterCustomizePanel(
    scene: CollectionPosterScene,
    template: CollectionPosterTemplate,
    theme: ShareCardTheme,
    onThemeChange: (ShareCardTheme) -> Unit,
    sourceCount: Int,
    selectedCount: Int,
    onOpenPicker: () -> Unit,
    initialCupMonth: YearMonth,
    selectedMonthOnlyForCups: Boolean,
    onToggleMonthOnlyForCups: () -> Unit,
    cupBrandGroups: List<CollectionPosterLogic.BrandFilterGroup>,
    selectedBrandFilter: String,
    onSelectBrandFilter: (String) -> Unit,
    showCupStickers: Boolean,
    onToggleCupStickers: () -> Unit,
    cupVisualStyle: CupStickerVisualStyle,
    onSelectCupVisualStyle: (CupStickerVisualStyle) -> Unit,
    hasStoreLocation: Boolean,
    effectiveQrMode: ShareQrMode,
    onSelectQrMode: (ShareQrMode) -> Unit,
    locale: Locale,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    // Only the top corners are rounded because the panel sits against the bottom edge.
    val panelShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
    val sectionShape = RoundedCornerShape(16.dp)
    // The scene card appears only when it has something to hold: the source picker (needs more
    // than one source) or the cup wall controls. Otherwise the whole card is skipped instead of
    // drawn empty.
    val hasSceneControls = sourceCount > 1 || scene == CollectionPosterScene.CUP_WALL
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            // Swallows taps so they don't reach the scrim behind the panel.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        shape = panelShape,
        color = colors.paper,
        shadowElevation = 14.dp,
        border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.65f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 580.dp)
                .navigationBarsPadding(),
        ) {
            // The handle is purely visual; no drag gesture is attached here.
            Box(
                modifier = Modifier
                    .padding(top = 10.dp, bottom = 2.dp)
                    .align(Alignment.CenterHorizontally)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(50))
                    .background(colors.inkFaint.copy(alpha = 0.45f)),
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            ) {
                Text(
                    text = stringResource(R.string.label_card_preview),
                    modifier = Modifier.align(Alignment.Center),
                    color = colors.ink,
                    style = typography.sectionTitle.copy(fontSize = 17.sp),
                )
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    Text(
                        text = stringResource(R.string.action_done),
                        color = colors.qing,
                        style = typography.body.copy(fontSize = 15.sp),
                    )
                }
            }
            HorizontalDivider(
                thickness = 0.6.dp,
                color = colors.line.copy(alpha = 0.65f),
            )
            // Only this inner column scrolls, so the handle, title row and divider stay pinned
            // while options scroll under the 580dp cap.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = sectionShape,
                    color = colors.card,
                    border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.72f)),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        ShareCardTheme.entries.forEach { option ->
                            TextButton(
                                onClick = { onThemeChange(option) },
                                enabled = option != theme,
                            ) {
                                Text(text = option.name)
                            }
                        }
                    }
                }
                if (hasSceneControls) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = sectionShape,
                        color = colors.card,
                        border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.72f)),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            if (sourceCount > 1) {
                                TextButton(onClick = onOpenPicker) {
                                    Text(
                                        text = String.format(locale, "%d/%d", selectedCount, sourceCount),
                                        color = colors.ink,
                                        style = typography.sectionTitle,
                                    )
                                }
                            }
                            if (scene == CollectionPosterScene.CUP_WALL) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = initialCupMonth.toString(),
                                        color = colors.ink,
                                    )
                                    Switch(
                                        checked = selectedMonthOnlyForCups,
                                        onCheckedChange = { onToggleMonthOnlyForCups() },
                                    )
                                }
                                Switch(
                                    checked = showCupStickers,
                                    onCheckedChange = { onToggleCupStickers() },
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    CupStickerVisualStyle.entries.forEach { option ->
                                        TextButton(onClick = { onSelectCupVisualStyle(option) }) {
                                            Text(
                                                text = option.name,
                                                color = if (option == cupVisualStyle) colors.ink else colors.inkFaint,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = sectionShape,
                    color = colors.card,
                    border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.72f)),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        ShareQrMode.entries.forEach { option ->
                            TextButton(
                                onClick = { onSelectQrMode(option) },
                                enabled = hasStoreLocation || option == effectiveQrMode,
                            ) {
                                Text(
                                    text = option.name,
                                    color = if (option == effectiveQrMode) colors.ink else colors.inkFaint,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
