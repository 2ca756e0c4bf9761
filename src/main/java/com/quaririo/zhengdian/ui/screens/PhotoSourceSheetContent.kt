/*
 * Shows a column of photo source actions: take a photo, pick from the library and, when allowed,
 * crop a sticker from the current draft photo. The class keeps no state of its own. Every launcher
 * and state holder comes from the caller and is shared with it. Each action gives haptic feedback
 * and clears activeSourceSheet. It then passes the relevant launchers, state holders and
 * currentSourcePurpose to launchCamera, launchLibraryPicker or openStickerCropper.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.components.PhotoSourceActionRow
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/**
 * The MutableState and SnapshotStateList parameters are object references, so any change the
 * launch helpers make to them is seen by the composition that owns them.
 */
internal class PhotoSourceSheetContent(
    private val triggerHaptic: () -> Unit,
    private val activeMediaPurpose: MutableState<String?>,
    private val context: Context,
    private val pendingCameraUri: MutableState<String?>,
    private val pendingCameraFilePath: MutableState<String?>,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val currentSourcePurpose: MediaSourcePurpose,
    private val colors: ZhengdianColors,
    private val mealPhotoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val fallbackMealPickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val stickerPhotoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val fallbackStickerPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showCropFromCurrent: Boolean,
    private val viewModel: ZhengdianViewModel,
    private val currentDraft: DraftPhoto?,
    private val activeSourceSheet: MutableState<MediaSourcePurpose?>,
    private val draftPhotos: SnapshotStateList<DraftPhoto>,
    private val pickupRawSourceFileName: MutableState<String?>,
    private val pickupStickerFile: MutableState<String?>,
    private val cropperOptions: MutableState<List<CropSourceOption>>,
    private val cropperInitialFileName: MutableState<String?>,
    private val cropperFallbackOnly: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The lambda is rebuilt only when one of these keys changes. Values left out of the
            // key list, such as activeSourceSheet, are read through the instance captured at the
            // last rebuild.
            val onTakePhoto = remember(triggerHaptic, activeMediaPurpose, context, pendingCameraUri, pendingCameraFilePath, takePictureLauncher, currentSourcePurpose) {
                {
                    triggerHaptic()
                    // The sheet state is cleared before the camera is launched, so it is already
                    // null when the camera activity takes over.
                    activeSourceSheet.value = null
                    launchCamera(context, takePictureLauncher, activeMediaPurpose, pendingCameraUri, pendingCameraFilePath, currentSourcePurpose)
                }
            }
            PhotoSourceActionRow(
                icon = Icons.Outlined.CameraAlt,
                label = stringResource(R.string.action_take_photo),
                onClick = onTakePhoto,
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 72.dp),
                color = colors.line,
            )
            // Two kinds of launcher are handed over for each purpose: the visual-media pickers and
            // the string-input fallback pickers. The meal launchers return a list of URIs, while
            // the sticker launchers return one nullable URI.
            val onPickLibrary = remember(triggerHaptic, activeMediaPurpose, mealPhotoPickerLauncher, fallbackMealPickerLauncher, context, stickerPhotoPickerLauncher, fallbackStickerPickerLauncher, currentSourcePurpose) {
                {
                    triggerHaptic()
                    activeSourceSheet.value = null
                    launchLibraryPicker(mealPhotoPickerLauncher, stickerPhotoPickerLauncher, activeMediaPurpose, fallbackMealPickerLauncher, context, fallbackStickerPickerLauncher, currentSourcePurpose)
                }
            }
            PhotoSourceActionRow(
                icon = Icons.Outlined.PhotoLibrary,
                label = stringResource(R.string.action_pick_library),
                onClick = onPickLibrary,
            )
            // The crop action and its divider appear only when the caller sets
            // showCropFromCurrent. Otherwise the column ends after the library row.
            if (showCropFromCurrent) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 72.dp),
                    color = colors.line,
                )
                // Keying on currentDraft rebuilds the lambda when the draft changes, so a click
                // uses the file name of the draft that is shown now.
                val onCropFromCurrent = remember(triggerHaptic, viewModel, currentDraft) {
                    {
                        triggerHaptic()
                        activeSourceSheet.value = null
                        // The non-null assertion depends on currentDraft being set whenever
                        // showCropFromCurrent is true. A null draft throws when the row is
                        // clicked. The draft's originalFileName is passed as the cropper's initial
                        // source.
                        openStickerCropper(draftPhotos, pickupRawSourceFileName, viewModel, pickupStickerFile, cropperOptions, cropperInitialFileName, cropperFallbackOnly, currentDraft!!.originalFileName)
                    }
                }
                PhotoSourceActionRow(
                    icon = Icons.Outlined.Crop,
                    label = stringResource(R.string.action_crop_from_current_photo),
                    onClick = onCropFromCurrent,
                )
            }
        }
    }
}
