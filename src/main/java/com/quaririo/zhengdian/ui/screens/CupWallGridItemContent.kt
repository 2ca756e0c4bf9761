/*
 * Draws one numbered cup-wall grid cell as the item content of a lazy grid. The index picks a
 * number from items. That number is formatted into a three-digit label and used to look up its
 * records in byNumber. A click action built from those records and the callbacks is remembered in
 * the composition. The action is then passed, with the records, to CupGridSlotCell.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import java.util.Locale

/** 杯墙网格中单个编号格子的内容：三位编号、该编号下的记录与点击动作。 */
private class CupWallGridItemContent(
    private val items: List<Int>,
    private val byNumber: Map<Int, List<EntryWithPhotos>>,
    private val resolvePhoto: (String?) -> Any?,
    private val isDark: Boolean,
    private val triggerHaptic: () -> Unit,
    private val onEntryClick: (EntryWithPhotos) -> Unit,
    private val onCodeClick: (String) -> Unit,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyGridItemScope,
        itemIndex: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // For each argument the caller marked uncertain, ask the composer whether it changed and
        // record the result in dirty.
        if (changed and 0x6 == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 0x4 else 0x2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(itemIndex)) 0x20 else 0x10)
        }
        // Skips the whole cell only when neither the scope nor the index changed and the composer
        // allows skipping.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)",
                )
            }
            val number = items[itemIndex]
            composer.startReplaceGroup(1663743791)
            // Locale.ROOT keeps ASCII digits on any device; 7 becomes "007", while 1234 stays
            // "1234".
            val letter = String.format(Locale.ROOT, "%03d", number)
            // A number with no records still draws a cell, with an empty list.
            val entries = byNumber[number] ?: emptyList()
            val resolvePhotoUri = resolvePhoto
            val dark = isDark
            composer.startReplaceGroup(-1224400529)
            // The non-short-circuit or makes every changed call run, so each input's stored value
            // is refreshed; entries is compared by identity.
            val inputsChanged =
                composer.changed(triggerHaptic) or
                        composer.changedInstance(entries) or
                        composer.changed(onEntryClick) or
                        composer.changed(onCodeClick) or
                        composer.changed(letter)
            val remembered =
                composer.rememberedValue()
            val actionValue =
                if (inputsChanged || remembered === Composer.Companion.Empty) {
                    val newAction = CupGridCellAction(triggerHaptic, entries, onEntryClick, onCodeClick, letter)
                    composer.updateRememberedValue(newAction)
                    newAction
                } else {
                    remembered
                }
            val action = actionValue as Function0<Unit>
            composer.endReplaceGroup()
            // changed = 0 passes no stability hints, so the cell checks each argument itself.
            CupGridSlotCell(
                letter = letter,
                entries = entries,
                stickerVariant = number,
                resolvePhotoUri = resolvePhotoUri,
                isDark = dark,
                onClick = action,
                composer = composer,
                changed = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
