/*
 * Adapts photoActionsContent to a (Composer, Int) content lambda. One photo's position, count,
 * flags, callbacks and size are fixed at construction and forwarded on each call with the caller's
 * composer and changed bits.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.Composer

private class AddEditEntryPhotoActionsLambda(
    private val position: Int,
    private val count: Int,
    private val photo: DraftPhoto,
    private val isSelected: Boolean,
    private val isEditing: Boolean,
    private val isLast: Boolean,
    private val onSelect: (Int?) -> Unit,
    private val onChange: (Int?) -> Unit,
    private val onClick8: () -> Unit,
    private val onClick9: () -> Unit,
    private val onClick10: () -> Unit,
    private val onClick11: () -> Unit,
    private val width: Int,
    private val height: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // All captured fields are plain values, so a new selection or editing state needs a new
        // instance.
        photoActionsContent(position, count, photo, isSelected, isEditing, isLast, onSelect, onChange, onClick8, onClick9, onClick10, onClick11, width, height, composer, changed)
    }
}
