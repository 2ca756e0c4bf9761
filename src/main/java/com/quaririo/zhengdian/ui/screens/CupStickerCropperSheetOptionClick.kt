/*
 * Click handler for one crop source option that updates the shared selection.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableState

private class CupStickerCropperSheetOptionClick(
    private val option: CropSourceOption,
    private val triggerHaptic: () -> Unit,
    private val selectedFileName: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // Comparing by fileName makes a tap on the already-selected option do nothing, with no
        // haptic; a null selection counts as different.
        if (option.fileName != selectedFileName.value) {
            triggerHaptic()
            selectedFileName.value = option.fileName
        }
    }
}
