/*
 * Adapts photoPreviewContent to a (Composer, Int) content lambda. A photo's preview mode,
 * position, size, first and last values, owning entry, flags, callbacks, width and height are
 * fixed at construction.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.Composer
import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class AddEditEntryPhotoPreviewLambda(
    private val mode: PhotoPreviewMode,
    private val photo: DraftPhoto,
    private val position: Int,
    private val size: Int,
    private val first: Int,
    private val last: Int,
    private val entry: EntryWithPhotos?,
    private val isEditing: Boolean,
    private val isSelected: Boolean,
    private val onSelect: (Int?) -> Unit,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val onMove: () -> Unit,
    private val width: Int,
    private val height: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // entry is nullable and forwarded as it is, so photoPreviewContent must accept null.
        photoPreviewContent(mode, photo, position, size, first, last, entry, isEditing, isSelected, onSelect, onEdit, onDelete, onMove, width, height, composer, changed)
    }
}
