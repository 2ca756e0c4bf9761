package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Picker sheet for choosing which pool entries go on the poster. Every change reports the whole
 * new selection set through onSelectionChange.
 */
@Composable
internal fun PosterEntryPickerPanel(
    scene: CollectionPosterScene,
    pool: List<EntryWithPhotos>,
    selectedIds: Set<String>,
    decodedDishByEntry: Map<String, CollectionPosterDecodedPhoto>,
    decodedCupStickers: Map<String, PosterImage>,
    onSelectionChange: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val haptic = rememberShikeHaptic()
    // The zone is captured once, on first composition. A system time-zone change is not picked up
    // while the panel stays composed.
    val zoneId = remember { ZoneId.systemDefault() }
    // A time like 18:05 on 7 March renders as "03-07 18:05". No year is shown.
    val dateFormatter = remember { DateTimeFormatter.ofPattern("MM-dd HH:mm") }
    val fallbackTitle = stringResource(R.string.default_meal_title)
    // CUP_WALL gets its own title; every other scene shares the second one.
    val sceneTitle = stringResource(
        if (scene == CollectionPosterScene.CUP_WALL) R.string.zd_773d105705 else R.string.zd_6c546c3017,
    )

    Surface(
        // A no-op click consumes taps on the panel so they don't reach what lies behind it.
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        shape = RoundedCornerShape(24.dp, 24.dp, 0.dp, 0.dp),
        color = colors.paper,
        shadowElevation = 16.dp,
        border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.65f)),
    ) {
        // The height cap keeps the sheet at or below 620dp; a longer pool scrolls inside the grid.
        // The navigation-bar padding keeps the last row clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .navigationBarsPadding(),
        ) {
            Box(
                modifier = Modifier
                    .padding(top = 10.dp, bottom = 2.dp)
                    .size(36.dp, 4.dp)
                    .clip(CircleShape)
                    .background(colors.inkFaint.copy(alpha = 0.45f))
                    .align(Alignment.CenterHorizontally),
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                Text(
                    text = sceneTitle,
                    modifier = Modifier.align(Alignment.Center),
                    color = colors.ink,
                    style = typography.sectionTitle,
                )
                // Haptic feedback fires before onDismiss, so it still plays if dismissal removes
                // this panel from composition.
                TextButton(
                    onClick = {
                        haptic()
                        onDismiss()
                    },
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) { }
            }
            HorizontalDivider(color = colors.line)
            // Three fixed columns. The select-all row spans all three.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The select-all row appears only for the monthly scene and only with at least two
                // entries. With one entry, that entry's own cell does the same job.
                if (scene == CollectionPosterScene.MONTHLY && pool.size > 1) {
                    item(span = { GridItemSpan(3) }) {
                        posterEntryPickerSelectAll(
                            pool = pool,
                            selectedIds = selectedIds,
                            triggerHaptic = haptic,
                            onSelectionChange = onSelectionChange,
                            colors = colors,
                            typography = typography,
                        )
                    }
                }
                // Keyed by entry id, so each cell's state follows its entry when the pool changes.
                // Ids must be unique within the pool, since lazy grids reject duplicate keys.
                items(pool.size, key = { i -> pool[i].entry.id }) { i ->
                    posterEntryPickerItem(
                        entry = pool[i],
                        selectedIds = selectedIds,
                        decodedPhotos = decodedDishByEntry,
                        decodedStickers = decodedCupStickers,
                        zone = zoneId,
                        dateFormatter = dateFormatter,
                        onSelectionChange = onSelectionChange,
                        triggerHaptic = haptic,
                        typography = typography,
                        colors = colors,
                        fallbackTitle = fallbackTitle,
                        scene = scene,
                    )
                }
            }
        }
    }
}
