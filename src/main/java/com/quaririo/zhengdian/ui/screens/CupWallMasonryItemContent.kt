/*
 * Draws one entry card in the cup-wall masonry grid as the item content of a staggered lazy grid.
 * The index selects an entry from items. A click action wrapping that entry and onEntryClick is
 * remembered in the composition. That action is passed to CupWallMasonryCard along with the visual
 * style, photo resolver and dark flag.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CupStickerVisualStyle

/** 杯墙瀑布流中单条记录的卡片内容。 */
private class CupWallMasonryItemContent(
    private val items: List<EntryWithPhotos>,
    private val effectiveVisualStyle: CupStickerVisualStyle,
    private val resolvePhoto: (String?) -> Any?,
    private val isDark: Boolean,
    private val onEntryClick: (EntryWithPhotos) -> Unit,
) : Function4<LazyStaggeredGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyStaggeredGridItemScope,
        itemIndex: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C345@15356L25:LazyStaggeredGridDsl.kt#fzvcnm")
        var dirty = changed
        // Each argument the caller left uncertain is checked against the composer, and the changed
        // or same result is recorded in dirty.
        if (changed and 0x6 == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 0x4 else 0x2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(itemIndex)) 0x20 else 0x10)
        }
        // Reuses the previous output only when both the scope and the index are unchanged and
        // skipping is allowed.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -886456479,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.staggeredgrid.items.<anonymous> (LazyStaggeredGridDsl.kt:345)",
                )
            }
            val entry = items[itemIndex]
            composer.startReplaceGroup(-1838431223)
            val style = effectiveVisualStyle
            val resolvePhotoUri = resolvePhoto
            val dark = isDark
            composer.startReplaceGroup(-1633490746)
            // The action is rebuilt only when onEntryClick changes or a different entry instance
            // sits at this index; style, resolver and dark flag do not affect it. Both checks
            // always run because or does not short-circuit.
            val inputsChanged =
                composer.changed(onEntryClick) or
                        composer.changedInstance(entry)
            val remembered =
                composer.rememberedValue()
            val clickValue =
                if (inputsChanged || remembered === Composer.Companion.Empty) {
                    val newClick = CupWallMasonryCardAction(onEntryClick, entry)
                    composer.updateRememberedValue(newClick)
                    newClick
                } else {
                    remembered
                }
            val click = clickValue as Function0<Unit>
            composer.endReplaceGroup()
            // changed = 0 gives the card no stability hints, so it compares its own arguments.
            CupWallMasonryCard(
                entry = entry,
                visualStyle = style,
                resolvePhotoUri = resolvePhotoUri,
                isDark = dark,
                onClick = click,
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
