/*
 * Holds every argument of the sheet content so that Compose can call it again through a Composer
 * and a change mask.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

// Re-invokes the sheet content with the captured arguments.
class CupStickerCropperSheetLambda(
    private val items: List<CropSourceOption>,
    private val selectedFileName: String,
    private val enabled: Boolean,
    private val onDismiss: () -> Unit,
    private val header: @Composable () -> Unit,
    private val footer: @Composable () -> Unit,
    private val row: @Composable (CropSourceOption, Boolean) -> Unit,
    private val dirty1: Int,
    private val dirty2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The stored dirty1 and dirty2 go through unchanged with the fresh changed value, so each
     * re-run sees the masks captured at creation.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        cupStickerCropperSheetContent(items, selectedFileName, enabled, onDismiss, header, footer, row, dirty1, dirty2, composer, changed)
    }
}
