/*
 * Builds the cup wall's top-bar action row: a poster button, a filter button with its dropdown,
 * and an add-cup-sticker button. The poster and filter actions work by writing into MutableState
 * holders owned by the caller, so the screen reacts through recomposition, not through return
 * values. The dropdown's visibility depends only on filterMenuExpanded. The filter button sets it
 * to true and dismissal sets it to false. CupWallDropdownContent gets the same holders and changes
 * mode, month, status filter and block through them.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import java.time.YearMonth

internal class CupWallTopBarActions(
    private val allPickupEntries: List<EntryWithPhotos>,
    private val triggerHaptic: () -> Unit,
    private val onAddCupSticker: () -> Unit,
    private val mode: MutableState<CupWallMode>,
    private val selectedMonth: MutableState<YearMonth?>,
    private val posterTarget: MutableState<CollectionPosterTarget?>,
    private val colors: ZhengdianColors,
    private val filterMenuExpanded: MutableState<Boolean>,
    private val hasActiveFilter: Boolean,
    private val availableMonths: List<YearMonth>,
    private val gridRange: IntRange,
    private val byNumber: LinkedHashMap<Int, List<EntryWithPhotos>>,
    private val statusFilter: MutableState<CupSlotFilter>,
    private val selectedBlock: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // With no pickup entries the poster button is not emitted at all, so this button never
        // builds a poster target from an empty list.
        if (allPickupEntries.isNotEmpty()) {
            // mode and selectedMonth are read when the lambda runs, not when it is remembered. So
            // the poster follows the layout and month shown at tap time, even though neither is a
            // remember key.
            val onClick = remember(triggerHaptic, allPickupEntries) {
                {
                    triggerHaptic()
                    posterTarget.value = CollectionPosterTarget.CupWall(
                        entries = allPickupEntries,
                        template = if (mode.value == CupWallMode.GRID) {
                            CollectionPosterTemplate.CUP_STAMP_MATRIX
                        } else {
                            CollectionPosterTemplate.CUP_SPECIMEN_BOARD
                        },
                        // Only the wall layout is scoped to the selected month.
                        filterMonth = if (mode.value == CupWallMode.WALL) selectedMonth.value else null,
                    )
                }
            }
            IconButton(onClick = { onClick() }, modifier = Modifier.size(40.dp)) {
                CupWallPosterIcon(colors = colors)
            }
        }
        Box(contentAlignment = Alignment.TopStart) {
            // This only opens the menu. Closing happens through onDismissRequest here or through
            // the filterMenuExpanded holder handed to the dropdown content.
            val onToggleFilterMenu = remember(triggerHaptic) {
                {
                    triggerHaptic()
                    filterMenuExpanded.value = true
                }
            }
            IconButton(onClick = { onToggleFilterMenu() }, modifier = Modifier.size(40.dp)) {
                CupWallFilterIcon(active = hasActiveFilter, colors = colors)
            }
            val onHideFilterMenu = remember {
                {
                    filterMenuExpanded.value = false
                }
            }
            DropdownMenu(
                expanded = filterMenuExpanded.value,
                onDismissRequest = { onHideFilterMenu() },
                containerColor = colors.card,
            ) {
                // The dropdown content gets the same state holders, so a choice made in the menu
                // updates mode, month, status filter and selected block directly. It also gets
                // filterMenuExpanded, so it can change whether the menu is open.
                CupWallDropdownContent(
                    triggerHaptic = triggerHaptic,
                    availableMonths = availableMonths,
                    colors = colors,
                    gridRange = gridRange,
                    mode = mode,
                    selectedMonth = selectedMonth,
                    filterMenuExpanded = filterMenuExpanded,
                    byNumber = byNumber,
                    statusFilter = statusFilter,
                    selectedBlock = selectedBlock,
                )
            }
        }
        val onAddCup = remember(triggerHaptic, onAddCupSticker) {
            {
                triggerHaptic()
                onAddCupSticker()
            }
        }
        IconButton(onClick = { onAddCup() }, modifier = Modifier.size(40.dp)) {
            CupWallAddIcon(colors = colors)
        }
    }
}
